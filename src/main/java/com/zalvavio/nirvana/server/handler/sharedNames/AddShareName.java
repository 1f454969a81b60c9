/*
 * Creates a named object on a channel, or reattaches to an existing one that is unbound, and
 * replies by filling the incoming request with a one-entry list describing it. A new object's
 * starting EID is derived from the request, then the object is created through the channel's
 * nDurableNameManager and initialised; when init reports true the manager's state is saved. Queued
 * requests go through handleQueued, which runs init outside the channel list lock, while the other
 * path does create, init and save inside one lock. Failures come back as nExceptionEvent replies
 * rather than thrown exceptions.
 */
package com.zalvavio.nirvana.server.handler.sharedNames;

import com.zalvavio.foundation.filters.ParseException;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;

public class AddShareName implements IndexedDurableHandlers {

    public AddShareName() {
    }

    /**
     * On success it returns the same request object, now holding the list and name ID; on failure
     * it returns a new nExceptionEvent.
     */
    public nEvent handleEvent(fBaseConnection conn, nManageNamedSub origSub, cChannelList channelList) {
        nEvent sub = origSub;
        nDurableNameManager manager = channelList.getDurableManager();
        nDurableImpl obj = manager.find(origSub.getName());
        if (obj == null) {
            try {
                nDurableImpl nObj = null;
                if(origSub.isQueued()) {
                    nObj = handleQueued(conn, origSub, channelList, manager);
                }else {
                    synchronized (channelList) {
                        long eid = origSub.getEID();
                        // A value of -2 starts at the channel's last EID. Any other value is
                        // lowered by one and clamped to no less than firstEID - 1, except -1,
                        // which is kept as is before the clamp. For example, with firstEID 5 a
                        // request of 10 gives 9, a request of 3 gives 4, and -1 also gives 4.
                        if (eid == -2) {
                            eid = channelList.getLastEID();
                        } else {
                            // an eid of -1 just means start from the first event
                            if (eid != -1) {
                                eid--;
                            }
                            if (eid < channelList.getFirstEID()) {
                                eid = channelList.getFirstEID() - 1;
                            }
                        }
    
                        nObj = manager.create(origSub.getName(), origSub.isPersistant(), eid, origSub
                        .isClusterWide(), origSub.getNameId(), origSub.isPriorityEnabled(), origSub
                        .isShared(), origSub.isQueued(), origSub.isSerial(), origSub.getSelector());

                        // init is given the channel list, and the state is saved only when init
                        // returns true.
                        if (nObj.init(channelList)) {
                            manager.saveState();
                        }
                    }
                }
                // The reply describes the new object with a length of 0 and the selector taken
                // from the request.
                nBaseNamedObject no = new nBaseNamedObject(nObj.getName(), nObj.getLastAck(),
                nObj.getUniqueId(), 0,
                nObj.isPersistent(), nObj.isClusterWide(),
                nObj.isPriorityEnabled(), nObj.isShared(), nObj.isJoinedQueue(),
                nObj.getSharedQueueID(), origSub.getSelector(), nObj.isSerial());

                nBaseNamedObject[] list = new nBaseNamedObject[1];
                list[0] = no;
                ((nManageNamedSub) sub).setList(list);
                ((nManageNamedSub) sub).setNameId(nObj.getUniqueId());               
                // This path passes false, while the delete and clear handlers pass true.
                channelList.testForInterest(false);
                if(nConstants.logger.isInfoEnabled()) {
                    nConstants.logger.info("Named Object Handler: User " + conn.getSubject().getName() + " created named object " + nObj.getName() + " on channel " + channelList.getName());
                }
            } catch (ParseException p) {
                nConstants.logger.error("Error while creating Shared Name : "+ p.getMessage());
                nConstants.logger.error(p);
                // A selector parse failure maps to nSelectorParser with the parser's message. Any
                // other failure, below, maps to nNamedBound carrying the requested name.
                sub = new nExceptionEvent(nExceptionFactory.nSelectorParser, p
                .getMessage(), origSub.getRequestId());
            } catch (Exception e) {
                nConstants.logger.error("Error while creating Shared Name : "+ e.getMessage());
                nConstants.logger.error(e);
                sub = new nExceptionEvent(nExceptionFactory.nNamedBound, ((nManageNamedSub) sub)
                .getName(), origSub.getRequestId());
            }
        } else {
            // An existing object that is not bound is reused: nothing is created or saved, and the
            // reply reports the request's persistence flag rather than the object's.
            if (!obj.isBound()) {
                nBaseNamedObject no = new nBaseNamedObject(obj.getName(),
                obj.getLastAck(), obj.getUniqueId(),
                0,
                origSub.isPersistant(), obj.isClusterWide(), obj.isPriorityEnabled(),
                obj.isShared() , obj.isJoinedQueue(), obj.getSharedQueueID(), obj.getSelector(), obj.isSerial());

                nBaseNamedObject[] list = new nBaseNamedObject[1];
                list[0] = no;
                ((nManageNamedSub) sub).setList(list);
                ((nManageNamedSub) sub).setNameId(obj.getUniqueId());
                if(nConstants.logger.isInfoEnabled()) {
                    nConstants.logger.info("Named Object Handler: User " + conn.getSubject().getName() + " bound named object " + obj.getName() + " on channel " + channelList.getName());
                }
            } else {
                if(nConstants.logger.isWarningEnabled()) {
                    nConstants.logger.warn("Named Object Handler: User " + conn.getSubject().getName() + " failed to create named object " + obj.getName() + " on channel " + channelList.getName() + ", the named object already exists on this channel.");
                }
                // If the object is already bound, the reply is nNamedBound with an empty message.
                sub = new nExceptionEvent(nExceptionFactory.nNamedBound, "",
                origSub.getRequestId());
            }
        }
        return sub;
    }

    /**
     * Command code 0, the plain create, which also reattaches to an unbound object.
     */
    public int getCommand() {
        return 0;
    }
    
    public boolean isAdmin() {
        return true;
    }
    
    /**
     * Uses the same EID derivation as the non-queued path, but only create runs inside the channel
     * list lock. init runs with the lock released, and saveState takes the lock again. Any
     * exception from create or init propagates to the catch blocks in handleEvent.
     */
    private nDurableImpl handleQueued(fBaseConnection conn, nManageNamedSub origSub, cChannelList channelList, nDurableNameManager manager) throws Exception {
        nDurableImpl nObj = null;
        synchronized(channelList){
            long eid = origSub.getEID();
            if (eid == -2) {
                eid = channelList.getLastEID();
            } else {
                // an eid of -1 just means start from the first event
                if (eid != -1) {
                    eid--;
                }
                if (eid < channelList.getFirstEID()) {
                    eid = channelList.getFirstEID() - 1;
                }
            }
            nObj = manager.create(origSub.getName(), origSub.isPersistant(), eid, origSub
            .isClusterWide(), origSub.getNameId(), origSub.isPriorityEnabled(), origSub
            .isShared(), origSub.isQueued(), origSub.isSerial(), origSub.getSelector());
        }
            if (nObj.init(channelList)) {
        
                synchronized (channelList) {
                    manager.saveState();
                }
            }
        return nObj;
    }
}
