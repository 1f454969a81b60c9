/*
 * Edits the realm list stored in RealmSpecific/realms.nst under the data directory, and exits with
 * status 2 when that file exists while the lock file is present. main reads options as key=value
 * pairs through ParseCommandLineOptions, loads the local realm name, parent name, a count and that
 * many nSecureRealm records into the shared realms vector, then runs one of three modes, chosen in
 * the order -print, -id, -add. With -id, a removal, a port change and a host change can all run in
 * one call, and each writes a timestamped backup of the current list before deleting and rewriting
 * the file in the same layout. toURLString builds the replacement connection URLs.
 */
package com.zalvavio.nirvana.server.apps;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class nRealmTool {
	/**
	 * Holds the loaded realms for the whole run; the IDs printed by -print and accepted by -id are
	 * positions in this vector.
	 */
	private static SortedVector realms = new SortedVector();

	public static String toURLString(int type, String host, int port, String file, boolean advertise, boolean clientConnect) {
		String tempType = fConnectionDetails.getProtocolString(type);
		if (advertise) {
			tempType += "m";
		}
		if (clientConnect) {
			tempType += "c";
		}
		if (file != null)
			return tempType + "://" + host + ":" + port + "/" + file;
		else
			return tempType + "://" + host + ":" + port + "/";
	}

	public static void main(String args[]) throws Exception {

		// An empty table means no arguments were given, which prints usage and exits with status
		// 1.
		Hashtable char_options = ParseCommandLineOptions(args);

		if (char_options.size() == 0) {
			Usage();
			System.exit(1);
		}

		if (char_options.containsKey("-help")) {
			Usage();
			System.exit(0);
		}

		// Without this file every mode ends with usage and exit status 1.
		File realmFile = new File(fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "realms.nst");
		if (realmFile.exists()) {
			File lockFile = nConstants.getNewLockFileRef(fEnvironment.getDataDir());
			// The lock check applies to every mode, -print included, because it runs before the
			// file is read.
			if (lockFile.exists()) {
				System.out.println("Lock file detected: " + lockFile.getAbsolutePath());
				System.out.println("This means that either the realm is running or it was uncleanly shutdown.");
				System.out.println("If this is a result of an unclean shutdown, please remove the lock file and run the tool again.");
				System.out.println("Otherwise please shutdown the realm and run the tool again");
				System.exit(2);
			}
			System.out.println("Loading file " + realmFile.getAbsolutePath());
			FileInputStream fis = fFile.openFileInputStream(realmFile);
			fEventInputStream ois = new fEventInputStream(fis);

			// The layout read here (two strings, a count, then that many realm records) is the
			// layout that every backup and rewrite below reproduces.
			String realmName = ois.readString();
			String parentName = ois.readString();
			int count = ois.readInt();
			for (int i = 0; i < count; i++) {
				nSecureRealm nr = new nSecureRealm();
				nr.readExternal(ois);
				realms.add(nr);
			}
			// The input is closed before any backup or rewrite opens the file system for writing.
			ois.close();
			fis.close();

			// -print takes precedence: when it is present, -id and -add are ignored.
			if (char_options.containsKey("-print")) {
				System.out.println("----------------------------------------------------");
				System.out.println("Local Realm Name: " + realmName);
				System.out.println("Parent Realm Name: " + parentName);
				System.out.println("-------------KNOWN REALMS-----------------");
				for (int i = 0; i < realms.size(); i++) {
					nSecureRealm nr = (nSecureRealm) realms.elementAt(i);
					System.out.println("----------------------------------------------------");
					System.out.println("Realm (ID, Name): " + i + " , " + nr.getName());
					Vector url = nr.getConnections();
					for (int j = 0; j < url.size(); j++) {
						fConnectionDetails con = (fConnectionDetails) url.elementAt(j);
						System.out.println("Connection Details " + i + ": ID->" + j + " , URL->" + con.toString() + " , Connect->" + con.useConnect()
								+ " , InterRealm->" + con.getAllowForInterRealm());
					}
				}
			} else if (char_options.containsKey("-id")) {
				String userDefinedID = (String) char_options.get("-id");
				// An -id with no = yields an empty value from the parser and ends here with status
				// 1.
				if (userDefinedID.equals("")) {
					/*
					 * If user used option -id without specifying the value,
					 * throw up message and usage info and quit
					 */
					System.out.println("Incorrect -id option.\n");
					Usage();
					System.exit(1);
				}

				String cutUserDefinedRealmID = null;
				String cutUserDefinedConnectionDetailsID = null;

				// Example: -id=1:2 gives realm ID 1 and connection ID 2; -id=3 gives realm ID 3,
				// and because indexOf returns -1 the connection ID is the whole string, also 3,
				// which the port and host changes then use.
				if (userDefinedID.indexOf(":") != -1) {
					// split it
					cutUserDefinedRealmID = userDefinedID.substring(0, userDefinedID.indexOf((":")));
				} else {
					cutUserDefinedRealmID = userDefinedID;
				}
				cutUserDefinedConnectionDetailsID = userDefinedID.substring(userDefinedID.indexOf(":") + 1);

				// A non-numeric realm or connection ID makes Integer.parseInt throw
				// NumberFormatException here or below.
				nSecureRealm nr = (nSecureRealm) realms.elementAt(Integer.parseInt(cutUserDefinedRealmID));
				System.out.println("-----Current Settings for Known Realm (ID,Name)" + cutUserDefinedRealmID + " , " + nr.getName() + "----------");
				Vector url = nr.getConnections();
				for (int j = 0; j < url.size(); j++) {
					fConnectionDetails con = (fConnectionDetails) url.elementAt(j);
					System.out.println("Connection Details (ID, URL, Connect, Multiplex, InterRealm): " + cutUserDefinedRealmID + ":" + j + " , "
							+ con.toString() + " , " + con.useConnect() + " , " + con.getAllowForInterRealm());
				}

				// Without a colon in the ID the whole realm is removed; with one, only that
				// connection of the realm is removed.
				if (char_options.containsKey("-remove")) {
					// a connection ID is looked up before the live file is touched
					fConnectionDetails currCon = userDefinedID.indexOf(":") == -1 ? null
							: (fConnectionDetails) url.elementAt(Integer.parseInt(cutUserDefinedConnectionDetailsID));
					// create backup - just in case!
					FileOutputStream fos = fFile.openFileOutputStream(new File(realmFile.getAbsolutePath() + "_BACKUP_BEFORE_REMOVING_REALM_"
							+ System.currentTimeMillis()));
					// Each change first writes the unchanged list to a timestamped backup file.
					// The live file is deleted only after that backup is written.
					fEventOutputStream oos = new fEventOutputStream(fos);
					oos.writeString(realmName);
					oos.writeString(parentName);
					oos.writeInt(realms.size());
					for (int f = 0; f < realms.size(); f++) {
						((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
					}

					oos.flush();
					oos.close();
					fos.close();

					// The realm is removed by taking the object at the given position and removing
					// that object, then the file is rewritten from the reduced list.
					if (userDefinedID.indexOf(":") == -1) {
						// its an ID based thing
						realms.remove(realms.elementAt(Integer.parseInt(cutUserDefinedRealmID)));
						if (fFile.exists(realmFile)) {
							realmFile.delete();
						}

						fos = fFile.openFileOutputStream(realmFile);
						oos = new fEventOutputStream(fos);
						oos.writeString(realmName);
						oos.writeString(parentName);
						oos.writeInt(realms.size());
						for (int f = 0; f < realms.size(); f++) {
							((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
						}

						oos.flush();
						oos.close();
						fos.close();
						System.out.println("Realm removed");
					} else {
						// its a specify connection
						// Removing a connection shifts the later connections down by one, so their
						// IDs change.
						url.remove(Integer.parseInt(cutUserDefinedConnectionDetailsID));
						if (fFile.exists(realmFile)) {
							realmFile.delete();
						}

						fos = fFile.openFileOutputStream(realmFile);
						oos = new fEventOutputStream(fos);
						oos.writeString(realmName);
						oos.writeString(parentName);
						oos.writeInt(realms.size());
						for (int f = 0; f < realms.size(); f++) {
							((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
						}

						oos.flush();
						oos.close();
						fos.close();

						// currCon was looked up before the removal, so the message shows the
						// removed connection rather than the one now at that position.
						System.out.println("Removed Connection " + cutUserDefinedRealmID + ":" + cutUserDefinedConnectionDetailsID + " : " + currCon.toString());
					}
				}

				// Port and host changes run after any removal, on the same url vector and IDs, so
				// with -remove they apply to the list as it stands after the removal.
				if (!char_options.containsKey("-port")) {
					System.out.println("No port changes requested");
				} else {
					/*
					 * If user has used -port option. Ensure it is correct. If
					 * so, update the correct connections config for the given
					 * realm. Need to preserve all other requested bits of
					 * information
					 */
					String userDefinedPortNumber = null;
					userDefinedPortNumber = (String) char_options.get("-port");

					// The port must be non-empty and pass nInterfaceTool.isValidPort; otherwise
					// the tool exits with status 3, even if a removal has already been written.
					if (userDefinedPortNumber == null || userDefinedPortNumber.length() == 0
							|| !nInterfaceTool.isValidPort(userDefinedPortNumber)) {
						System.out.println("Incorrect -port option.\n");
						Usage();
						System.exit(3);
					} else {
						// get the connection we want to modify
						fConnectionDetails currCon = (fConnectionDetails) url.elementAt(Integer.parseInt(cutUserDefinedConnectionDetailsID));
						// make backup
						FileOutputStream fos = fFile.openFileOutputStream(new File(realmFile.getAbsolutePath() + "_BACKUP_BEFORE_PORT_CHANGE_"
								+ System.currentTimeMillis()));
						fEventOutputStream oos = new fEventOutputStream(fos);
						oos.writeString(realmName);
						oos.writeString(parentName);
						oos.writeInt(realms.size());
						for (int f = 0; f < realms.size(); f++) {
							((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
						}

						oos.flush();
						oos.close();
						fos.close();
						// make new one without the multiplex flag
						String newConnectionDetailsURL = toURLString(currCon.getType(), currCon.getHost(), Integer.parseInt(userDefinedPortNumber),
								currCon.getFile(), false, currCon.useConnect());

						// The replacement keeps type, host, file and connect flag, takes the new
						// port, drops advertise and copies only the inter-realm flag; removing and
						// inserting at the same position keeps its ID and the order of the others.
						fConnectionDetails newConnection = new fConnectionDetails(newConnectionDetailsURL);
						// set any other fields
						newConnection.setAllowForInterRealm(currCon.getAllowForInterRealm());

						// remove current one
						url.removeElementAt(Integer.parseInt(cutUserDefinedConnectionDetailsID));
						// add new one in its place
						url.insertElementAt(newConnection, (Integer.parseInt(cutUserDefinedConnectionDetailsID)));

						/*
						 * Remove existing file and replace with new one
						 */
						if (fFile.exists(realmFile)) {
							realmFile.delete();
						}

						fos = fFile.openFileOutputStream(realmFile);
						oos = new fEventOutputStream(fos);
						oos.writeString(realmName);
						oos.writeString(parentName);
						oos.writeInt(realms.size());
						for (int f = 0; f < realms.size(); f++) {
							((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
						}

						oos.flush();
						oos.close();
						fos.close();

						System.out.println("Applied Port Changes.");
					}
				}

				if (!char_options.containsKey("-host")) {
					System.out.println("No host changes requested");
				} else {
					/*
					 * User has used -host option. Ensure it is not empty, then
					 * write out settings
					 */
					String userDefinedHostName = null;
					userDefinedHostName = (String) char_options.get("-host");

					// Only emptiness is checked for the host; the value is used as given.
					if (userDefinedHostName == null || userDefinedHostName.length() == 0) {
						System.out.println("Incorrect -host option.\n");
						Usage();
						System.exit(3);
					} else {
						// get the connection we want to modify
						fConnectionDetails currCon = (fConnectionDetails) url.elementAt(Integer.parseInt(cutUserDefinedConnectionDetailsID));
						// make backup
						FileOutputStream fos = fFile.openFileOutputStream(new File(realmFile.getAbsolutePath() + "_BACKUP_BEFORE_HOST_CHANGE_"
								+ System.currentTimeMillis()));
						fEventOutputStream oos = new fEventOutputStream(fos);
						oos.writeString(realmName);
						oos.writeString(parentName);
						oos.writeInt(realms.size());
						for (int f = 0; f < realms.size(); f++) {
							((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
						}

						oos.flush();
						oos.close();
						fos.close();
						// make new one without the multiplex flag
						String newConnectionDetailsURL = toURLString(currCon.getType(), userDefinedHostName, currCon.getPort(), currCon.getFile(), false,
								currCon.useConnect());

						// Same rebuild as the port change but with the new host and the current
						// port; currCon is read again from url, so a port change made earlier in
						// this run is kept.
						fConnectionDetails newConnection = new fConnectionDetails(newConnectionDetailsURL);
						// set any other fields
						newConnection.setAllowForInterRealm(currCon.getAllowForInterRealm());

						// remove current one
						url.removeElementAt(Integer.parseInt(cutUserDefinedConnectionDetailsID));
						// add new one in its place
						url.insertElementAt(newConnection, (Integer.parseInt(cutUserDefinedConnectionDetailsID)));

						/*
						 * Remove existing file and replace with new one
						 */
						if (fFile.exists(realmFile)) {
							realmFile.delete();
						}

						fos = fFile.openFileOutputStream(realmFile);
						oos = new fEventOutputStream(fos);
						oos.writeString(realmName);
						oos.writeString(parentName);
						oos.writeInt(realms.size());
						for (int f = 0; f < realms.size(); f++) {
							((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
						}

						oos.flush();
						oos.close();
						fos.close();
						System.out.println("\nApplied Host Changes.");

					}
				}

			} else if (char_options.containsKey("-add")) {

				// -name and -urls are read without checks; -urls is split on commas, e.g.
				// -urls=a,b gives two connections.
				String name = (String) char_options.get("-name");
				String comURL = (String) char_options.get("-urls");
				String urlArray[] = comURL.split(",");
				fConnectionDetails urls[] = new fConnectionDetails[urlArray.length];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = new fConnectionDetails(urlArray[i]);
					// Each added connection is allowed for inter-realm use, not advertised, and
					// has no client connect flag.
					urls[i].setAllowForInterRealm(true);
					urls[i].setAdvertise(false);
					urls[i].setClientConnectFlag(false);
				}

				nSecureRealm newRealm = new nSecureRealm(name, urls);

				// The backup for -add uses the same file-name prefix as the removal backup.
				FileOutputStream fos = fFile.openFileOutputStream(new File(realmFile.getAbsolutePath() + "_BACKUP_BEFORE_REMOVING_REALM_"
						+ System.currentTimeMillis()));
				fEventOutputStream oos = new fEventOutputStream(fos);
				oos.writeString(realmName);
				oos.writeString(parentName);
				oos.writeInt(realms.size());
				for (int f = 0; f < realms.size(); f++) {
					((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
				}

				oos.flush();
				oos.close();
				fos.close();

				// The new realm is added only after the backup holds the unchanged list.
				realms.add(newRealm);

				if (fFile.exists(realmFile)) {
					realmFile.delete();
				}

				fos = fFile.openFileOutputStream(realmFile);
				oos = new fEventOutputStream(fos);
				oos.writeString(realmName);
				oos.writeString(parentName);
				oos.writeInt(realms.size());
				for (int f = 0; f < realms.size(); f++) {
					((nSecureRealm) realms.elementAt(f)).writeExternal(oos);
				}

				oos.flush();
				oos.close();
				fos.close();

				System.out.println("Realm added " + name + " " + char_options.get("-urls"));
			}
		} else {
			System.out.println("File " + realmFile.getAbsolutePath() + " does not exist.");
			Usage();
			System.exit(1);
		}

	}

	/**
	 * Splits each argument on = into key and value: -id=0:1 maps -id to 0:1, while -print and -id=
	 * both map to an empty string. With more than one =, only the text between the first two is
	 * kept, and a repeated key keeps its last value.
	 */
	private static Hashtable ParseCommandLineOptions(String args[]) {
		Hashtable options = new Hashtable();
		for (int i = 0; i < args.length; i++) {
			String split[] = args[i].split("=");
			if (split.length == 1) {
				options.put(split[0], "");
			} else {
				options.put(split[0], split[1]);
			}
		}
		return options;
	}

	/**
	 * Prints the option list to standard output; callers choose the exit status afterwards.
	 */
	private static void Usage() {
		System.out.println("\n-------------------------------------------------------------------------------------------------------------------------------------------");
		System.out.println("java -DDATADIR=<realm data dir> com.zalvavio.nirvana.server.apps.nRealmTool <options>");
		System.out.println("Option -help produces this usage message.");
		System.out.println("Option -print displays current settings for all known realms");
		System.out.println("Option -id=<object id> specifies which connection details object you are changing (e.g. 0:0 means first realm, first connection details etc).");
		System.out.println("Option -host=<new host> specifies the new host value for the specified connection details object in the form x.x.x.x");
		System.out.println("Option -port=<new port> specifies the new port value for the specified interface. Port must be a number from 1 to 65535");
		System.out.println("Option -remove specifies to remove the realm id from the cluster config, ie id=0 -remove will remove realm 0 from the realm config");
		System.out.println("Option -add -name=<realmname> -urls=<comma separated list of protocol://address:port> which will be added to the configuration");
		System.out.println("-------------------------------------------------------------------------------------------------------------------------------------------\n\n");
	}
}
