/*
 * Checks the command-line arguments (a cluster name, a convert-stores flag and one or more server
 * URLs), then builds one member configuration per URL and asks nClusterNode.create to form the
 * cluster from them. main must run processArgs before reading args, because every check either
 * passes or ends the process with status 1. doit then creates the cluster, prints its name and
 * closes the inherited mySession before shutting the session factory down. Every failure path goes
 * through showUsageAndExit or showErrorAndExit, so neither processArgs nor doit returns after an
 * error.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nClusterMemberConfiguration;
import com.zalvavio.nirvana.nAdminAPI.nClusterNode;

import java.net.URI;
import java.net.URISyntaxException;

public class MakeCluster extends nSampleApp {

	private static final String SHM_PROTOCOL = "shm";

	public static void main(String[] args) {
		processEnvironmentVariables();

		MakeCluster app = new MakeCluster();
		// Validation runs before args[1] is parsed; parseBoolean only sees the exact "true" or
		// "false" accepted here.
		app.processArgs(args);
		String name = args[0];
		boolean convert = Boolean.parseBoolean(args[1]);
		String[] rnameArray = new String[args.length - 2];
		System.arraycopy(args, 2, rnameArray, 0, rnameArray.length);
		app.doit(name, rnameArray, convert);
        }

        private static void Usage() {
                System.out.println("Usage:\n");

                System.out.println("nmakecluster <cluster name> <convert local stores> <rnames> \n");
		System.out.println("<Required Arguments> \n");
		System.out.println("<cluster name> - The name for the new cluster. The cluster name must be alphanumeric");
		System.out.println("<convert local stores> - Flag to indicate whether the local stores of the master should be converted to cluster wide stores");
		System.out.println("<rnames> - Server URLs to be included in the cluster. Can be more than one separated by space. The proper format is [nsp/nhp/nsps/nhps]://[hostname]:[port] or shm://[path/to/file]");
        }

	@Override
	protected void processArgs(String[] args) {
		// The checks run in order (name, flag, rnames), and only the first failure is reported
		// because each one exits.
		if (args == null || args.length <= 0) {
			showUsageAndExit();
		} else {
			validateClusterName(args);
			validateConvertLocalStores(args);
			validateRealmNames(args);
		}
	}

        private void validateClusterName(String[] args) {
                String name = args[0];
		// The pattern uses "*", so an empty name also passes.
		if (name == null || !name.matches("^[a-zA-Z0-9]*$")) {
			System.out.println("The cluster name must be alphanumeric");
			showUsageAndExit();
		}
        }

	private void validateRealmNames(String[] args) {
                // Starts at index 2 to skip the cluster name and the convert flag.
                for (int i = 2; i < args.length; i++) {
                        validateRealmName(args[i]);
                }
	}

	private void validateRealmName(String rname) {
		// A null rname skips the URI check.
		if (rname != null) {
			try {
				// Only URI syntax is checked; neither the scheme nor the port is enforced here.
				new URI(rname);
			} catch (URISyntaxException e) {
				showErrorAndExit(String.format("The rname %s is not proper URI", rname));
			}
		}
	}

        private void validateConvertLocalStores(String[] args) {
                // The match is exact and case-sensitive, so "True" or "1" is rejected with the
                // same message as a missing flag.
                if (args.length < 2 || (!args[1].equals("true") && !args[1].equals("false"))) {
			System.out.println("The flag whether to convert local stores to cluster wide ones is missing");
			showUsageAndExit();
		}
        }

	void doit(String name, String[] rnameArray, boolean convert) {
		if (rnameArray != null && rnameArray.length > 0) {
			// Every member configuration is built first, so a bad rname exits before any cluster
			// is created.
			nClusterMemberConfiguration[] clusterConfiguration = new nClusterMemberConfiguration[rnameArray.length];
			for (int i = 0; i < rnameArray.length; i++) {
				try {
					clusterConfiguration[i] = new nClusterMemberConfiguration(rnameArray[i]);
				} catch (nIllegalArgumentException e) {
					showErrorAndExit(e);
				} catch (nBaseAdminException e) {
					showErrorAndExit(e);
				}
			}

			try {
				// Only nIllegalArgumentException gets the hint about deleting local stores; other
				// client errors print just the exception and its stack trace.
				nClusterNode cn = nClusterNode.create(name, clusterConfiguration, convert);
				System.out.printf("Cluster %s was created.", cn.getName());
			} catch (nIllegalArgumentException e) {
				showErrorAndExit("In order to proceed delete the local stores", e);
			} catch (nBaseClientException e) {
				showErrorAndExit(e);
			}
			// Reached only after a successful create, since both catch branches exit first.
			closeSession();
		} else {
			System.out.println("There are no rnames specified");
			// With no rnames, no configuration or session work is attempted at all.
			System.exit(1);
		}
	}

	private void closeSession() {
		try {
			// A failure while closing is ignored so that shutdown still runs.
			nSessionFactory.close(mySession);
		} catch (nIllegalArgumentException e) {
			//we don't care
		}
		nSessionFactory.shutdown();
	}

        private void showErrorAndExit(String msg) {
                System.out.println(msg);
                System.exit(1);
        }

        private void showErrorAndExit(String msg, Exception e) {
		// The exception text is printed first, then the optional hint, then the stack trace.
		System.out.println(e.getLocalizedMessage());
		if (msg != null) {
                	System.out.println(msg);
		}
		e.printStackTrace();
                System.exit(1);
        }
        private void showErrorAndExit(Exception e) {
                // Passing null skips the hint line, so only the exception text and stack trace are
                // printed.
                showErrorAndExit(null, e);
        }

	private static void showUsageAndExit() {
		Usage();
                System.exit(1);
	}
}
