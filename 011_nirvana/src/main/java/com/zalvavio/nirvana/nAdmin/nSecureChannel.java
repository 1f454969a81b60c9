package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Class to wrap an Channels attributes and its ACL
 */
public class nSecureChannel implements fExternalable
{

    /**
     * Wire form is the attributes followed by the ACL. readExternal and writeExternal must keep
     * this order.
     */
    private nChannelAttributes myAttributes;
    private fAclList myACL;

    /**
     * Creates an empty instance
     */
    public nSecureChannel()
    {
        // Has an ACL but no attributes, so getName and writeExternal need readExternal to run
        // first.
        myACL = new fAclList();
    }

    /**
     * Creates a new instance to wrap an attributes and acl pair
     * 
     * @param aAttr
     *            the channel attributes
     * @param aACL
     *            the acl
     */
    public nSecureChannel(nChannelAttributes aAttr, fAclList aACL)
    {
        // Keeps the given references without copying them.
        myAttributes = aAttr;
        myACL = aACL;
    }

    /**
     * Gets the name of the channel
     * 
     * @return the channel name
     */
    public String getName()
    {
        return myAttributes.getName();
    }

    /**
     * Gets the attributes of the channel
     * 
     * @return the wrapper channel attributes
     */
    public nChannelAttributes getAttributes()
    {
        return myAttributes;
    }

    /**
     * Gets the acl for the channel
     * 
     * @return the acl
     */
    public fAclList getACL()
    {
        return myACL;
    }

    public void readExternal(fEventInputStream in) throws IOException
    {
        myAttributes = new nChannelAttributes();
        myAttributes.readExternal(in);
        myACL = new fAclList();
        myACL.readExternal(in);
    }

    public void writeExternal(fEventOutputStream out) throws IOException
    {
        myAttributes.writeExternal(out);
        myACL.writeExternal(out);
    }
}
