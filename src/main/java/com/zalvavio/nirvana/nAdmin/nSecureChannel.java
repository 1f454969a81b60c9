/*
 * Pairs a channel's attributes with its access control list and serializes both, attributes first
 * and then the list. readExternal creates fresh instances of each and reads them in that same
 * order.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nSecureChannel implements fExternalable
{
	private nChannelAttributes myAttributes;
	private fAclList myACL;

	/**
	 * Starts with an empty ACL but null attributes. getName and writeExternal need the attributes
	 * set, through readExternal or the other constructor.
	 */
	public nSecureChannel()
	{
		super();
		myACL = new fAclList();
	}

	public nSecureChannel(nChannelAttributes attr, fAclList acl)
	{
		super();
		myAttributes = attr;
		myACL = acl;
	}

	public String getName()
	{
		return myAttributes.getName();
	}

	public nChannelAttributes getAttributes()
	{
		return myAttributes;
	}

	public fAclList getACL()
	{
		return myACL;
	}

	@Override
  public void readExternal(fEventInputStream inputStream) throws IOException, ClassNotFoundException
	{
		myAttributes = new nChannelAttributes();
		myAttributes.readExternal(inputStream);
		myACL = new fAclList();
		myACL.readExternal(inputStream);
	}

	@Override
  public void writeExternal(fEventOutputStream outputStream) throws IOException
	{
		myAttributes.writeExternal(outputStream);
		myACL.writeExternal(outputStream);
	}

}
