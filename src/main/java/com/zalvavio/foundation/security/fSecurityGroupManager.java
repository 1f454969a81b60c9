package com.zalvavio.foundation.security;

/**
 * fSecurityGroupManager abstract class, role is to load security groups from the properties file and
 * then provide lookup based on a name.
 */
public abstract class fSecurityGroupManager {
    public abstract fAclGroup getGroup(String sGroupName);
}
