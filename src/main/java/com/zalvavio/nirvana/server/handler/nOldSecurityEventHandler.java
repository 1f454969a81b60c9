/*
 * Receives administrative ACL-change events for one channel or queue, for every store matching a
 * name, and for the local realm, and applies them. handleEvent is the entry point: it gates each
 * event kind on a check against the local realm node and dispatches to an update method. That
 * method repeats a check on the target object (bit 8, or bits 1 and 2) before changing anything.
 * Whole-list requests are audited by diffing old against new in checkForAclChanges, while
 * single-entry requests add, replace or remove one entry. Realm changes also refill the admin
 * vector from fDefaultSecureObject and close connections whose subjects lose realm access; each
 * path replies once through sendReply.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles the ACL update events for channels, containers and the local realm.
 */
public class nOldSecurityEventHandler extends nHandler {
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.18 $";

    /**
     * Binds this handler to the three ACL event ids; the strings are descriptions handed to the
     * dispatcher. Ids not bound here that still arrive reach the default branch of handleEvent and
     * are logged at fatal level.
     */
    @Override
    public void registerForEvents(nEventDispatcher dispatcher) {
        fLogger.log.report(fLogger.sSuccess, "Registering Server event handler");

        dispatcher.addEventHandler(nEventFactory.SECURITY_CHANNEL_ACL, this, "Update Channel ACL");
        dispatcher.addEventHandler(nEventFactory.SECURITY_REALM_ACL, this, "Update Realm ACL");
        dispatcher.addEventHandler(nEventFactory.SECURITY_CONTAINER_ACL, this, "Update Container ACL");
    }

	/**
	 * Returns the save flag from the chosen update method; it is false when the subject is
	 * missing, the realm check fails or the id is unknown.
	 */
	@Override
	public boolean handleEvent(nRequestHandler rh, nEvent e, long lTid) {
        fBaseConnection h = rh.getConnection();
        boolean bSaveState = false;
        fSubject subj = h.getSubject();
        // A connection without a subject cannot be checked, so it is closed and nothing is applied
        // or replied.
        if(subj==null){
            h.close();
            return bSaveState;
        }
        nSecureRealm r = aTlr.getLocalRealmNode();
        // Non-synchronous events keep request id 0, so the denial replies below still carry an id.
        int iReqId = 0;
        if ( e instanceof nSynchronous)
            iReqId = ((nSynchronous) e).getRequestId();

        switch (e.getId())
        {
            case nEventFactory.SECURITY_CHANNEL_ACL:
            {
                // This realm-level gate comes first; updateChannelAcl then applies its own
                // per-store check, so both must pass.
                if (r.check(subj, nSecureRealm.REALM_ADMIN))
                    bSaveState = updateChannelAcl(h, (nSecurityEvent) e);
                else
                {
                    fLogger.log.report(fLogger.sSecurity,"nServerEventHandler: SECURITY: No privilege for "+"attempted operation:"+subj.toString()+" Operation :Update ACL");
                    nSecurity ns = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update ACL",iReqId);
                    // If the denial reply cannot be sent, the exception is dropped and the
                    // connection stays open.
                    try {
                        sendReply(h, ns);
                    } catch (Exception ie) {
	
                    }
                }
                break;
            }
            case nEventFactory.SECURITY_REALM_ACL:
            {
                // The realm ACL case is gated on bit 1L of the local realm node; the realm update
                // methods then require bit 8, or bits 1 and 2, on the realm found by key.
                if (r.check(subj, 1L))
                    bSaveState = updateRealmAcl(h, (nSecurityEvent) e);
                else
                {
                    fLogger.log.report(fLogger.sSecurity,"nServerEventHandler: SECURITY: No privilege for "+"attempted operation:"+subj.toString()+" Operation :Update ACL");
                    nSecurity ns = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update ACL",iReqId);
                    try {
                        sendReply(h, ns);
                    } catch (Exception ie) {
	
                    }
                }
                break;
            }
            case nEventFactory.SECURITY_CONTAINER_ACL:
            {
                if (r.check(subj, nSecureRealm.REALM_ADMIN))
                    bSaveState = updateContainerAcl(h, (nSecurityEvent) e);
                else
                {
                    fLogger.log.report(fLogger.sSecurity,"nServerEventHandler: SECURITY: No privilege for "+"attempted operation:"+subj.toString()+" Operation :Update ACL");
                    nSecurity ns = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update ACL",iReqId);
                    try {
                        sendReply(h, ns);
                    } catch (Exception ie) {
                    }
                }
                break;
            }
            default:
                fLogger.log.report(fLogger.sFatal,"nSecurityEventHandler invoked for event unable to be handled "+e.getId());
        }
        return bSaveState;
    }
	
	/**
	 * Changes one entry of a channel or queue ACL in place and returns whether the list changed.
	 * With add true, an absent entry is appended (create audit) and a present one is removed and
	 * re-added (modify audit with old and new privilege), so changed is true either way. With add
	 * false, only a present entry is removed (delete audit). An exception is logged and the
	 * changed value reached so far is returned.
	 */
	private boolean updateStoreAclEntry(cChannelList target, fAclEntry a, boolean add, fBaseConnection con) {
		boolean changed = false;
		try {
            // audit type 7 for channels, 6 for queues
            int auditType=fAudit.sChanACL;
            // Stores that are not channels are audited under sQueueACL.
            if (!target.isChannel()) auditType=fAudit.sQueueACL;

            // The ACL count is updated before the lock is taken and before the list is edited.
            target.updateAclCount();
			// Same monitor that updateChannelAcl and updateContainerAcl hold around
			// aTlr.updateChannelAcl, so edits to one store's list are serialized.
			synchronized(target){
				fAclList acl = target.getACL();
				if (add) {
					if (acl.find(a) == null) {
						changed=true;
						acl.add(a);
                        if (cConstants.sEnableACLAuditing)
                        	if(fAudit.log.willAudit(auditType)) 
                        		fAudit.log.audit(con.getSubject().getUser(),target.getName()+":"+a.getSubject().getName(),auditType,fAudit.sCreate,a.getPriv()); 
					} else {
						changed=true;
						// remove returns the stored entry, whose old privilege goes into the
						// modify record while a supplies the new one.
						fAclEntry entry = acl.remove(a);
						acl.add(a);
						if (cConstants.sEnableACLAuditing){
							if(fAudit.log.willAudit(auditType))
								fAudit.log.audit(con.getSubject().getUser(),target.getName()+":"+entry.getSubject().getName(),auditType,fAudit.sModify,entry.getPriv(),a.getPriv());															
						}
					}
				} else {
					if (acl.find(a) != null) {
						changed=true;
						fAclEntry entry = acl.remove(a);
                        if (cConstants.sEnableACLAuditing) {
                        	if(fAudit.log.willAudit(auditType))
                        		fAudit.log.audit(con.getSubject().getUser(),target.getName()+":"+entry.getSubject().getName(),auditType,fAudit.sDelete,entry.getPriv());
                        }
					}
				}
                // The list goes to aTlr.updateChannelAcl even when nothing changed, such as
                // removing an entry that is absent.
                aTlr.updateChannelAcl(target,acl);
			}
		} catch (Exception ie) {
			fLogger.log.report(fLogger.sFailure,ie);
		}
		return changed;
	}
	
	/**
	 * Audits the difference between the current currentAcl and the incoming newAcl. It does not
	 * modify either list. Nothing is audited when either list is empty, so replacing an empty ACL
	 * or clearing one to empty writes no records. It is static synchronized, so all audit diffs
	 * are serialized on the class lock.
	 */
	private synchronized static void checkForAclChanges(String subject,String qname, int type,fAclList currentAcl,fAclList newAcl){
		if(currentAcl.size() ==0 || newAcl.size() ==0) return;
		// Entries from the first iterator are audited as deletions, the second as creations and
		// the third as modifications.
		Iterator deleted = currentAcl.excludes(newAcl);
		Iterator added = newAcl.excludes(currentAcl);
		Iterator modified = newAcl.modified(currentAcl);
		int auditType = type;
		// A name containing "-p2p" is recorded under sServiceACL, yet the willAudit gates below
		// still test the passed type; for example type 6 with name "a-p2p" writes sServiceACL
		// records only when sQueueACL auditing is on.
		if (qname.contains("-p2p")) auditType = fAudit.sServiceACL;
		while(deleted.hasNext()){
			fAclEntry entry = (fAclEntry)deleted.next();
			if (cConstants.sEnableACLAuditing){
				// type is compared with the literals 7, 5, 6 and 8, each paired with the constant
				// whose willAudit it consults; any other type writes no records.
				if(((type==7)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
					(type==5&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
					(type==6&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
					(type==8&&(fAudit.log.willAudit(fAudit.sServiceACL))))
						fAudit.log.audit(subject,qname+":"+entry.getSubject().getName(),auditType,fAudit.sDelete,entry.getPriv());
			}
		}
		while(added.hasNext()){
			fAclEntry entry = (fAclEntry)added.next();
			if (cConstants.sEnableACLAuditing){
				if(((type==7)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
					(type==5&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
					(type==6&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
					(type==8&&(fAudit.log.willAudit(fAudit.sServiceACL))))
						fAudit.log.audit(subject,qname+":"+entry.getSubject().getName(),auditType,fAudit.sCreate,entry.getPriv());
			}
		}
		while(modified.hasNext()){
			fAclEntry entry = (fAclEntry)modified.next();
			// The earlier entry is looked up by subject so the record holds both the old and the
			// new privilege.
			fAclEntry oldEntry = currentAcl.get(entry.getSubject());
			if (cConstants.sEnableACLAuditing){
				if(((type==7)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
					(type==5&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
					(type==6&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
					(type==8&&(fAudit.log.willAudit(fAudit.sServiceACL))))
						fAudit.log.audit(subject,qname+":"+oldEntry.getSubject().getName(),auditType,fAudit.sModify,oldEntry.getPriv(),entry.getPriv());
			}
		}
	}

	/**
	 * Unlike the list overload, this one edits list in place as well as auditing it. Absent and
	 * adding: append, create record. Present and adding with a different privilege: replace,
	 * modify record holding only the new privilege; with an equal privilege nothing happens.
	 * Present and removing: remove, delete record. Absent and removing: nothing. Records use type
	 * directly with no "-p2p" remapping, and exceptions are logged under sSecurity with the user.
	 */
	private synchronized static void checkForAclChanges(String user,String qname,int type,fAclList list, fAclEntry entry,boolean remove){
		try{
		fAclEntry curEntry = list.get(entry.getSubject());
		if(curEntry == null){
			if(!remove){
				if(cConstants.sEnableACLAuditing){
					if(((type==7)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
						(type==5&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
						(type==6&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
						(type==8&&(fAudit.log.willAudit(fAudit.sServiceACL))))
							fAudit.log.audit(user,qname+":"+entry.getSubject().getName(),type,fAudit.sCreate,entry.getPriv());
				}
				list.add(entry);
			}
		}
		else if(!remove){
				if(curEntry.getPriv() != entry.getPriv()){
					list.remove(curEntry);
					list.add(entry);
					if (cConstants.sEnableACLAuditing){
						if(((type==7)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
							(type==5&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
							(type==6&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
							(type==8&&(fAudit.log.willAudit(fAudit.sServiceACL))))
								fAudit.log.audit(user,qname+":"+entry.getSubject().getName(),type,fAudit.sModify,entry.getPriv());						
					}
				}
		}else{
			list.remove(curEntry);
			if (cConstants.sEnableACLAuditing){
				if(((type==7)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
						(type==5&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
						(type==6&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
						(type==8&&(fAudit.log.willAudit(fAudit.sServiceACL))))
					 fAudit.log.audit(user,qname+":"+entry.getSubject().getName(),type,fAudit.sDelete,entry.getPriv());						
					
			}
		}
		}catch(Exception e){
			fLogger.log.report(fLogger.sSecurity,"SECURITY: checkForAclChanges caused unknown exception :" + user);
			fLogger.log.report(fLogger.sSecurity,e);
		}
		
	}
	
	/**
	 * Finds the store by channel id and requires, on that store, bit 8 or both bits 1 and 2. With
	 * no full list in the event, the work passes to updateChannelAclEntry; otherwise the diff is
	 * audited and the list replaced. The reply is e on success, nSecurity on denial, or an
	 * nChannelNotFound exception event when the id is unknown; if an exception is thrown first,
	 * ackEvent stays null and null is passed to sendReply.
	 */
	private boolean updateChannelAcl(fBaseConnection h, nSecurityEvent e) {
        fSubject subj = h.getSubject();
        nSynchronous ackEvent = null;
        boolean bSaveState = false;
		try {
            long lChannelId = e.getChannelId();
            cChannelList target = aTlr.get_nChannel(lChannelId);
			if (target != null) {
                // manage privilege, or both read and write
                boolean hasPerms = target.check(h.getSubject(),8L,true);
                if(!hasPerms) hasPerms = target.check(h.getSubject(),1L,true) && target.check(h.getSubject(),2L,true);
                if(!hasPerms){
                	fLogger.log.report(fLogger.sSecurity,"nSecurityEventHandler: SECURITY No privilege for "+"attempted operation:"+subj.toString()+" Operation : Update Channel ACL");
                    ackEvent = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update Channel ACL",e.getRequestId());
				}else{
					if (e.getAcl() == null) {
						// Returning here skips the saveState and reply below, because
						// updateChannelAclEntry performs both itself.
						return updateChannelAclEntry(h,target,e);
					}
					fAclList acl = e.getAcl();
					int auditType = fAudit.sChanACL;
					if (!target.isChannel()) auditType = fAudit.sQueueACL;
					
					// The diff runs before the replacement, so it reads the store's list as it
					// stands before aTlr.updateChannelAcl is called.
					checkForAclChanges(h.getSubject().getUser()+"@"+h.getSubject().getHost(),target.getName(),auditType,target.getACL(),acl);
					target.updateAclCount();
					synchronized(target){
						aTlr.updateChannelAcl(target,acl);
					}
					ackEvent = e;
					bSaveState = true;
                    target.validateConnections();
				}
			} else ackEvent = new nExceptionEvent(nExceptionFactory.nChannelNotFound,"Update Channel ACL",e.getRequestId());
		} catch (Exception e1) {
			fLogger.log.report(fLogger.sFailure,e1);
		}
        // saveState is called on every path that reaches here, including denial and not-found,
        // while the return value reports only a successful replacement.
        nHandler.saveState();
        try {
            sendReply(h, ackEvent);
        } catch (Exception ie) {
            // A reply that cannot be sent closes the connection.
            h.close();
        }
		return bSaveState;
	}
	
	/**
	 * Passes !removeAcl as the add flag to updateStoreAclEntry and ignores its result, then calls
	 * validateConnections, saves and replies with e. It returns false on every path, so
	 * handleEvent reports no save for single-entry channel updates; saveState is called directly
	 * here instead.
	 */
	private boolean updateChannelAclEntry(fBaseConnection h,cChannelList target, nSecurityEvent e) {
		boolean bSaveState = false;
        nSecurityEvent ackevent = null;
        try {
            updateStoreAclEntry(target,e.getAclEntry(),!e.removeAcl(),h);
            target.validateConnections();
            ackevent = e;
        } catch (Exception e1) {
            fLogger.log.report(fLogger.sFailure,e1);
        }
        nHandler.saveState();
        try {
            sendReply(h, ackevent);
        } catch (Exception ie) {
            h.close();
        }
        return bSaveState;
	}
	
	/**
	 * Applies one request to every store returned by aTlr.get_MatchingChannels for e.getName(),
	 * each under its own lock with its own permission check. The reply is whichever event was
	 * assigned last: with store A denied and store B allowed in that order the reply is e, and in
	 * the reverse order it is nSecurity. If nothing matches, the event stays null. Returns true
	 * once any store is updated.
	 */
	private boolean updateContainerAcl(fBaseConnection h, nSecurityEvent e) {
        fSubject subj = h.getSubject();
        nSynchronous event = null;
        boolean bSaveState = false;
		try {
	        ArrayList channels = aTlr.get_MatchingChannels(e.getName());
	        if(channels!=null && channels.size()>0){
		        for (int iidx=0;iidx<channels.size();++iidx){
		        	cChannelList temp = (cChannelList)channels.get(iidx);
		        	// A null slot records a not-found reply but does not stop the loop, so a later
		        	// store can still overwrite that reply.
		        	if(temp==null){
		        		event = new nExceptionEvent(nExceptionFactory.nChannelNotFound,"Update Channel ACL",e.getRequestId());
		        		continue;
		        	}
		        	synchronized(temp){
		        		boolean hasPerms = temp.check(h.getSubject(),8L,true);
		                if(!hasPerms) hasPerms = temp.check(h.getSubject(),1L,true) && temp.check(h.getSubject(),2L,true);
		                if(!hasPerms){
		                	fLogger.log.report(fLogger.sSecurity,"nSecurityEventHandler: SECURITY No privilege for "+"attempted operation:"+subj.toString()+" Operation : Update Channel ACL");
		                    event = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update Channel ACL",e.getRequestId());
		        		}else{
		        			fAclList acl = e.getAcl();
		        			int auditType = fAudit.sChanACL;
		        			if (!temp.isChannel()) auditType = fAudit.sQueueACL;
		        			
		        			// only containers of the kinds selected in the event are updated
		        			if((temp.isChannel() && e.isSetChannels() && !temp.getName().contains("p2p")) || (!temp.isChannel() && e.isSetQueues() && !temp.getName().contains("p2p")) ||  (!temp.isChannel() && e.isSetServices() && temp.getName().contains("p2p"))){
			        			if(!e.isAclEntry()){
			        				// On the full-list path the diff is audited only when auditing
			        				// is on and willAudit accepts auditType, which here is only
			        				// sChanACL or sQueueACL.
			        				if (cConstants.sEnableACLAuditing){
			        					if(((auditType==fAudit.sChanACL)&&(fAudit.log.willAudit(fAudit.sChanACL)))||
			        							(auditType==fAudit.sRealmACL&&(fAudit.log.willAudit(fAudit.sRealmACL)))||
			        							(auditType==fAudit.sQueueACL&&(fAudit.log.willAudit(fAudit.sQueueACL)))||
			        							(auditType==fAudit.sServiceACL&&(fAudit.log.willAudit(fAudit.sServiceACL))))
			        						checkForAclChanges(h.getSubject().getUser()+"@"+h.getSubject().getHost(),temp.getName(),auditType,temp.getACL(),acl);
			        				}			        				
			        				aTlr.updateChannelAcl(temp,acl);
			        			}else{
			        				// The entry overload edits temp.getACL() in place, so that
			        				// same list is handed back to aTlr.updateChannelAcl.
			        				checkForAclChanges(h.getSubject().getUser()+"@"+h.getSubject().getHost(),temp.getName(),auditType,temp.getACL(),e.getAclEntry(),e.removeAcl());
			        				aTlr.updateChannelAcl(temp,temp.getACL());
			        			}			        			
			        			// Here the count is updated after the list changes, still inside
			        			// the store's lock.
			        			temp.updateAclCount();
			        			bSaveState=true;
			        		}
		        			event = e;
		        		}        			
					}
		        }
	        }
		} catch (Exception e1) {
			fLogger.log.report(fLogger.sFailure,e1);
		}
        nHandler.saveState();
        try {
            sendReply(h, event);
        } catch (Exception ie) {
            h.close();
        }
		return bSaveState;
	}
	
	/**
	 * Replaces the local realm's ACL with e.getAcl(), or hands off to updateRealmAclEntry when the
	 * event carries no list. Under this handler's lock it checks privileges, audits the diff,
	 * refills the admin vector, adds the super user if needed, stores the list and collects
	 * connections whose subjects fail REALM_ALLOW_ACCESS. Those connections are closed through
	 * dispatchClose after the lock is released. Returns saveState, which is true once the admin
	 * vector is refilled; an unknown realm sends a null reply.
	 */
	private boolean updateRealmAcl(fBaseConnection h, nSecurityEvent e) {
        fSubject subj = h.getSubject();
        nSynchronous ackEvent = null;
        boolean saveState = false;
        boolean bSaveState = false;
		try {
			if (e.getAcl() == null) return updateRealmAclEntry(h,e);
			fAclList acl = e.getAcl();
            String key = aTlr.getLocalRealm();
            // The event is renamed to the local realm key before it is sent back as the reply.
            e.setName(key);
            nSecureRealm r = aTlr.get_nRealm(key);
            if (r != null) {
                Vector closeList = new Vector();
                // Serializes realm updates made through this handler instance, covering both the
                // check and the connection scan.
                synchronized (this) {
                    // manage privilege, or both read and write
                    boolean hasPerms = r.check(h.getSubject(), 8L);
                    if(!hasPerms){
                        hasPerms = r.check(h.getSubject(), 1L) && r.check(h.getSubject(), 2L);
                    }
                    
                    if(!hasPerms){
                        fLogger.log.report(fLogger.sSecurity,"nSecurityEventHandler: SECURITY No privilege for "+"attempted operation:"+subj.toString()+" Operation : Update Realm ACL");
                        ackEvent = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update Realm ACL",e.getRequestId());
                    }else{
                        bSaveState = true;
                        if (cConstants.sEnableACLAuditing){
                            // The current list is fetched again by key, before
                            // updateLocalRealmAcl, so the diff compares old with new.
                            checkForAclChanges(h.getSubject().getUser()+"@"+h.getSubject().getHost(),key,fAudit.sRealmACL,aTlr.get_nRealm(key).getACL(),acl);
                        }
                        
                        // The vector from getAdmins is cleared and refilled in place with every
                        // subject that holds bit 8 in the new list.
                        Vector adminList = fDefaultSecureObject.getAdmins();
                        adminList.removeAllElements();
                        saveState = true;
                        fSubject superUser = fDefaultSecureObject.getSuperUser();
                        boolean seenSuperUser = false;
                        synchronized(acl){
	                        // Each entry passes through updateACLEntry, which may swap a group
	                        // subject for the registered group before the bit test.
	                        Iterator existingEntries = acl.getIterator();
	                        while(existingEntries.hasNext()){
	                        	fAclEntry e2 = (fAclEntry)existingEntries.next();
	                        	e2 = updateACLEntry(acl, e2);
	                            // Bit test example: privilege 9 (8|1) gives 9 & 8 = 8, so the
	                            // subject is an admin; privilege 3 gives 0, so it is not.
	                            if ((e2.getPriv() & 8L) != 0) {
	                            	// The super user is matched by comparing toString values.
	                            	if(e2.getSubject().toString().equals(superUser.toString()) ) seenSuperUser = true;
	                            	adminList.add(e2.getSubject());
	                            }
	                        }
	                        // the super user always keeps the manage privilege
	                        if(!seenSuperUser) {
	                        	// The super user is added with privilege 8 only, both to the admin
	                        	// vector and to the incoming list before it is stored.
	                        	adminList.add(superUser);
	                        	acl.add(new fAclEntry(superUser,8L));
	                        }
                        }
                        aTlr.updateLocalRealmAcl(key,acl);
                        nSecureRealm newRealm = aTlr.getLocalRealmNode();
                        // Every active connection is checked against the realm node read back
                        // after the update.
                        Iterator connections = cUserRequestHandler.getActiveConnections();
                        while (connections.hasNext()) {
                            cUserRequestManager mgr = (cUserRequestManager)connections.next();
                            fSubject sub = null;
                            try {
                                // If a subject cannot be read it stays null; the error is logged
                                // and that connection is not closed.
                                sub = mgr.getHandler().getConnection().getSubject();
                            } catch (Exception fe) {
                                if(fLogger.canLog(fLogger.sFailure)) fLogger.println(fe);
                            }
                            // connections that lost realm access are closed
                            if (sub != null) {
                                // Failing connections are only collected here and closed after the
                                // lock is released.
                                if (!newRealm.check(sub, nSecureRealm.REALM_ALLOW_ACCESS)) {
                                    fLogger.log.report(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:"+sub.toString()+" Operation : Access Realm");
                   fAudit.log.audit(sub.toString(),"Realm : "+newRealm.getName(),fAudit.sRealmFailure,fAudit.sAccess,0L);
                                    closeList.add(mgr.getHandler());
                                }
                            }
                        }
                    }
                }
                
				for(int p=0;p<closeList.size();++p) {
					cUserRequestHandler.dispatchClose((cUserRequestHandler)closeList.elementAt(p));
				}
				
				// A null ackEvent here means the privilege check passed, so the request itself is
				// the reply.
				if (ackEvent == null) ackEvent = e;
				// State is saved only when the caller passed the privilege check.
				if(bSaveState) nHandler.saveState();
			}
		} catch (Exception e1) {
			fLogger.log.report(fLogger.sFailure,e1);
		}
        try {
            sendReply(h, ackEvent);
        } catch (Exception ie) {
            h.close();
        }
		return saveState;
	}

	/**
	 * Replaces an entry in acl when updateGroupReference returns a different object, compared by
	 * identity; otherwise the list is untouched. Returns the entry to use from then on.
	 */
	private fAclEntry updateACLEntry(fAclList acl, fAclEntry e) {
		fAclEntry originalEntry = e;
		e = updateGroupReference(e);
		if(originalEntry!=e){
			acl.remove(originalEntry);
			acl.add(e);
		}
		return e;
	}

    /**
     * Adds, replaces or removes one entry in the realm's own ACL object, then stores it through
     * updateLocalRealmAcl. Add and remove follow the same cases as updateStoreAclEntry, but
     * records depend only on sEnableACLAuditing and not on willAudit. The admin vector is not
     * refilled here, and connections losing access are closed through closeUserHandler. Returns
     * whether the list changed.
     */
    private boolean updateRealmAclEntry(fBaseConnection h,nSecurityEvent e) {
        fSubject subj = h.getSubject();
        nSynchronous ackEvent = null;
        boolean bSaveState = false;
        try {
            boolean changed = false;
            fAclEntry a = e.getAclEntry();
            String key = aTlr.getLocalRealm();
            e.setName(key);
            nSecureRealm r = aTlr.get_nRealm(key);
            fAclList acl = aTlr.get_nRealm(key).getACL();
            if (r != null) {
                Vector closeList = new Vector();
                synchronized (this) {
                    // manage privilege, or both read and write
                    boolean hasPerms = r.check(h.getSubject(), 8L);
                    if(!hasPerms){
                        hasPerms=r.check(h.getSubject(), 1L) && r.check(h.getSubject(), 2L);
                    }
                    if(!hasPerms){
                        fLogger.log.report(fLogger.sSecurity,"nSecurityEventHandler: SECURITY No privilege for "+"attempted operation:"+subj.toString()+" Operation : Update Realm ACL");
                        ackEvent = new nSecurity("SECURITY: No privilege for attempted operation:"+subj.toString()+" Operation : Update Realm ACL",e.getRequestId());
                    }else{
                        changed=false;
                        // The realm's list is locked while the entry is changed and stored, so two
                        // edits to it cannot interleave.
                        synchronized(acl){
                            if (!e.removeAcl()) {
                                if (aTlr.get_nRealm(key).getACL().find(a) == null) {
                                	acl.add(a);
                                    if (cConstants.sEnableACLAuditing){
                                    	fAudit.log.audit(h.getSubject().getUser(),key+":"+a.getSubject().getName(),fAudit.sRealmACL,fAudit.sCreate,a.getPriv());
                                    }
                                    changed=true;
                                } else {
                                    fAclEntry entry = aTlr.get_nRealm(key).getACL().find(a);
                                    acl.remove(entry);
                                    acl.add(a);
                                    if (cConstants.sEnableACLAuditing)
                                    	fAudit.log.audit(h.getSubject().getUser(),key+":"+entry.getSubject().getName(),fAudit.sRealmACL,fAudit.sModify,entry.getPriv(),a.getPriv());
                                    changed=true;
                                }
                            } else {
                                // Removing a subject that is not present leaves changed false, so
                                // no save follows.
                                if (aTlr.get_nRealm(key).getACL().find(a) != null) {
                                    fAclEntry entry = aTlr.get_nRealm(key).getACL().find(a);
                                    acl.remove(entry);
                                    if (cConstants.sEnableACLAuditing)
                                    	fAudit.log.audit(h.getSubject().getUser(),key+":"+entry.getSubject().getName(),fAudit.sRealmACL,fAudit.sDelete,entry.getPriv());
                                    changed=true;
                                }
                            }
                            // The list is stored even when nothing changed.
                            aTlr.updateLocalRealmAcl(key,acl);
                        }
                        // Connections are checked against the realm node as it is after the store.
                        nSecureRealm newRealm = aTlr.getLocalRealmNode();
                        Iterator connections = cUserRequestHandler.getActiveConnections();
                        while (connections.hasNext()) {
                            cUserRequestManager mgr = (cUserRequestManager)connections.next();
                            fSubject sub = null;
                            try {
                                sub = mgr.getHandler().getConnection().getSubject();
                            } catch (Exception fe) {
                                if(fLogger.canLog(fLogger.sFailure)) fLogger.println(fe);
                            }
                            // connections that lost realm access are closed
                            if (sub != null) {
                                if (!newRealm.check(sub, nSecureRealm.REALM_ALLOW_ACCESS)) {
                                    fLogger.log.report(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:"+sub.toString()+" Operation : Access Realm");
                   fAudit.log.audit(sub.toString(),"Realm : "+newRealm.getName(),fAudit.sRealmFailure,fAudit.sAccess,0L);
                                    closeList.add(mgr.getHandler());
                                }
                            }
                        }
                    }
                }
                
                // Failing connections are closed after the handler lock is released.
                for (int j = 0; j < closeList.size(); j++) {
                    cUserRequestHandler.closeUserHandler((cUserRequestHandler)closeList.elementAt(j));
                }
                if (ackEvent == null) ackEvent = e;
                // Save state mirrors changed; for example removing an absent entry skips saveState
                // and returns false.
                bSaveState = changed;
                if(bSaveState) nHandler.saveState();
            }
        } catch (Exception e1) {
            fLogger.log.report(fLogger.sFailure,e1);
        }
        try {
            sendReply(h, ackEvent);
        } catch (Exception ie) {
            h.close();
        }
        return bSaveState;
    }

    
    /**
     * Resolves a group subject to the registered group object by name and rewraps it with the same
     * privilege; a non-group subject is returned as is.
     */
    private fAclEntry updateGroupReference(fAclEntry a) {
    	try{
	    	if(!a.getSubject().isGroup()) return a;
	    	fAclGroup g = aTlr.getSecurityGroupManager().getGroup(a.getSubject().getName());
	    	// An unregistered group throws, is caught below and logged as a warning, and the
	    	// original entry is returned, so updateACLEntry leaves the list unchanged.
	    	if(g==null){
	    		throw new IllegalArgumentException("Group is not registered: "+a.getSubject().getName());
	    	}else{
	    		a = new fAclEntry(g,a.getPriv());
	    	}
    	}catch(Exception e){
    		fLogger.log.report(fLogger.sWarning,"Error when updating group reference "+e.getMessage());
    	}
    	return a;
    }
}
