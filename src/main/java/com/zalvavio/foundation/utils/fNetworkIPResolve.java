package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class used to translate a connection URL and resolve any 0.0.0.0
 * addresses for this machine. 0.0.0.0 is transformed by resolving <b>all</b> of
 * the local IP addresses for this machine and returning them in an array.
 */
public class fNetworkIPResolve {
	/**
	 * Returns an array of string representations for all IP addresses that this
	 * machine advertises
	 * 
	 * @return a string array containing a host addresses for all advertised
	 *         addresses
	 */
	public static String[] getLocalHostAddresses() {
		String[] addresses = null;
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			InetAddress[] localHostAddresses = null;

			// Get all of the addresses that the local host advertises
			// using a lookup on the string representation
			localHostAddresses = InetAddress.getAllByName(localHost
			        .getHostName());

			// Construct an array of string address to match the above
			addresses = new String[localHostAddresses.length];

			// Check if an address is duplicated in its host name rather than
			// IP.
			boolean logicalHostNameConflict = false;
			// getAllByName returns at least one address when it succeeds, so index 0 exists here.
			String logicalHostName = localHostAddresses[0].getHostName();

			for (int i = 1; i < localHostAddresses.length; i++) {
				// The basic premise is if the logical host name is duplicated
				// then FQDN can contain the IP as well as the name
				if (logicalHostName.equalsIgnoreCase(localHostAddresses[i]
						.getHostName())) {
					// If any later address shares the first address's host name, every entry is
					// reported by IP. For example, two addresses both named "host1" give two
					// distinct IP strings instead of "host1" twice.
					logicalHostNameConflict = true;
				}
			}

			// Iterate through the IP addresses as a string and add
			// them to the array
			for (int i = 0; i < localHostAddresses.length; i++) {
				// Duplicated host names are reported by IP address instead
				if (logicalHostNameConflict) {
					addresses[i] = localHostAddresses[i].getHostAddress();
				} else {
					addresses[i] = localHostAddresses[i].getHostName();
				}
			}
		} catch (UnknownHostException e) {
			// Catch block for host resolution failure - this should
			// not occur...
			fLogger.log.report(fLogger.sFatal, e);
		}

		// Null when the local host cannot be resolved.
		return addresses;

	}

	/**
	 * Translate a provided connection. This will only return an array
	 * containing the original connection supplied if the address is not
	 * 0.0.0.0. However - if the address is 0.0.0.0 then the internal NIC
	 * addresses will be resolved and a connection returned for each of them
	 * 
	 * @param aConnection -
	 *            supplied connection details
	 * @return array containing translated connections
	 */
	public static fConnectionDetails[] translateURL(fConnectionDetails aConnection) {

		fConnectionDetails[] retVector;
		String aURLString = aConnection.getHost();

		if (aURLString != null) {
			if (aURLString.equalsIgnoreCase("0.0.0.0")) {
				String[] translatedAddresses = getLocalHostAddresses();
				if (translatedAddresses != null) {
					retVector = new fConnectionDetails[translatedAddresses.length];
					for (int i = 0; i < retVector.length; i++) {
						// Each copy keeps the type, port, file and the three flags below; only the
						// host changes.
						retVector[i] = new fConnectionDetails(
								aConnection.getType(), translatedAddresses[i],
								aConnection.getPort(), aConnection.getFile());
						retVector[i]
								.setAllowForInterRealm(aConnection.getAllowForInterRealm());
						retVector[i]
								.setAdvertise(aConnection.getAdvertise());
						retVector[i]
								.setClientConnectFlag(aConnection.getClientConnectFlag());
					}
				} else {
					retVector = new fConnectionDetails[1];
					retVector[0] = aConnection;
				}
			} else {
				retVector = new fConnectionDetails[1];
				retVector[0] = aConnection;
			}
		} else {
			retVector = new fConnectionDetails[1];
			retVector[0] = aConnection;
		}

		return retVector;
	}

	/**
	 * Translate a supplied vector of connections. This will translate any
	 * connection with the address 0.0.0.0 to one or more entries for all of
	 * the localhost addresses for this machine. All of the translated entries
	 * along with the other connections that are passed in will be returned in
	 * a vector
	 * 
	 * @param aConnections -
	 *            vector of supplied connection details
	 * @return vector containing translated connections
	 */
	public static Vector translateConnections(Vector aConnections) {

		Vector translatedVector = new Vector();
		fConnectionDetails[] translatedURL;

		for (int i = 0; i < aConnections.size(); i++) {
			translatedURL = translateURL((fConnectionDetails) aConnections
					.elementAt(i));
			for (int j = 0; j < translatedURL.length; j++) {
				translatedVector.addElement(translatedURL[j]);
			}
		}

		return translatedVector;
	}

	/**
	 * Simple main to check resolve of localhost connections for this machine
	 * 
	 * @param args
	 *            command line arguments - none required or used
	 */
	public static void main(String[] args) {
		String[] addresses = getLocalHostAddresses();
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			System.out.println(addresses[i]);
		}
	}
}
