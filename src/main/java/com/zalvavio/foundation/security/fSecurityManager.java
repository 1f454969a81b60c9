package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The fSecurityManager is responsible for loading and providing
 * information relating to the security mechanisms for the System.
 * 
 * 
 * Borrows from the old singleton design pattern and is loaded by the class loader
 * inline-ing the accessor methods of the interface
 * 
 */
public class fSecurityManager {
	/** Default username if not provided */
	private final static String sDefaultUsername = "anonymous";
	
	/** Inline the creation of the instance to take advantage of the class loader */
	private final static fSecurityManager myInstance = new fSecurityManager();
	
	/** The class vector of admin users (Subject objects) */ 
	private final com.zalvavio.foundation.collections.Vector<fSubject> msAdmins = loadAdmins();
	
	/** Lazy loaded instance of a user representing the everyone identity */
	private fSubject msEveryoneUser = null;
	
	/** Lazy loaded instance of the default superuser for everything */
	private fSubject msDefaultSuperUser = null;

	/** Everyone Group */
	private fAclGroup everyoneGroup;
	
	/**
	 * Gets the singleton instance of fSecurityManager
	 * 
	 * @return a fSecurityManager object
	 */
	public static fSecurityManager getInstance() {
		return myInstance;
	}
	
	/**
	 *  Marked as private to ensure singleton pattern
	 */
	private fSecurityManager() {
	}
	
	/**
	 * Initialises the default superuser for the given client host
	 * 
	 * @param msg the client host name or address
	 */
	public void init(String msg) {
		getSuperUser(msg);
	}
	
	/**
	 * Fetches the default superuser that is able to do everything
	 * 
	 * @return the default superuser
	 */
	public fSubject getDefaultSuperUser() {
		return msDefaultSuperUser;
	}
	
	/**
	 * Fetches the a user based on the username@clienthost
	 * 
	 * @return the SuperUser object
	 */
	public fSubject getSuperUser() {
		return getSuperUser("127.0.0.1");
	}

	public fSubject getSuperUser(String hostNameOrIp) {
		if (msDefaultSuperUser == null) {
			final Vector tempVector = new Vector();
			
			String local = hostNameOrIp;
			
			if (fConnectionDetails.sEnableReverseDNSLookups) {
				try {
					local = InetAddress.getByName(hostNameOrIp).getHostName();
				} catch (UnknownHostException ex) {
					local = hostNameOrIp;
				}
			}

			
			final boolean an_applet = fEnvironment.isAnApplet();
			String temp = sDefaultUsername; 
			if (!an_applet) {
				temp = System.getProperty("user.name", sDefaultUsername);
				if (temp == null) {
					temp = sDefaultUsername;
				} else if (temp.trim().length() == 0) {
					temp = sDefaultUsername;
				}
			}
			tempVector.add(new fPrincipal(temp + "@" + local));
			msDefaultSuperUser = new fSubject(tempVector, null, null);
			} 
			
			return msDefaultSuperUser;
		}

	/**
	 * Fetches the identity that represent all users of the system
	 * 
	 * @return the identity
	 */
	public fSubject getEveryoneUser() {
		if (msEveryoneUser == null) {
			final Vector tempVector = new Vector();
			tempVector.add(new fPrincipal("*@*"));
			msEveryoneUser = new fSubject(tempVector, null, null);
		}
		return msEveryoneUser;
	}
	
	/**
	 * Fetches the admin subjects loaded from the security file
	 * 
	 * @return the admin subjects
	 */
	public Vector<fSubject> getAdmins() {
		return msAdmins;
	}
	
	/**
	 * Fetches the admin objects from the security file
	 * 
	 * @return a vector of admin Subjects
	 */
	private static Vector<fSubject> loadAdmins() {
		final Vector<fSubject> oReturnVector = new Vector<fSubject>();
		final boolean an_applet = !fEnvironment.isAnApplet(); 
		String sTemp = null;
		if (an_applet) {
			sTemp = System.getProperty("SECURITYFILE", fEnvironment.getSecurityFileLocation());
		}
		if (sTemp != null) {
			final File oFile = new File(sTemp);
			if (fFile.exists(oFile)) {
				BufferedReader oFileReader = null;
				String sLine;
				try {
					final FileReader oFR = new FileReader(oFile);
					oFileReader = new BufferedReader( oFR );
					while((sLine = oFileReader.readLine()) != null) {
						sLine = sLine.trim();
						if ((sLine.length() > 0) && (sLine.charAt(0) != '#')) {
							final Vector<fPrincipal> oTempVector = new Vector<fPrincipal>();
							oTempVector.add(new fPrincipal(sLine));
							oReturnVector.add(new fSubject(oTempVector, null, null));
						}
					}
				} catch (Exception ex) {
					fLogger.log.report(fLogger.sFailure, ex);
				} finally {
					try {
						if (oFileReader != null) { oFileReader.close(); }
					} catch (Exception e) {
						fLogger.log.report(fLogger.sInformative, "close failed on " + sTemp + " - " + e);					
					}
				}
			}
		}
		return oReturnVector;
	}

	/**
	 * Return the 'Everyone' group
	 */
	public fAclGroup getEveryoneGroup() {
		if (everyoneGroup == null) {
			ArrayList<fSubject> oTemp = new ArrayList<fSubject>();
			oTemp.add(new fSubject("*","*" ));
			everyoneGroup = new fAclGroup("Everyone",oTemp);
		}
		
		return everyoneGroup;
	}
}
