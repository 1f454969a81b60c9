package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.security.fSubject;

/**
 * A user of the realm, as user@host: the subject a session connects with, or a member of a
 * security group or ACL entry.
 */
public class nSubject
{
	private final fSubject mySubject;

	/**
	 * @param aSubject the subject as user@host
	 */
	public nSubject(String aSubject)
	{
		mySubject = new fSubject(aSubject);
	}

	public nSubject(fSubject aSubject)
	{
		mySubject = aSubject;
	}

	/**
	 * @return the subject as user@host
	 */
	public String getName()
	{
		return mySubject.toString();
	}

	/**
	 * @return the user part of the subject
	 */
	public String getUser()
	{
		return mySubject.getUser();
	}

	/**
	 * @return the host part of the subject
	 */
	public String getHost()
	{
		return mySubject.getHost();
	}

	public fSubject getSubject()
	{
		return mySubject;
	}

	public String toString()
	{
		return getName();
	}

	public int hashCode()
	{
		return getName().hashCode();
	}

	public boolean equals(Object anOther)
	{
		return (anOther instanceof nSubject) && getName().equals(((nSubject) anOther).getName());
	}
}
