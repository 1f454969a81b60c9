package com.zalvavio.nirvana.server.cluster.stateEngine.handler.completionTasks;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.tlr;

/**
 * Completion task that is responsible for subscribing a
 * user request to a store. It also has the responsibility of removing
 * a subscriber should the local subscribe fail after the cluster agreed.
 */
public class nNamedPriorityCompletionTask implements nRequestCompletionTask
{
	private static final String name = "nNamedPriorityCompletionTask";
	private final nRequestHandler req;
    private final nEvent event;
    private final long sessionId;
    private final nHandler handler;
    
    public nNamedPriorityCompletionTask(final nRequestHandler req, final nEvent event, final long sessionId, final nHandler handler)
    {
        this.req = req;
        this.event = event;
        this.sessionId = sessionId;
        this.handler = handler;
    }

    public boolean waitForResponse()
    {
        return true;
    }

    public boolean notifyInSync()
    {
        return true;
    }

    public void execute(nClusterEvent request, nClusterEvent reply)
    {
        /*
         * Following the cluster request the ACK is checked to see if the action succeeded.
         * If successful the subscribe is handled locally. If not successful nothing is done.
         */
        boolean ok = false;
        if (reply != null)
        {
            if (reply.getCommand() == nClusterEvent.sAck)
            {
                ok = true;
            }
        }

        if (ok)
        {
            // Has the pdm / nState been blocked because we lost the
            // connection to master?
            if (nClusterManager.getInstance().getEngine().isBlockUserRequests())
            {
                if (cConstants.sNamedPriorityDebug)
                {
                    nConstants.logger.log("NMDSUB> Ignoring user subscribe as we are offline");
                }
                // Returns without handling the subscribe and without rolling it back, even though
                // the cluster has already agreed to it.
                return;
            }

            if (cConstants.sNamedPriorityDebug)
                nConstants.logger.log("NMDSUB> handling UserSubscribe for : " + req.getConnection().getID());

            handler.handleEvent(req, event, sessionId);
            // Local failure is reported through wasProcessed on the event itself, so event must be
            // an nUserSubscribe here. Any other type fails this cast.
            if (!((nUserSubscribe) event).wasProcessed())
            {
                if (cConstants.sNamedPriorityDebug)
                    nConstants.logger.log("NMDSUB> UserSubscribe failed. Rolling back.");
                /*
                 * The cluster has agreed in principle but locally the add subscriber failed so we need to have the slaves
                 * roll back. A remove event is created and sent from a pool task.
                 */
                cChannelList list = tlr.getInstance().get_nChannel(((nUserSubscribe) event).getChannelAttributesId());
                nDurableImpl impl = list.getDurableManager().find(((nUserSubscribe) event).getNameId());
                nRemoveSub rs = new nRemoveSub(list.getAttributes().getUniqueId(), req.getConnection().getUniqueId());
                nClusterEvent cmd = new nClusterEvent(nClusterEvent.sData, rs);
                cmd.setRemoteId(req.getConnection().getID());
                cmd.setSubject(req.getConnection().getSubject());
                rs.setNameId(impl.getUniqueId());
                // The remove is sent from a read-pool task rather than inline, so this completion
                // callback returns before the rollback goes back through the cluster.
                fThreadPool.getReadPool().addTask(new RemoveSubTask(rs));
            }
        }
    }
    
    /**
     * Pool task that sends the nRemoveSub back through the cluster as a user request on the same
     * connection, so the other realms drop the subscriber again.
     */
    private class RemoveSubTask implements fTask
    {
        private final nRemoveSub rs;
        
        public RemoveSubTask(final nRemoveSub rs)
        {
            this.rs = rs;
        }
        
        public boolean reQueue()
        {
            // Runs once. A failed rollback is not queued again.
            return false;
        }
        public void execute()
        {
            try
            {
                // req must be a cUserRequestHandler for the session id cast to succeed. Handler
                // slot 17 of the dispatcher is passed as it stands.
                nClusterManager.getInstance().userRequest(req,rs,((cUserRequestHandler)req).getSessionId(),nEventDispatcher.getInstance().getHandlers()[17],true);
            }
            catch (Exception e)
            {
                // The failure is only logged; nothing else retries the remove.
                nConstants.logger.warn(e);
            }
        }
        
    }

}
