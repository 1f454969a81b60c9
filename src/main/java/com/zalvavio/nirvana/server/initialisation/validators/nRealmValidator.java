/*
 * Tries to resolve the host of every connection detail of every realm known to the local server
 * and logs the result for each one. It only reports: isValidate returns true whatever the outcome
 * and rectify does nothing, so the validation manager never reruns it.
 */
package com.zalvavio.nirvana.server.initialisation.validators;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.tlr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

/**
 * Checks that the hosts in the connection information of each known realm can be resolved, reporting the outcome
 * 
 */
public class nRealmValidator extends nValidator
{

	@Override
	public boolean isValidate(tlr aLocalServer)
	{
		Iterator aRealms = aLocalServer.get_nRealms();
		while (aRealms.hasNext())
		{
			nSecureRealm aRealm = (nSecureRealm) aRealms.next();
			Vector aDetails = aRealm.getConnections();
			for (int i = 0; i < aDetails.size(); i++)
			{
				fConnectionDetails aDetail = (fConnectionDetails) aDetails.elementAt(i);
				String aHost = aDetail.getHost();
				boolean aError = false;
				try
				{
					InetAddress aAddr = InetAddress.getByName(aHost);
					if (aAddr != null)
					{
						report("Resolved hostname " + aHost + " to " + aAddr.toString() + " for realm " + aRealm.getName());
						// The flag records a successful lookup, so the unresolved message below is
						// logged only when getByName throws UnknownHostException.
						aError = true;
					}
				}
				catch (UnknownHostException e1)
				{
				}
				if (!aError)
				{
					report("Unable to resolve hostname [" + aHost + "] for realm " + aRealm.getName() + ", may make communications with this realm difficult");
				}
			}
		}
		return true;
	}

	@Override
	public boolean rectify(tlr aLocalServer)
	{
		return true;
	}
}
