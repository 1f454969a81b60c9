package com.zalvavio.nirvana.client;

/**
 * A data stream as the client sees it: the name the server gave a session's stream and the
 * subject (user@host) of that session. nDataGroup extends it, so a group can be added to a group
 * like a stream.
 */
public class nDataStream
{
	protected String myName;
	protected String mySubject;

	protected nDataStream(String aName, String aSubject)
	{
		myName = aName;
		mySubject = aSubject;
	}

	/**
	 * @return the unique name of the stream
	 */
	public String getName()
	{
		return myName;
	}

	/**
	 * @return the subject of the session that owns the stream
	 */
	public String getSubject()
	{
		return mySubject;
	}

	public String toString()
	{
		return myName + " (" + mySubject + ")";
	}
}
