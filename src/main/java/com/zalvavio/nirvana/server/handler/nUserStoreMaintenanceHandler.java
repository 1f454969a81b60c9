/*
 * Runs store maintenance that users request, but only while the task manager's auto maintenance is
 * enabled; otherwise the request is only logged as an error. A request either archives the audit
 * file or maintains the named store, and no reply is sent. A named store is maintained only if its
 * type is 2, 3 or 8 and its free percentage is not zero. The hidden queues of its joined-queue
 * durables are then maintained too. A new MaintenanceListener for each run reports progress to the
 * warning log.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nChannelMaintenance;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nSharedDurableQueueImpl;

/**
 *
 * Handler for Server Events
 */
public class nUserStoreMaintenanceHandler extends nHandler
{
	/**
	 * Receives progress callbacks during performMaintenance and logs the position reached against
	 * the manager's total size.
	 */
	private static class MaintenanceListener implements fMaintenanceListener
	{

		public void status(fEventManager manager, long position)
		{
			com.zalvavio.nirvana.server.nConstants.logger.warn("Maintenance for "+manager.getName()+" processed : "+position+" out of "+manager.size());			
		}
		
	}
	/**
     * Register for channel maintenance events
     */
    public void registerForEvents(nEventDispatcher aDispatcher)
    {
        nConstants.logger.debug("Registering Channel Maintenance Handler");
        aDispatcher.addEventHandler(nEventFactory.MAINTAIN_CHANNEL, this, "Maintain Channel");
    }

    /**
     * {@inheritDoc}
     */
    public boolean handleEvent(nRequestHandler aHandler, nEvent anEvent, long aRequestId)
    {
    	fBaseConnection aConnection = aHandler.getConnection();

    	// When auto maintenance is off, nothing is maintained and nothing is archived.
    	if (fStoreTaskManager.isEnableAutoMaintenance())
    	{
    		userMaintainChan(aConnection, (nChannelMaintenance)anEvent);
    	}
    	else
    	{
    		nConstants.logger.error("Maintenance requested but fEventManagementThread AutoMaintenance currently disabled");
    	}
		// The handler returns false whether or not maintenance ran.
		return false;
    }
    
	 // User maintenance
    private static void userMaintainChan(fBaseConnection aConnection, nChannelMaintenance aInfo)
    {
    	String channelName = aInfo.getChannelName();
    	if (!cConstants.isCaseSensitive())
    	{
    		channelName = channelName.toLowerCase();
    	}
        // The store is looked up with the normalised name, but the log lines below print the name
        // as it was requested.
        cChannelList chan = aTlr.get_nChannel(channelName);
        // The audit flag wins: the audit file is archived and no store is maintained, even if a
        // store name was given.
        if (aInfo.maintainAudit())
        {
        	nConstants.logger.log("User "+aConnection.getSubject().toString()+" requested audit file archiving");
        	fAudit.archiveAudit();
        }
        else if (chan != null)
        {
        	 int type = chan.getAttributes().getType();
        	// A store of any type other than 2, 3 or 8 is logged and left alone, and its hidden
        	// queues are not visited.
        	if ( type != 2 && 
						type != 3 && 
						type != 8 )
        	{
				nConstants.logger.info("User "+aConnection.getSubject().toString()+" request maintenance on store "+aInfo.getChannelName() +" ignored since the store type does not support it");        	
				return;
        	}
        	// checkRestarted runs before the free percentage is read.
        	nChannelQueueTask.checkRestarted(chan);
        	// A store whose free percentage is zero is skipped. After maintenance runs, hasChanged
        	// is called on the store.
        	if (chan.getPercentageFree() != 0)
        	{
	        	nConstants.logger.log("User "+aConnection.getSubject().toString()+" requested maintenance on store "+aInfo.getChannelName());
        		chan.getStore().performMaintenance(new MaintenanceListener());
	        	chan.hasChanged();
	        	nConstants.logger.log("User "+aConnection.getSubject().toString()+" completed maintenance on store "+aInfo.getChannelName());
        	}
        	else
        	{
	        	nConstants.logger.info("User "+aConnection.getSubject().toString()+" request maintenance on store "+aInfo.getChannelName() +" ignored since the store has no free space");        		
        	}
        	// This loop runs even when the main store was skipped for having no free space. Only
        	// the type check returns early.
        	for(nDurableImpl durable : chan.getDurableManager().get())
        	{
        		if (durable.isJoinedQueue())
        		{
        			// The hidden queue is looked up by the shared queue id. A queue that is
        			// missing or has zero free percentage is skipped.
        			nSharedDurableQueueImpl queue = (nSharedDurableQueueImpl) durable;
        			cChannelList queueChan = aTlr.get_nChannel(queue.getSharedQueueID());
        			if (queueChan != null && queueChan.getPercentageFree()!=0)
        			{
    	        		nConstants.logger.log("User "+aConnection.getSubject().toString()+" requested maintenance on hidden queue "+queueChan.getName());
        				queueChan.getStore().performMaintenance(new MaintenanceListener());
        				queueChan.hasChanged();
        				nConstants.logger.log("User "+aConnection.getSubject().toString()+" completed maintenance on hidden queue  "+queueChan.getName());
        			}
        		}
        	}
        }
        else 
        {
			nConstants.logger.log("User "+aConnection.getSubject().toString()+" requested maintenance on unknown store "+aInfo.getChannelName());
        }
    }
    
    
}
