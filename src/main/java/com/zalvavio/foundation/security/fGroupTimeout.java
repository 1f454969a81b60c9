package com.zalvavio.foundation.security;

/**
 * Called when a member added to an fAclGroup with a time to live has expired.
 */
public interface fGroupTimeout
{
    /**
     * @param aGroup the group the member was added to
     * @param aSubject the member whose time to live has passed
     */
    public void timeoutGroup(fAclGroup aGroup, fSubject aSubject);
}
