package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.io.IOException;

/**
 * Represents a factory used to create the appropriate authentication
 * mechanisms depending on the protocol
 * 
 */
public class fServerLoginContextFactory {
	
	/** The array of named context that have been initialised */
	private fServerLoginContext[] myLoginContexts;
	
	/**
	 * Represents the one instance of this class
	 */	 	
	protected static fServerLoginContextFactory myInstance = null;
	
	public static fServerLoginContextFactory getInstance(){
		if (myInstance == null) {
			if (System.getProperty("CloudServer", null) != null) {
				myInstance = new fProxyLoginContextFactory();
			} else {
				myInstance = new fServerLoginContextFactory();
			}
		} 
		return myInstance;
	}
	
	/**
	 * Marked as protected to make it easy for subclassing. 
	 */
	protected fServerLoginContextFactory() {
		myLoginContexts = new fServerLoginContext[fConnectionDetails.s_ProtocolEnd];
		
		myLoginContexts[fConnectionDetails.s_nsp] = new fCompositeServerLoginContext(fConnectionDetails.s_nsp);
		myLoginContexts[fConnectionDetails.s_nhp]  = new fCompositeServerLoginContext(fConnectionDetails.s_nhp);
		myLoginContexts[fConnectionDetails.s_nsps] = new fCompositeServerLoginContext(fConnectionDetails.s_nsps);
		myLoginContexts[fConnectionDetails.s_nhps]  = new fCompositeServerLoginContext(fConnectionDetails.s_nhps);
		myLoginContexts[fConnectionDetails.s_nrsp] = new fAnonymousServerLoginContext();
		myLoginContexts[fConnectionDetails.s_nrsps] = new fSSLAnonymousServerLoginContext();
		myLoginContexts[fConnectionDetails.s_raw] = new fRawLoginContext();
		myLoginContexts[fConnectionDetails.s_shm] = new fDefaultServerLoginContext();
		myLoginContexts[fConnectionDetails.s_rdma] = new fDefaultServerLoginContext();

	}
	
	/**
	 * Fetches the fServerLoginContext that maybe used to 
	 * authenticate a particular fsession
	 * 
	 * @return the fServerLoginContext
	 */
	public fServerLoginContext getContext(String protocol) {
		int type = fConnectionDetails.s_nsp;
		try {
			type = fConnectionDetails.getProtocolType(protocol);
		} catch (IOException e) {
			// nothing to do here, just set type to default
			type = fConnectionDetails.s_nsp;
		}
		return myLoginContexts[type].newInstance();
	}

    // replaces every context with a raw login context
    public void reset() {
        for (int i = 0; i < myLoginContexts.length; i++) {
            myLoginContexts[i] = new fRawLoginContext();
        }
    }
}
