/*
 * Checks the server's remote join records and removes those whose destination is missing or names
 * no local channel. isValidate queues each bad record in myDeleteQueue and answers true only when
 * the queue is empty. rectify must follow it to pop each queued record, report it and remove it by
 * key.
 */
package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;

/**
 * Checks the remote join descriptors to see if they are still valid
 * 
 */
public class nRemoteJoinValidator extends nValidator
{
	Queue myDeleteQueue = new Queue();

	@Override
	public boolean isValidate(tlr aLocalServer)
	{
		ArrayList aJoins = aLocalServer.getRJoins();
		for (int i = 0; i < aJoins.size(); i++)
		{
			boolean aError = false;
			cRemoteJoinInfo aJoin = (cRemoteJoinInfo) aJoins.get(i);
			String aMsg = aJoin.getDestination();
			// A null destination is treated as corrupt data and queued without a channel lookup.
			if (aMsg == null)
			{
				report("Invalid data found in remote join information");
				aError = true;
			}
			else
			{
				if (aLocalServer.get_nChannel(aMsg) == null)
				{
					report("Unable to locate destination channel " + aMsg + " for remote join from source " + aJoin.getSource());
					aError = true;
				}
			}
			if (aError)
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
			cRemoteJoinInfo aJoin = (cRemoteJoinInfo) myDeleteQueue.pop();
			report("Removed remote join for " + aJoin.getSource() + " to " + aJoin.getDestination());
			aLocalServer.removeRJoin(aJoin.getKey());
		}
		return true;
	}

}
