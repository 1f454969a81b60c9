/*
 * Finds joins whose endpoints are no longer valid on the local server and removes them in two
 * steps. isValidate walks the server's join list, reports each problem, queues each failing join
 * in myDeleteQueue and answers true only when that queue is empty. rectify then drains the queue
 * and removes each queued join by key, so it only has work after isValidate has filled the queue.
 */
package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;

/**
 * Checks all join descriptors are still pointing to valid locations
 * 
 */
public class nJoinValidator extends nValidator
{
	/**
	 * Holds joins found invalid by isValidate until rectify pops and removes them; only rectify
	 * empties it.
	 */
	private Queue myDeleteQueue = new Queue();

	@Override
	public boolean isValidate(tlr aLocalServer)
	{
		ArrayList aJoins = aLocalServer.getJoinElements();
		for (int i = 0; i < aJoins.size(); i++)
		{
			boolean anError = false;
			nJoinHandler aJoin = (nJoinHandler) aJoins.get(i);

			nChannelAttributes aSource = aJoin.getSource();
			nChannelAttributes aDestination = aJoin.getDestination();
			if (aLocalServer.get_nChannel(aSource.getName()) == null)
			{
				// The report is built before the flag is set, so if getFullName throws, the
				// exception is swallowed and this check does not mark the join.
				try
				{
					report("Source channel " + aSource.getName() + " not located for join to " + aJoin.getDestination().getFullName());
					anError = true;
				}
				catch (nBaseClientException e)
				{
				}
			}
			if (aDestination.getRealm()!=null && anError==false)
			{
				nRealm aRealm = aDestination.getRealm();
				if (aLocalServer.get_nRealm(aRealm.getName()) == null)
				{
					report("Destination realm ["+aDestination.getRealm().getName()+"] is not known on this realm");
					anError = true;
				}
				// When the destination lies in the local realm, its channel must also exist here;
				// this case marks the join without a report.
				if (aRealm.getName().equalsIgnoreCase(aLocalServer.getLocalRealm()))
				{
					if (aLocalServer.get_nChannel(aDestination.getName()) == null)
					{
						anError = true;
					}
				}
				
			}

			// type 4: SIMPLE channel
			if (aSource.getType() == 4 && anError==false)
			{
				report("Source channel " + aSource.getName() + " is of type SIMPLE which is not supported by joins");
				anError = true;
			}
			// type 5: TRANSIENT channel
			if (aSource.getType() == 5 && anError==false)
			{
				report("Source channel " + aSource.getName() + " is of type TRANSIENT which is not supported by joins");
				anError = true;
			}
			if (anError)
			{
				myDeleteQueue.put(aJoin);
			}
		}

		return myDeleteQueue.size() == 0;
	}

	@Override
	public boolean rectify(tlr aLocalServer)
	{
		while (myDeleteQueue.size() != 0)
		{
			Object aOject = myDeleteQueue.pop();
			if (aOject instanceof nJoinHandler)
			{
				nJoinHandler aJoin = (nJoinHandler)aOject;
				// Removal still runs when building the report message throws.
				try
				{
					report("Removed join for " + aJoin.getSource().getFullName() + " to " + aJoin.getDestination().getFullName());
				}
				catch (nBaseClientException e)
				{
				}
				aLocalServer.removeJoin(aJoin.getKey());
			}
		}

		return true;
	}

}
