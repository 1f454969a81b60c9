package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fEnvironment;

public class fAuthConstants
{
  //Debug enabled only if explicitly enabled for AUTH, LDAP or SASL
  public static final boolean sDebug = fEnvironment.isDebugEnabled("AUTH") ||
                                       fEnvironment.isDebugEnabled("LDAP") ||
                                       fEnvironment.isDebugEnabled("SASL");
  
  public static final String SASL_AUTHORIZATION_ID_KEY = "SASL_AUTHORIZATION_ID";
  
}
