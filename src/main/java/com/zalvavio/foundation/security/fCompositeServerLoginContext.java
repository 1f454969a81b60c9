/*
 * A server login context that picks the real context per connection from the first byte of the
 * client stream and forwards all work to it. JAAS and SASL markers select external-auth or SASL
 * contexts. Any other byte is pushed back, and the connection type chosen at construction decides
 * between the SSL and default contexts. The delegate exists only after login, so getSubject
 * returns null and logout, init and setSubject do nothing until then. When the driver already
 * carries a certified subject, the login user must match it.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.nio.fSSLChannelDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.sasl.Defs;
import com.zalvavio.foundation.security.sasl.fExtAuthServerLoginContext;
import com.zalvavio.foundation.security.sasl.fSaslServerLoginContext;

/** fCompositeServerLoginContext.java:composite server login context
  * <BR><B>Description:</B><BR>
  * This class selects the server login context
  * based on the first byte of the incoming stream
 */

public class fCompositeServerLoginContext extends fServerLoginContext {
	/**
	 * Only the nsps and nhps types count as SSL for the fallback choice.
	 */
	private final int anonType;
    private fServerLoginContext myContextDelegate;
    /**
     * Kept so it can be passed to a delegate that is created later, during login.
     */
    private fDriverConfig drvconfig;
    
	public boolean isSSL() {
		return anonType == fConnectionDetails.s_nsps || anonType == fConnectionDetails.s_nhps;
	}

    public fCompositeServerLoginContext() {
        this(fConnectionDetails.s_nsp);
    }

    public fCompositeServerLoginContext(int anonType) {
        this.anonType = anonType;
    }
    
    /**
     * The copy keeps the connection type but not the stored config or the delegate.
     */
    public fServerLoginContext newInstance() {
        return new fCompositeServerLoginContext(anonType);
    }

    public fLoginResponse login(fDriver pDrv) throws fException {
        try {
            final fLoginResponse mResponse =  login(pDrv,
                    new fEventInputStream(pDrv.getInputStream()),
                    new fEventOutputStream(pDrv.getOutputStream()));
            // The timeout is reset only after a successful login. Checked exceptions other than
            // fException are wrapped in fException, while runtime exceptions pass through
            // unchanged.
            pDrv.setTimeout(0);
            return mResponse;
        } catch (Exception e) {
            if (e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else if (e instanceof fException ) {
                throw (fException)e;
            } else {
                throw new fException(e);
            }
        }
    }

    public fLoginResponse login(fDriver pDrv, fEventInputStream pIn, fEventOutputStream pOut) throws Exception {
    		fSubject myBaseSubject = null;
    		// Only SSL channel drivers and HTTPD sessions supply a certified subject for the later
    		// consistency check.
    		if (pDrv instanceof fSSLChannelDriver ||
	    	    	pDrv instanceof fHTTPDSession) {
	    	    	myBaseSubject = pDrv.getSubject();
    		}
        final byte peekKey = pIn.readByte();
        switch (peekKey) {
        case Defs.AuthType_JAAS:
        		myContextDelegate = new fExtAuthServerLoginContext();
        	break;
        case Defs.AuthType_SASL:
            myContextDelegate = new fSaslServerLoginContext();
            break;
        default:
            // The byte is returned to the stream so the default or SSL context can read the full
            // handshake itself.
            pIn.rollback(peekKey);
            if (isSSL()) {
                myContextDelegate = new fSSLServerLoginContext();
            } else {
                myContextDelegate = new fDefaultServerLoginContext();
            }
        }
        // Config is applied before the delegate's login so it takes effect during authentication.
        if (drvconfig != null) {
            myContextDelegate.setConfig(drvconfig);
        }
        fLoginResponse mResp = myContextDelegate.login(pDrv, pIn, pOut);
        if(myBaseSubject != null){
	    	    	//We have some SSL certificate info
	    	    	fSubject mTmpSubject = myContextDelegate.getSubject();
	    	    		// A null login subject skips the check. User names are compared ignoring
	    	    		// case, so "Ann" matches "ann".
	    	    		if(mTmpSubject != null){
	    	    		if(!myBaseSubject.getUser().equalsIgnoreCase(mTmpSubject.getUser())){
	    	    			final String mMessage = "Login subject="+mTmpSubject+" conflicts with certified subject="+myBaseSubject;
	    	    			throw new fAuthenticationException(mMessage);
	    	    		}
	    	    	}
	    	    	
        }
        return mResp;
    }

    public void logout(fDriver pDrv) throws fException {
        if (myContextDelegate != null ) {
            myContextDelegate.logout(pDrv);
        }
    }

    protected void init() {
        if ( myContextDelegate != null) {
            myContextDelegate.init();
        }
    }

    public fSubject getSubject() {
        return myContextDelegate == null ? null : myContextDelegate.getSubject();
    }

    protected void setSubject(fSubject pSubject) {
        if (myContextDelegate != null) {
            myContextDelegate.setSubject(pSubject);
        }
    }

    public void setConfig(fDriverConfig pConfig) {
        drvconfig = pConfig;
        super.setConfig(pConfig);
    }

}
