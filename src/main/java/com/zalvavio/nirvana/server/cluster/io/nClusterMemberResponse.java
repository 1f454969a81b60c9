package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * A simple bean to pair up a member name with a cluster event
 */

public class nClusterMemberResponse 
{
	protected final String myMemberName;
	protected final nEvent myEvent;
	
	
	/**
	 * Neither argument is checked; the getters return a null name or event exactly as given.
	 */
	public nClusterMemberResponse(String memberName, nEvent ev)
	{
		myMemberName = memberName;
		myEvent = ev;
	}
	
	public String getMemberName()
	{
		return myMemberName;
	}
	
	public nEvent getEvent()
	{
		return myEvent;
	}
}
