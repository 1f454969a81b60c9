/*
 * Restores joins when the server starts and closes them on shutdown. start() registers a join
 * connection monitor and initialises remote join event handling. It then replays each stored
 * remote join from its reloaded event id, and restarts each stored local join whose ends are both
 * present. stop() unregisters the monitor, closes every stored join and stops remote join event
 * handling.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.nAdmin.events.nJoinRestart;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinConnectionManager;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nRemoteJoinEventHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;

/**
 * Task for loading joins
 */
public class nJoinTask implements fApplicationControl 
{
	/**
	 * Created in start() and handed to delAcceptHandler in stop().
	 */
	private nJoinConnectionManager myConnectionManager;

	@SuppressWarnings("unchecked")
	public void start() 
	{
		fLogger.log.report(fLogger.sLog, "Startup: Registering join connection monitor");
		try
		{
			myConnectionManager = new nJoinConnectionManager();
			nConnectionManager.getInstance().addAcceptHandler(myConnectionManager);
		}catch(Exception e1)
		{
			fLogger.log.report(fLogger.sFatal, e1);
		}
		nRemoteJoinEventHandler.initialise();
		try
		{		
			fLogger.log.report(fLogger.sLog, "Startup: Processing remote joins");
			// A failure on one remote join is logged and the loop moves on to the next. An
			// exception outside the per-join block ends processing of all remaining remote and
			// local joins.
			ArrayList rjust = tlr.getInstance().getRJoins();
			for(int i =0 ;i<rjust.size();i++){
				cRemoteJoinInfo jinfo = (cRemoteJoinInfo)rjust.get(i);
				String rjstr = jinfo.getKey();
				fLogger.log.report(fLogger.sInformative, "Startup: JINFO String: "+rjstr);							        
				try{
					// The event id is reloaded before the key is read again, and the restart event
					// is built from that key and the update event id.
					jinfo.reloadEID();
					String jk = jinfo.getKey();
					new nJoinRestart(jk,jinfo.getUpdateEid());
				}catch(Exception e){
					fLogger.log.report(fLogger.sFailure, e);
				}
			}
			
			
			fLogger.log.report(fLogger.sInformative, "Startup: Processing joins");
			ArrayList jui = tlr.getInstance().getJoinElements();
			Vector deleteJoins = new Vector();
			for (int i=0;i<jui.size();i++)
			{	
				nJoinHandler j = (nJoinHandler)jui.get(i);
				
				if (j!=null)
				{
					// A join is restarted only when both source and destination are non-null, and
					// checkRestarted is still called for whichever end exists. If either end is
					// missing, the join is collected and later removed from the store by key,
					// after the scan.
					boolean created = true;
					nChannelAttributes h = j.getDestination();
					if (h!=null)
					{
						nHandler.checkRestarted(h.getUniqueId());
					}
					else
					{
						created = false;
					}
					h = j.getSource();
					if (h!=null)
					{
						nHandler.checkRestarted(h.getUniqueId());
					}
					else
					{
						created = false;
					}
					if (created)
					{
						createJoin(j);
						j.restart();
					}
					else
					{
						fLogger.log.report(fLogger.sLog,"Ignoring join restart for "+j.getKey());
						deleteJoins.add(j);
					}
				}
			}
			for (int i=0;i<deleteJoins.size();i++)
			{
				nJoinHandler joinHandler = (nJoinHandler)deleteJoins.elementAt(i);
				tlr.getInstance().removeJoin(joinHandler.getKey());
			}
		}
		catch (Exception e)
		{	
			fLogger.log.report(fLogger.sFatal, e);
		}
	}
	
	private void createJoin(nJoinHandler handler)
	{
		tlr r = tlr.getInstance();
		
		String sourceChan = handler.getSource().getName();
		
		// The name is lowercased when cConstants reports case-insensitivity. If no channel list is
		// found for the name, the join is not attached anywhere.
		if (!cConstants.isCaseSensitive())
			sourceChan = sourceChan.toLowerCase();
		
		cChannelList cnl = r.get_nChannel(sourceChan);
		if (cnl!=null)
			cnl.addJoin(handler);
	}

	public void stop() 
	{
		fLogger.log.report(fLogger.sLog, "Shutdown: Stopping Join management");
		nConnectionManager.getInstance().delAcceptHandler(myConnectionManager);

		ArrayList uijoins = tlr.getInstance().getJoinElements();
		for (int i=0;i<uijoins.size();i++)
		{
			nJoinHandler j = (nJoinHandler)uijoins.get(i);
			j.close();
		}

		nRemoteJoinEventHandler.stop();
		
	}
}
