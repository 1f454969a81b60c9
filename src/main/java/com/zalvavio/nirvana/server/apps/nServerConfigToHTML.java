/*
 * Connects to the realm named by the RNAME setting and prints its configuration to standard output
 * as an HTML table: a bold row for each config group, then one row per entry with its name,
 * accepted values and description. main first copies a fixed set of variables from launcher
 * properties or the OS environment into system properties. The constructor then checks the
 * arguments, resolves the realm URL, checks authorisation and writes the table. A missing RNAME or
 * a "-?" argument prints usage and exits with status 1, and other failures print a stack trace.
 */
package com.zalvavio.nirvana.server.apps;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nConfigEntry;
import com.zalvavio.nirvana.nAdminAPI.nConfigGroup;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Enumeration;

public class nServerConfigToHTML {
	private String realmUrl = null;

	public nServerConfigToHTML(String[] args) {
		try {
			processArgs(args);
			getOptions(args);
			System.out.println("Connecting to " + realmUrl);
			nSessionAttributes lAttributes = new nSessionAttributes(realmUrl);
			nRealmNode lNode = new nRealmNode(lAttributes);
			// An unauthorised node returns here before any table output and without calling close.
			if (!lNode.isAuthorised()) {
				System.out.println("User not authorised on this node " + lAttributes);
				return;
			}
			Enumeration lGroups = lNode.getConfigGroups();
			writeHTMLTable(lGroups);
			lNode.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each group ends with an all-blank spacer row. A read-only group labels every entry "READ
	 * ONLY" whatever the entry's type.
	 */
	private void writeHTMLTable(Enumeration anEnum) {
		System.out.println(" <table class=\"bordered\">\n" + " <tr>\n" + " <td width=\"18%\"><strong>Configuration Element</strong></td>\n"
				+ " <td width=\"16%\"><strong>Valid Parameters</strong></td>\n" + " <td width=\"41%\"><strong>Description</strong></td>\n" + " </tr>");
		while (anEnum.hasMoreElements()) {
			nConfigGroup lGroup = (nConfigGroup) anEnum.nextElement();
			writeHTMEntry("<strong>" + lGroup.getName() + "</strong>", "&nbsp;", "&nbsp;");
			Enumeration lItems = lGroup.getItems();
			while (lItems.hasMoreElements()) {
				String lParam;
				nConfigEntry lEntry = (nConfigEntry) lItems.nextElement();
				if (lGroup.isReadOnly()) {
					writeHTMEntry(lEntry.getName(), "READ ONLY", lEntry.getDescription());
					continue;
				}
				// Type code 3 is labelled "True or False" and type 0 "String"; every other type
				// falls through to a numeric range.
				if (lEntry.getType() == 3) {
					writeHTMEntry(lEntry.getName(), "True or False", lEntry.getDescription());
					continue;
				}
				if (lEntry.getType() == 0) {
					writeHTMEntry(lEntry.getName(), "String", lEntry.getDescription());
					continue;
				}
				// Long.MIN_VALUE and Long.MAX_VALUE mark an open end. Min Long.MIN_VALUE with max
				// 100 gives "No Min to 100", min 1 with max Long.MAX_VALUE gives "1 to No Max",
				// and min 1 with max 10 gives "1 to 10".
				String lMin = lEntry.getMin() == Long.MIN_VALUE ? "No Min to" : "" + lEntry.getMin() + " to";
				lParam = lEntry.getMax() == Long.MAX_VALUE ? lMin + " No Max" : lMin + " " + lEntry.getMax();
				writeHTMEntry(lEntry.getName(), lParam, lEntry.getDescription());
			}
			writeHTMEntry("&nbsp;", "&nbsp;", "&nbsp;");
		}
		System.out.println(" </table>");
	}

	/**
	 * Cell values are written unchanged, so callers pass "&nbsp;" for cells that should render
	 * empty.
	 */
	private void writeHTMEntry(String aName, String aParam, String aDescription) {
		System.out.println(" <tr>");
		System.out.println(" <td>" + aName + "</td>");
		System.out.println(" <td>" + aParam + "</td>");
		System.out.println(" <td>" + aDescription + "</td>");
		System.out.println(" </tr>");
	}

	/**
	 * Processes the command line arguments; "-?" prints help on the environment variables.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	private void processArgs(String[] args) {
		// With no arguments nothing is checked here; the realm URL still comes from the
		// constructor's own getOptions call.
		if(args.length == 0) {
			return;
		}

		switch (args.length) {
		// A single argument other than "-?" is ignored. With "-?", UsageEnv exits before
		// getOptions runs.
		case 1:
			if(args[0].equals("-?")) {
				UsageEnv();
			}
			this.getOptions(null);
			break;
		default:
			this.getOptions(args);
			break;
		}
	}

	/**
	 * The property with the "lax.nl.env." prefix takes priority over the OS variable of the same
	 * name. A value that is found becomes a system property. The four keystore variables are
	 * instead stored under longer client SSL property names, and any system property with the
	 * short name is cleared.
	 */
	private static void processEnvironmentVariable(String aVar) {
		String env = fSystemConfiguration.getProperty("lax.nl.env." + aVar);
		if (env == null) {
			env = System.getenv(aVar);
		}
		if (env != null) {
			String var = aVar;
			if ("CKEYSTORE".equals(aVar)) {
				var = "com.softwareag.um.client.ssl.keystore_path";
				System.clearProperty("CKEYSTORE");
			} else if ("CKEYSTOREPASSWD".equals(aVar)) {
				var = "com.softwareag.um.client.ssl.keystore_password";
				System.clearProperty("CKEYSTOREPASSWD");
			} else if ("CAKEYSTORE".equals(aVar)) {
				var = "com.softwareag.um.client.ssl.truststore_path";
				System.clearProperty("CAKEYSTORE");
			} else if ("CAKEYSTOREPASSWD".equals(aVar)) {
				var = "com.softwareag.um.client.ssl.truststore_password";
				System.clearProperty("CAKEYSTOREPASSWD");
			}
			System.setProperty(var, env);
		}
	}

	/**
	 * The args parameter is not read; the realm URL comes only from the RNAME property, and when
	 * it is unset usage is printed and the JVM exits with status 1.
	 */
	public void getOptions(String[] args) {
		realmUrl = fSystemConfiguration.getProperty("RNAME", null);
		if (realmUrl == null) {
			Usage();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		processEnvironmentVariable("RNAME");
		processEnvironmentVariable("LOGLEVEL");
		processEnvironmentVariable("HPROXY");
		processEnvironmentVariable("HAUTH");
		processEnvironmentVariable("CKEYSTORE");
		processEnvironmentVariable("CKEYSTOREPASSWD");
		processEnvironmentVariable("CAKEYSTORE");
		processEnvironmentVariable("CAKEYSTOREPASSWD");
		// All eight variables are copied before these calls and before the constructor resolves
		// RNAME.
		fEnvironment.setProxyEnvironments();
		fEnvironment.setSSLEnvironments();
		new nServerConfigToHTML(args);
	}

	private static void Usage() {
		System.out.println("Usage ...");
		System.out.println("nServerConfigToHTML ");
		System.out.println("Note: -? provides help on environment variables ");
	}
	
	/**
	 * After printing, this always ends the JVM with status 1.
	 */
	private static void UsageEnv() {
		System.out.println("(Environment Variables) ");
		System.out.println("(RNAME) - One or more RNAME entries in the form protocol://host:port");
		System.out.println("   protocol - Can be one of nsp, nhp, nsps, or nhps, where:");
		System.out.println("   nsp - Specifies Nirvana Socket Protocol (nsp)");
		System.out.println("   nhp - Specifies Nirvana HTTP Protocol (nhp)");
		System.out.println("   nsps - Specifies Nirvana Socket Protocol Secure (nsps), i.e. using SSL/TLS");
		System.out.println("   nhps - Specifies Nirvana HTTP Protocol Secure (nhps), i.e. using SSL/TLS");
		System.out.println("   port - The port number of the server");
		System.out.println("Hint: - For multiple RNAME entries, use comma separated values which will be attempted in connection weight order");
		System.out.println("(LOGLEVEL) - This determines how much information the nirvana api will output 0 = verbose 7 = quiet");
		System.out.println("(CKEYSTORE) - If using SSL, the location of the keystore containing the client cert");
		System.out.println("(CKEYSTOREPASSWD) - If using SSL, the password for the keystore containing the client cert");
		System.out.println("(CAKEYSTORE) - If using SSL, the location of the ca truststore");
		System.out.println("(CAKEYSTOREPASSWD) - If using SSL, the password for the ca truststore");
		System.out.println("(HPROXY) - HTTP Proxy details in the form proxyhost:proxyport, where:");
		System.out.println("   proxyhost - The HTTP proxy host");
		System.out.println("   proxyport - The HTTP proxy port");
		System.out.println("(HAUTH) - HTTP Proxy authentication details in the form user:pass, where:");
		System.out.println("   user - The HTTP proxy authentication username");
		System.out.println("   pass - The HTTP proxy authentication password");
		System.exit(1);
	}
}
