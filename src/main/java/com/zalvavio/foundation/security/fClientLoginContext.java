/*
 * Chooses and prepares client login contexts. The static getInstance methods map a realm name to a
 * concrete context, with the mechanism overload always giving a fSaslClientLoginContext. A global
 * flag can force anonymous contexts. Subclasses call createSubject to build the subject from a
 * domain and user name, using a virtual host name and principal list set beforehand.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.sasl.fSaslClientLoginContext;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;

/** fClientLoginContext.java:abstract login context
  * <BR><B>Description:</B><BR>
  * This class maps realm name/vendor data to security structure
 */

public abstract class fClientLoginContext extends fLoginContext {
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.22 $";
    /**
     * Shared by every caller; once reset() clears it, getInstance(realm, server) returns anonymous
     * contexts for the rest of the process.
     */
    private static boolean useContext = true;

    protected String myVirtualHostName;
    protected String[] myPrincipals;

    public static fLoginContext getInstance(String mech, String host, String password){
		return new fSaslClientLoginContext(mech, host,password);
	}

    public static void reset(){
		useContext = false;
    }

    /**
     * The realm match ignores case, so "NSPS" gives an fSSLLoginContext. An unknown realm, or a
     * constructor that throws (the failure is logged), yields null.
     */
    public static fLoginContext getInstance(String pRealm, String pServerName) {
		if (!useContext) {
			return new fAnonymousLoginContext();
		}
		fClientLoginContext mContext = null;
		try {
			if (pRealm.equalsIgnoreCase("nsp")) {
				mContext = new fDefaultLoginContext(pServerName);
			} else if (pRealm.equalsIgnoreCase("nsps")) {
				mContext = new fSSLLoginContext(pServerName);
			} else if (pRealm.equalsIgnoreCase("nhp")) {
				mContext = new fDefaultLoginContext(pServerName);
			} else if (pRealm.equalsIgnoreCase("nhps")) {
				mContext = new fSSLLoginContext(pServerName);
			} else if (pRealm.equalsIgnoreCase("nrsp")) {
				mContext = new fAnonymousLoginContext();
			} else if (pRealm.equalsIgnoreCase("nrsps")) {
				mContext = new fSSLAnonymousLoginContext();
			} else if (pRealm.equalsIgnoreCase("shm")) {
				mContext = new fDefaultLoginContext(pServerName);
			} else if (pRealm.equalsIgnoreCase("rdma")) {
				mContext = new fDefaultLoginContext(pServerName);
			}
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, e);
		}
		return mContext;
	}

    /**
     * The server name becomes null, and that is what the constructors receive.
     */
    public static fLoginContext getInstance(String pRealm) {
        return getInstance(pRealm,null);
    }


    public fClientLoginContext() {
		super();
    }
    
    public fClientLoginContext(fSubject pSubject) {
		super(pSubject);
    }

    public void setVirtualHostName(String virtualHostName) {
    	myVirtualHostName = virtualHostName;
    }

    public void setPrincipals(String[] principals) {
    	myPrincipals = principals;
    }


    /**
     * With user "u", domain "d" and principals {"a"}, the subject holds "u@d" and then "a@d".
     */
    protected void createSubject(String domain, String userName) {
    	String realm = domain;
		fPrincipal princ = new fPrincipal(userName + "@" + realm);
		Vector v = new Vector();
		v.addElement(princ);
		
		Vector v2 = null;
		// The user.virtualRealm property overrides myVirtualHostName. If both are absent, the
		// subject gets no credential list.
		final String virtualRealm = fEnvironment.getProperty("user.virtualRealm", myVirtualHostName);
		
		if(virtualRealm != null){
			v2 = new Vector();
			final fCredential mCrd = new fCredential("virtualRealm", fStringByteConverter.convert(virtualRealm));
			v2.add(mCrd);
		}
		setSubject(new fSubject(v, v2, null));
		
		// Extra principals are read here, so setPrincipals must be called before createSubject for
		// them to appear.
		if (myPrincipals != null) {
			for (int x=0; x < myPrincipals.length; x++) {
				m_Subject.addPrincipal(myPrincipals[x] + "@" + realm);
			}
		}
    }


}
