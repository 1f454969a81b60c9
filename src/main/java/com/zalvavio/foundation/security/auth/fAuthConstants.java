package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Common authentication constants
 */
public class fAuthConstants {

	/** Debugging on or off */
	static final public boolean sDebug = fEnvironment.isDebugEnabled("AUTH")||fEnvironment.isDebugEnabled("LDAP")||fEnvironment.isDebugEnabled("SASL");

}
