/*
 * Intercepts channel iteration requests on a cluster node. An open request with a named, non-empty
 * selector on a cluster-wide channel, when cConstants.isSharedDurableFilterBound is set, goes to
 * the cluster manager instead of the wrapped handler; every other request goes straight to the
 * wrapped handler.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.foundation.logger.fLogger;

public class nChannelIteratorHandler extends nBaseClusterHandler 
{
	
	@Override
	public void registerForEvents(nEventDispatcher dispatcher) 
	{
		nClusterLogger.println(fLogger.sSuccess, "Registering User event handler");		
	}

	nChannelIteratorHandler(nHandler handler)
	{
		this.myHandler = handler;
	}
	
	@Override
	public boolean handleEvent(nRequestHandler rh, nEvent ev, long rid) 
	{
		nCachedChannelAttributes req=(nCachedChannelAttributes)ev;
		
		// The channel may be unknown here; a null channel counts as not cluster wide.
		cChannelList ch=aTlr.get_nChannel(req.getChannelAttributesId());
		
		boolean isClusterChannel=false;
		
		if(ch!=null)
			isClusterChannel=ch.getAttributes().isClusterWide();
				
		if(isClusterChannel&&cConstants.isSharedDurableFilterBound&&ev instanceof nChannelIterate&&((nChannelIterate)ev).getCommand()==nChannelIterate.sOpen
				&&((nChannelIterate) ev).getNameId()>0&&((nChannelIterate) ev).getSelector()!=null&&((nChannelIterate) ev).getSelector().length()!=0){
			
			// Only a started, non-master node whose copy of the store has not finished recovering
			// waits; the master and a stopped cluster skip the wait.
			if(!ch.isRecovered()&&nClusterManager.isStarted()&&!nClusterManager.getInstance().isMaster())
			{
				nClusterLogger.println(fLogger.sInformative, "Delaying client connection to store "+ch.getName()+" since store is not fully recovered from the master");
				int tries=0;
				// Waits at most 300 × 100 ms = 30 s. It stops early once this node becomes a slave
				// or the store recovers. It also stops if the thread is interrupted.
				while(!nClusterManager.getInstance().isSlave()&&!ch.isRecovered()&&tries<300)
				{
					try {
						Thread.sleep(100);
						tries++;
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				// After the wait the request is released even if recovery is still incomplete;
				// only a log line marks it.
				if(!ch.isRecovered())
				{
					nClusterLogger.println(fLogger.sInformative, "Store "+ch.getName()+ " still not fully recovered from master, releasing client");
				}
			}
			
			// The cluster manager is passed the wrapped handler, and false is returned because
			// this call does not run it.
			nClusterManager.getInstance().userRequest(rh, ev, rid,this.myHandler);
			return false;
		} else
			return this.myHandler.handleEvent(rh, ev, rid);
		
	}

	
}
