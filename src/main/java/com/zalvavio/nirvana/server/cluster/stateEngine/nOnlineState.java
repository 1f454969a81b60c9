/*
 * Handles a cluster member that is online: it accepts no further state change, does nothing on
 * entry, and refuses user requests by returning false. Cluster requests are filtered by event id:
 * publish requests are dropped with an optional debug line, subscribe and unsubscribe are queued
 * through the base class, transaction commits are acknowledged, and everything else goes to the
 * base handler.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

final public class nOnlineState extends nState
{
	
	/**
	 * Constructor for the cluster members state engine
	 * @param nE
	 */
	nOnlineState(nEngine nE)
	{
		super(nE,"OnlineState",4);
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nState#validateStateChange(com.zalvavio.nirvana.server.cluster.stateEngine.nState)
	 */
	@Override
	public boolean validateStateChange(nState newState)
	{
		// No state change is accepted from this state
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nState#initialiseState()
	 */
	@Override
	public void initialiseState()
	{
		
	}
	
	@Override
	public void clusterRequest(final String memberName, final nClusterEvent clusterRequest)
	{
		final nEvent event = clusterRequest.getEvent();
		
		// A null event, or an id not matched below, falls through to the base class handler.
		if(event != null)
		{
			switch(event.getId())
			{
				case nEventFactory.PUBLISH_REQUEST :
				{
					// Publish requests end here. With cluster debugging on, the event's class name
					// is printed to standard output.
					if(cConstants.clusterDebug)
					System.out.println("DEBUG nOnlineState>>>> We should not be processing this here, QRS, Please remove " + event.getClass().getName());
					return;
				}	
				case nEventFactory.USER_SUBSCRIBE :
				case nEventFactory.USER_UNSUBSCRIBE :
				{
					// Queue them for later processing
					super.queueClusterRequest(memberName, clusterRequest);
					return;
				}
				case nEventFactory.USER_TX_COMMIT :
				case nEventFactory.USER_TX_PUBLISH_COMMIT :
				{
					if(cConstants.clusterDebug)
						System.out.println("DEBUG nOnlineState>>>> TXPublishCommit " + ((nTXPublishCommit)event).getTXId());
					// Both commit ids get an ack here, whereas the offline state answers them with
					// a nak.
					sendAck(memberName, clusterRequest,myEngine);
					return;
				}
			}
		}	
		super.clusterRequest(memberName,clusterRequest);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.server.cluster.stateEngine.nState#userRequest(com.zalvavio.nirvana.server.nRequestHandler, com.zalvavio.nirvana.base.events.nEvent, long, com.zalvavio.nirvana.server.handler.nHandler)
	 */
	@Override
	public boolean userRequest(final nRequestHandler requestHandler, final nEvent event, final long seqNo, final nHandler nH)
	{
		//nothing to do
		return false;
	}
	

}
