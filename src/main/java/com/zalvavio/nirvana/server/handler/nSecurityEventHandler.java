/*
 * Serves server-side security events: realm and store ACL edits, security group management,
 * interface ACL updates and remote security notices. registerForEvents binds the four event ids to
 * this handler, and handleEvent then picks the path for each event. Each path checks the
 * connection's subject against the realm or the target stores before changing anything. It answers
 * either by echoing the request or with an nSecurity message carrying the request id. ACL entries
 * that name groups are swapped for the registered group objects before they are applied, and
 * changes go to the audit log; realm edits also rebuild the shared admin list and close
 * connections that lost realm access.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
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
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class nSecurityEventHandler extends nHandler
{
	/**
	 * Binds each security event id to this handler under a display label; events reach handleEvent
	 * only for ids bound here.
	 */
	public void registerForEvents(nEventDispatcher dispatcher)
	{
		fLogger.log.report(fLogger.sSuccess, "Registering Server event handler");
		dispatcher.addEventHandler(nEventFactory.SECURITY_INTERFACE_ACL, this, "Update Interface ACL");
		dispatcher.addEventHandler(nEventFactory.SECURITY_EXCEPTION, this, "Security Exception");
		dispatcher.addEventHandler(nEventFactory.SECURITY_REQUEST, this, "Security Request");
		dispatcher.addEventHandler(nEventFactory.SECURITY_GROUP, this, "Security Group");
	}
	/**
	 * Returns true only when the chosen path applied its change. A connection without a subject is
	 * closed and nothing else happens. The request id is read only from synchronous events and
	 * stays 0 otherwise; here it is used only for the denial reply on the interface path.
	 */
	public boolean handleEvent(nRequestHandler rh, nEvent evt, long fromId)
	{
		boolean ok = false;
		fBaseConnection conn = rh.getConnection();
		fSubject subject = conn.getSubject();
		if (subject == null)
		{
			conn.close();
			return ok;
		}
		nSecureRealm realm = aTlr.getLocalRealmNode();
		int reqid = 0;
		if (evt instanceof nSynchronous)
		{
			reqid = ((nSynchronous)evt).getRequestId();
		}
		switch(evt.getId())
		{
		case nEventFactory.SECURITY_EXCEPTION:
			// this is probably an ack / nak please report
			nSecurity sec = (nSecurity)evt;
			fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: REMOTE SECURITY EVENT: "+sec.getMessage() + " / Connection: "+conn.getID());
			break;
		case nEventFactory.SECURITY_REQUEST:
			nACLEntryRequests req = (nACLEntryRequests) evt;
			// setRealm selects the realm ACL path; otherwise the entries go to the stores named in
			// the request. Both helpers write their own denial replies, so the request is echoed
			// back only on success, and a failed send is ignored.
			if (req.setRealm())
			{
				ok = handleRealmSecurityRequest(req, conn);
			} else
			{
				ok = handleStoreSecurityRequest(req, conn);
			}

			if (ok)
			{
				try
				{
					sendReply(conn,evt);
				} catch (Exception e)
				{
				}
			}
			break;
		case nEventFactory.SECURITY_INTERFACE_ACL:
			// The admin check is made here and again inside updateInterfaceAcl; a denied subject
			// gets one nSecurity reply and ok stays false.
			if (realm.check(subject,nSecureRealm.REALM_ADMIN))
			{
				ok = updateInterfaceAcl(conn, (nSecurityEvent) evt);
			}
			else
			{
				fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:"+subject.toString()+" Operation :Update Interface Via List");
				nSecurity reply = new nSecurity("SECURITY: No privilege for attempted operation:"+subject.toString()+" Operation : Update Interface Via List",reqid);
				try
				{
					sendReply(conn,reply);
				} catch (Exception e)
				{
				}				
			}
		    break;
		case nEventFactory.SECURITY_GROUP:
		    // The group path sends its own reply in every case, so nothing more is sent here.
		    ok = secuirtyGroup(conn, (nGroupEvent) evt);
		    break;
		default:
			fLogger.log.report(fLogger.sFatal, "nSecurityEventHandler invoked for event unable to be handled " + evt.getId());
			break;
		}
		return ok;
	}
	
    /**
     * GET_GROUPS is answered for any subject by filling the event with the current groups; every
     * other type needs realm privilege bit 8, checked with the third argument true. One reply is
     * sent at the end: the event itself, or an nSecurity message when the Everyone group is
     * touched, the subject is denied or a manager call throws. Returns true only when a group or
     * membership change went through.
     */
    private boolean secuirtyGroup(fBaseConnection conn, nGroupEvent evt)
    {
        boolean ok = false;
        nEvent replyEvent = evt;
        if (evt.getType() == nGroupEvent.GET_GROUPS)
        {
            evt.setGroups(aTlr.getSecurityGroupManager().getGroups());
        }
        else
        {
            if (aTlr.getLocalRealmNode().check(conn.getSubject(), 8L, true))
            {         
                try
                {
                    switch (evt.getType())
                    {
                        case nGroupEvent.ADD_GROUP:
                            // Any group named Everyone, in either the name array or the group
                            // list, rejects the whole event and not just that entry; adding groups
                            // "ops" and "everyone" together changes nothing.
                            if (checkForEveryoneGroup(evt))
                            {
                                replyEvent = reportEveryoneGroupError(evt);     
                            }
                            else
                            {
                                aTlr.getSecurityGroupManager().addGroups(evt.getGroups());
                                ok = true;
                                fAudit.log.audit(conn.getSubject().getUser(), Arrays.toString(evt.getGroups().toArray()) + ":", fAudit.sGroup, fAudit.sCreate);
                            }
                            break;
                        case nGroupEvent.REMOVE_GROUP:
                            //make sure that the "Everyone" group is not deleted
                            if (checkForEveryoneGroup(evt))
                            {
                                replyEvent = reportEveryoneGroupError(evt);     
                            }
                            else
                            {
                                aTlr.getSecurityGroupManager().deleteGroups(evt.getGroupNames());
                                fAudit.log.audit(conn.getSubject().getUser(), Arrays.toString(evt.getGroupNames()) + ":", fAudit.sGroup, fAudit.sDelete);
                                ok = true;
                            }
                            break;
                        case nGroupEvent.ADD_GROUP_MEMBER:
                            if (checkForEveryoneGroup(evt))
                            {
                                replyEvent = reportEveryoneGroupError(evt);     
                            }
                            else
                            {
                                // The member add has its own catch, so its failure message lacks
                                // the class prefix that the outer catch adds; either way ok stays
                                // false.
                                try
                                {
                                    aTlr.getSecurityGroupManager().addGroupMembers(evt.getGroupNames(),evt.getMembers());
                                    fAudit.log.audit("GROUP: " + conn.getSubject().getUser(), Arrays.toString(evt.getGroupNames()) + " - MEMBER: " + Arrays.toString(evt.getMembers().toArray()),
                                                     fAudit.sGroupMembers, fAudit.sCreate);
                                    ok = true;
                                }
                                catch (Exception e)
                                {
                                    fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: " + e.getMessage());
                                    replyEvent = new nSecurity("SECURITY: " + e.getMessage(), evt.getRequestId());
                                }                            
                            }
                            break;
                        case nGroupEvent.REMOVE_GROUP_MEMBER:
                            if (checkForEveryoneGroup(evt))
                            {
                                replyEvent = reportEveryoneGroupError(evt);     
                            }
                            else
                            {
                                aTlr.getSecurityGroupManager().deleteGroupMembers(evt.getGroupNames(),evt.getMemberNames());
                                fAudit.log.audit("GROUP: " + conn.getSubject().getUser(), Arrays.toString(evt.getGroupNames()) + " - MEMBER: " + Arrays.toString(evt.getMemberNames()),
                                                 fAudit.sGroupMembers, fAudit.sDelete);
                                ok = true;
                            }
                            break;
                        case nGroupEvent.GROUPS_STATUS:
                            aTlr.getSecurityGroupManager().getGroups();
                            break;
                    }
                }
                catch (Exception e)
                {
                    fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: " + e.getMessage());
                    replyEvent = new nSecurity("nServerEventHandler: SECURITY: " + e.getMessage(), evt.getRequestId());
                    ok = false;
                }
            }
            else
            {
                fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: No privilege for attempted operation:"+conn.getSubject().toString()+" Operation :Update Groups");
                replyEvent = new nSecurity("SECURITY: No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Groups", evt.getRequestId());
            }
        }
        
        // Reached on every path, GET_GROUPS included, so the client always gets an answer; a send
        // failure only prints the stack trace and leaves the result unchanged.
        try
        {
            sendReply(conn,replyEvent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Takes nSynchronous so any request carrying an id can be rejected; the reply reuses that id
     * so the client can match it to its request.
     */
    private nEvent reportEveryoneGroupError(nSynchronous evt)
    {
        fLogger.log.report(fLogger.sSecurity, "nServerEventHandler: SECURITY: Cannot alter Everyone group");
        return new nSecurity("Cannot alter the \"Everyone\" group.", evt.getRequestId());
    }

    /**
     * Matches case-insensitively, so "EVERYONE" is caught too. Both sources are checked because
     * adds carry group objects while removals and member changes carry names; a null source is
     * skipped, and an event with neither yields false.
     */
    private boolean checkForEveryoneGroup(nGroupEvent evt)
    {
        if (evt.getGroupNames() != null)
        {
            String[] groupNames = evt.getGroupNames();
            for (String name:groupNames)
            {
                if (name.equalsIgnoreCase("Everyone"))
                {
                    return true;
                }
            }
        }
        if (evt.getGroups() != null)
        {
            for (fSubject group:evt.getGroups())
            {
                if (group.getName().equalsIgnoreCase("Everyone"))
                {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Applies the request's entries to the local realm ACL, then drops connections whose subjects
	 * no longer pass the realm access check. A missing realm counts as denial. On denial or an
	 * unregistered group the reply is written here and false is returned, so handleEvent sends
	 * nothing more. Command 2 removes each entry; any other command adds or replaces it.
	 */
	private boolean handleRealmSecurityRequest(nACLEntryRequests req, fBaseConnection conn)
	{
		String nodeName = aTlr.getLocalRealm();
		nSecureRealm nr = aTlr.get_nRealm(nodeName);
		boolean ok = false;
		if (nr != null)
		{
			// admin, or both read and write
			ok = nr.check(conn.getSubject(), 8L);
			if (!ok)
			{
				ok = nr.check(conn.getSubject(), 1L) && nr.check(conn.getSubject(), 2L);
			}
		}
		if (!ok)
		{
			fLogger.log.report(fLogger.sSecurity, "nSecurityEventHandler: SECURITY No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Realm ACL");
			nSecurity reply = new nSecurity("SECURITY: No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Realm ACL",req.getRequestId());
			try
			{
				conn.write(reply);
			} catch (Exception e)
			{
			}
			return false;
		}
		
		// Holding the handler's lock keeps two realm requests from interleaving their per-entry
		// edits and admin rebuilds.
		synchronized(this)
		{
			fAclEntry[] entries = req.getEntries();
			try
			{
			    // Fails on the first group not registered with the group manager, so no entry is
			    // applied if any group in the request is unknown.
			    entries = updateGroupReferences(entries);
			}
			catch (Exception e)
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: " + e.getMessage());
                nSecurity reply = new nSecurity("SECURITY: " + e.getMessage(), req.getRequestId());
                try
                {
                    conn.write(reply);
                }
                catch (Exception e1)
                {
                }
                return false;
            }
			
			for(fAclEntry current:entries)
			{
				updateRealmAclEntry(current, req.getCommand() != 2, conn, nr);
			}
		}
		// Each active connection's subject is checked against the updated realm; a subject lookup
		// that throws is logged and that connection stays open. Denied handlers are collected
		// first and closed in a second loop after the scan is complete.
		Iterator itConns = cUserRequestHandler.getActiveConnections();
		Vector vc = new Vector();
		while (itConns.hasNext())
		{
			cUserRequestManager m = (cUserRequestManager) itConns.next();
			fSubject sub = null;
			try
			{
				sub = m.getHandler().getConnection().getSubject();
			} catch (Exception e)
			{
				if (fLogger.canLog(fLogger.sFailure)) fLogger.println(e);
			}
			if (sub != null && nr.check(sub, nSecureRealm.REALM_ALLOW_ACCESS) == false)
			{
			    fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:"+sub.toString()+" Operation : Access Realm");
			    fAudit.log.audit(sub.toString(),"Realm : "+nr.getName(),fAudit.sRealmFailure,fAudit.sAccess,0L);
				vc.add(m.getHandler());
			}	
		}
		for (int i = 0; i < vc.size(); i++)
		{
			cUserRequestHandler currentHandler = (cUserRequestHandler) vc.elementAt(i);
			cUserRequestHandler.dispatchClose(currentHandler);
		}
		return true;
	}
	

	/**
	 * Returns a new array in the same order, with each group subject replaced by the group
	 * manager's registered fAclGroup and the entry's privilege kept; user entries pass through as
	 * they are. An unknown group throws IllegalArgumentException, which both callers turn into an
	 * nSecurity reply.
	 */
	private static fAclEntry[] updateGroupReferences(fAclEntry[] entries)
	{
	    ArrayList<fAclEntry> list = new ArrayList<fAclEntry>();
        for (fAclEntry entry:entries)
        {
            if (entry.getSubject().isGroup())
            {
                fAclGroup group = aTlr.getSecurityGroupManager().getGroup(entry.getSubject().getName());
                if (group == null)
                {
                    throw new IllegalArgumentException("Group is not registered: " + entry.getSubject().getName());
                }
                else
                {
                    list.add(new fAclEntry(group, entry.getPriv()));
                }
            }
            else
            {
                list.add(entry);
            }
        }       
        return list.toArray(new fAclEntry[list.size()]);
	}
    
    /**
     * List form of the same swap, public and static for callers outside this class. Unlike the
     * array form it never throws: on an unknown group or any other failure it logs a warning and
     * returns the input list unchanged, so a partly built list is never returned.
     */
    public static fAclList updateGroupReferences(fAclList list)
    {
        try
        {
        Iterator iterator = list.getIterator();
        fAclList permissions = new fAclList();
        while (iterator.hasNext())
        {
            fAclEntry entry = (fAclEntry) iterator.next();
            if (entry.getSubject().isGroup())
            {
                fAclGroup group = aTlr.getSecurityGroupManager().getGroup(entry.getSubject().getName());
                if (group != null)
                {
                    permissions.add(new fAclEntry(group, entry.getPriv()));
                }
                else
                {
                    throw new IllegalArgumentException("Group is not registered: " + entry.getSubject().getName());
                }
            }
            else
            {
                permissions.add(entry);
            }
        }
        return permissions;
        }
        catch(Exception e)
        {
            fLogger.log.report(fLogger.sWarning,"Exception " + e.getMessage() + " while updating group references");
        }
        return list;
    }


	/**
	 * Collects the target stores from the request's node names, checks the subject on each, then
	 * applies the entries to every collected store. The subject needs bit 8, or both bits 1 and 2,
	 * on each store, tested with the third argument true. A denial on any store rejects the whole
	 * request after the scan, with the last denial message, and no store is changed.
	 */
	private boolean handleStoreSecurityRequest(nACLEntryRequests req, fBaseConnection conn)
	{
		nSecurity reply = null;
		String nodes[] = req.getNodes();
		// Used as a set keyed by store manager, so a store reached through two node names is
		// updated only once.
		Hashtable<nChannelList,nChannelList> hash = new Hashtable<nChannelList,nChannelList>();
		for (String nodeName : nodes)
		{
			// A name ending in "/" matches every store under it, and hidden stores are skipped;
			// any other name is looked up exactly, then without a leading slash, then as a match
			// pattern with a leading slash.
			if (nodeName.endsWith("/"))
			{
				ArrayList<nChannelList> channels = aTlr.get_MatchingChannels(nodeName);
				Iterator<nChannelList> it = channels.iterator();				
				while (it.hasNext())
				{
					nChannelList m = it.next();
					if (m.isHidden() == false)
					{					
					    cChannelList mgr = (cChannelList) m;
						boolean ok = mgr.check(conn.getSubject(), 8L,true);
						if (!ok)
						{
							ok = mgr.check(conn.getSubject(), 1L,true) && mgr.check(conn.getSubject(), 2L,true);
						}
						if (!ok)
						{
							fLogger.log.report(fLogger.sSecurity, "nSecurityEventHandler: SECURITY No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Channel ACL");
							reply = new nSecurity("SECURITY: No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Channel ACL",req.getRequestId());
							continue;
						} else
						{
							if (hash.get(mgr) == null)
							{
							    // Keeps a store only if the request selects its kind: a channel
							    // without "p2p" in its name needs setChannels, a non-channel
							    // without "p2p" needs setQueues, a channel with "p2p" needs
							    // setP2P. A non-channel whose name contains "p2p" never qualifies.
							    // With only setQueues set, channel "/a/b" is skipped and queue
							    // "/a/q" kept.
							    if (mgr.isChannel() && req.setChannels() && !mgr.getName().contains("p2p") || !mgr.isChannel() && req.setQueues() && !mgr.getName().contains("p2p") || mgr.isChannel() && req.setP2P() && mgr.getName().contains("p2p"))
								{
									hash.put(mgr, mgr);
								}
							}
						}
					}
				}
			} else
			{
				cChannelList mgr = aTlr.get_nChannel(nodeName);
				// Retries without the leading slash, so "/sales" also finds a store registered as
				// "sales".
				if (mgr == null && nodeName.startsWith("/"))
				{
					mgr = aTlr.get_nChannel(nodeName.substring(1));
				}
				if (mgr != null)
				{
					boolean ok = mgr.check(conn.getSubject(), 8L,true);
					if (!ok)
					{
						ok = mgr.check(conn.getSubject(), 1L,true) && mgr.check(conn.getSubject(), 2L,true);
					}
					if (!ok)
					{
						fLogger.log.report(fLogger.sSecurity, "nSecurityEventHandler: SECURITY No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Channel ACL");
						reply = new nSecurity("SECURITY: No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Channel ACL",req.getRequestId());
					} else
					{
						if (hash.get(mgr) == null)
						{
				            if (mgr.isChannel() && req.setChannels() && !mgr.getName().contains("p2p") || !mgr.isChannel() && req.setQueues() && !mgr.getName().contains("p2p") || mgr.isChannel() && req.setP2P() && mgr.getName().contains("p2p"))
							{
								hash.put(mgr, mgr);
							}
						}
					}
				} else
				{
					// When no exact store exists the name is tried as a pattern, always with a
					// leading slash; no match is only logged and does not fail the request.
					ArrayList channels = null;
					if (nodeName.startsWith("/"))
					{
						channels = aTlr.get_MatchingChannels(nodeName);
					} else
					{
						channels = aTlr.get_MatchingChannels("/" + nodeName);
					}
					if (channels != null && channels.size() > 0)
					{
						Iterator it = channels.iterator();
						while (it.hasNext())
						{
						    cChannelList mgr2 = (cChannelList) it.next();
							if (mgr2 != null)
							{
								boolean ok = mgr2.check(conn.getSubject(), 8L,true);
								if (!ok)
								{
									ok = mgr2.check(conn.getSubject(), 1L,true) && mgr2.check(conn.getSubject(), 2L,true);
								}
								if (!ok)
								{
									fLogger.log.report(fLogger.sSecurity, "nSecurityEventHandler: SECURITY No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Channel ACL");
									reply = new nSecurity("SECURITY: No privilege for attempted operation:"+conn.getSubject().toString()+" Operation : Update Channel ACL",req.getRequestId());
								} else
								{
									if (hash.get(mgr2) == null)
									{
	                                    if (mgr2.isChannel() && req.setChannels() && !mgr2.getName().contains("p2p") || !mgr2.isChannel() && req.setQueues() && !mgr2.getName().contains("p2p") || mgr2.isChannel() && req.setP2P() && mgr2.getName().contains("p2p"))
										{
											hash.put(mgr2, mgr2);
										}
									}
								}
							}
						}
					} else
					{
						fLogger.println( "nSecurityEventHandler: Unable to locate store : " + nodeName);
					}
				}
			}
		}
		// Denial is acted on once here rather than inside the loop, so every node has been checked
		// before the request is refused.
		if (reply != null)
		{
			try
			{
				conn.write(reply);
			} catch (Exception e)
			{
			}
			return false;
		}
		
		// Command 1 replaces each store's whole ACL with the entries; any other value goes to
		// updateStoreAclEntry entry by entry.
		byte requestType = req.getCommand();
		boolean saveAcls = false;
		fAclEntry[] entries = req.getEntries();
		try
		{
	         entries = updateGroupReferences(entries);
		}
		catch (Exception e)
        {
            fLogger.log.report(fLogger.sSecurity, "SECURITY: " + e.getMessage());
            reply = new nSecurity("SECURITY: " + e.getMessage(), req.getRequestId());
            try
            {
                conn.write(reply);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
            return false;
        }
		Enumeration e = hash.keys();
		while(e.hasMoreElements())
		{
		    cChannelList currentChannel = (cChannelList) e.nextElement();
			// The store's lock covers the ACL change, and validateConnections runs inside it
			// afterwards so the store's connections are rechecked against the new ACL.
			synchronized(currentChannel)
			{	
				if (requestType != 1)
				{
					saveAcls = true;
					for(fAclEntry current:entries)
					{
						updateStoreAclEntry(currentChannel, current, requestType, conn);
					}
				}
				else
				{
					// Entries the list refuses to add are skipped silently. Old and new lists are
					// compared for the audit before updateChannelAcl installs the new one; a name
					// containing "p2p" is audited as a service ACL.
					fAclList newList = new fAclList();
					for (fAclEntry entry:entries)
                    {
                        try
                        {
                            newList.add(entry);
                        }
                        catch (Exception e1)
                        {
                        }
                    }
					int type = fAudit.sChanACL;
					if (!currentChannel.isChannel()) type = fAudit.sQueueACL;
					if (currentChannel.getName().contains("p2p")) type = fAudit.sServiceACL;
					checkForAclChanges(conn.getSubject().toString(), currentChannel.getName(), type ,currentChannel.getACL(), newList);
					aTlr.updateChannelAcl(currentChannel, newList);
				}
				currentChannel.validateConnections();
			}
		}
		// Per-entry edits change the lists in place, so they are saved once after all stores with
		// the no-argument update; the replace path already saved each store in its own call.
		if (saveAcls)
		{
			aTlr.updateChannelAcl();
		}
		return true;
	}
	/**
	 * Rebuilds the shared admin vector from every realm ACL entry with bit 8 set, so it reflects
	 * the ACL after each edit. The super user is always added to the vector, and if no entry names
	 * it an entry with bit 8 is put back into the ACL. The realm ACL is then saved; any failure is
	 * only logged.
	 */
	private void updateAdmins(nSecureRealm realm)
	{
		try
		{
			synchronized(realm)
			{
				fAclList acl = realm.getACL();
				aTlr.getLocalRealm();
				Vector admins = fDefaultSecureObject.getAdmins();
				// The vector is cleared and refilled in place, so anything holding this same
				// Vector sees the new admins.
				admins.removeAllElements();
				fSubject superSub = fDefaultSecureObject.getSuperUser();
				boolean superFound = false;
				synchronized(acl)
				{
					Iterator it = acl.getIterator();
					while(it.hasNext())
					{
						fAclEntry cEntry = (fAclEntry) it.next();
						if ((cEntry.getPriv() & 8L) != 0L)
						{
							// Compared by string form, so a different subject object for the same
							// user still counts as the super user.
							if (cEntry.getSubject().toString().equals(superSub.toString())) superFound = true;
							admins.add(cEntry.getSubject());
						}
					}
					if (superFound == false)
					{
						admins.add(superSub);
						acl.add(new fAclEntry(superSub, 8L));
					}
				}
				aTlr.updateLocalRealmAcl();
			}
		} catch (Exception e)
		{
			fLogger.println("nSecurityEventHandler: Exception updating admin users : "+e.getMessage());
			fLogger.println(e);
		}
	}

	/**
	 * With addorRemove true a new subject is added, or an existing subject's entry is replaced and
	 * the old and new privilege audited; with false the subject's entry is removed, and false is
	 * returned when it has none. Add failures from the realm are ignored. updateAdmins runs after
	 * every entry, whichever branch ran.
	 */
	private boolean updateRealmAclEntry(fAclEntry entry, boolean addorRemove, fBaseConnection conn, nSecureRealm realm)
	{
		boolean ok = true;
		if (addorRemove)
		{
			fAclEntry m = realm.get(entry.getSubject());
			if (m == null)
			{
				try
				{
					realm.add(entry);
				} catch (Exception e)
				{
				}
				if (cConstants.sEnableACLAuditing)
				{
				    fAudit.log.audit(conn.getSubject().getUser(),realm.getName()+":"+entry.getSubject(),fAudit.sRealmACL,fAudit.sCreate,entry.getPriv());
				}
			} else
			{
				fAclEntry old = null;
				// Removal and re-add happen under the ACL lock so no reader holding that lock sees
				// the subject missing between the two steps; the old entry is read through the
				// realm looked up by name.
				synchronized(realm.getACL())
				{
					nSecureRealm mr = aTlr.get_nRealm(realm.getName());
					old = mr.get(entry.getSubject());
					realm.remove(old);
					try
					{
						realm.add(entry);
					} catch (Exception e)
					{
					}
				}
				if (cConstants.sEnableACLAuditing)
					
				{
				    fAudit.log.audit(conn.getSubject().getUser(),realm.getName()+":"+old.getSubject(),fAudit.sRealmACL,fAudit.sModify,old.getPriv(),entry.getPriv());
				}
			}
		} else //remove
		{
			fAclEntry m = realm.get(entry.getSubject());
			if (m != null)
			{
				m = realm.get(entry.getSubject());
				realm.remove(m);
				if (cConstants.sEnableACLAuditing)
				{
				    fAudit.log.audit(conn.getSubject().getUser(),realm.getName()+":"+m.getSubject(),fAudit.sRealmACL,fAudit.sDelete,m.getPriv());
				}
			} else
			{
				ok = false;
			}
		}
		updateAdmins(realm);
		return ok;
	}

	/**
	 * Action 0 adds the entry, or replaces the one for the same subject and audits old and new
	 * privilege; action 2 removes the subject's entry if present; action 1 changes nothing.
	 * Returns true only when the list changed; exceptions are logged and give false. Auditing
	 * needs both the global switch and the audit log accepting the queue or channel type.
	 */
	private boolean updateStoreAclEntry(cChannelList mgr, fAclEntry entry, int action, fBaseConnection conn)
	{
		boolean ok = false;
		try
		{
		    int auditType = fAudit.sChanACL;
		    if (!mgr.isChannel()) auditType = fAudit.sQueueACL;
			mgr.updateAclCount();
			synchronized(mgr)
			{
				fAclList list = mgr.getACL();
				switch(action)
				{
				case 0:
					if (list.find(entry.getSubject()) == null)
					{
						ok = true;
						list.add(entry);
						if (cConstants.sEnableACLAuditing && fAudit.log.willAudit(auditType))
						{
						    fAudit.log.audit(conn.getSubject().getUser(),mgr.getName() + ":" + entry.getSubject(),auditType, fAudit.sCreate , entry.getPriv());
						}
					} else
					{
						ok = true;
						fAclEntry oldEntry = list.remove(entry);
						list.add(entry);
						if (cConstants.sEnableACLAuditing && fAudit.log.willAudit(auditType))
						{
						    fAudit.log.audit(conn.getSubject().getUser(),mgr.getName() + ":" + oldEntry.getSubject(), auditType,fAudit.sModify, oldEntry.getPriv(), entry.getPriv());
						}
					}
					break;
				case 2:
					if (list.find(entry.getSubject()) != null)
					{
						ok = true;
						fAclEntry oldEntry = list.remove(entry);
						if (cConstants.sEnableACLAuditing && fAudit.log.willAudit(auditType))
						{
						    fAudit.log.audit(conn.getSubject().getUser(),mgr.getName() + ":" + oldEntry.getSubject(),auditType, fAudit.sDelete, oldEntry.getPriv());
						}
					}
					break;
				case 1:
				}
			}
		} catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
		return ok;
	}

	/**
	 * Replaces the ACL of the driver found by the event's name with the event's ACL, auditing
	 * differences under user@host. An unknown driver name is not treated as an error: the event is
	 * echoed back with ok false. Any throwable becomes a generic nSecurity reply, and if sending
	 * the reply fails the connection is closed.
	 */
	private boolean updateInterfaceAcl(fBaseConnection conn, nSecurityEvent evt)
	{
		nSecureRealm realm = aTlr.getLocalRealmNode();
		fSubject subject = conn.getSubject();
		nEvent reply = null;
		boolean ok = false;
		if (realm.check(conn.getSubject(),8L))
		{
			try
			{
				nDriverStatus config = cDriverManager.getInstance().find(evt.getName());
				if (config != null)
				{
                    fDriverConfig dc = config.getConfig();
					synchronized (dc)
					{
					    fAclList acl = dc.getACL();
					    Iterator it = acl.getIterator();
					    while (it.hasNext())
					    {
					        fAclEntry e = (fAclEntry)it.next();
					        if (e.getPriv() == 0)
					        {
					            e.setPriv(-1);
					        }
					    }
						fAclList list = evt.getAcl();
						checkForAclChanges(conn.getSubject().getUser() + "@" + conn.getSubject().getHost(), dc.getName(), fAudit.sInterface, dc.getACL(), list);
						cDriverManager.getInstance().updateViaList(evt.getName(), list);
						ok = true;
						reply = evt;
					}
				} else
				{
				    reply = evt;
				}				 
			} catch (Throwable e)
			{
				fLogger.println(fLogger.sAudit,e);
				reply = new nSecurity("SECURITY: Unexpected server error occurred. Please check server logs for more details",evt.getRequestId());
			} 
		}
		else
		{
			fLogger.log.report(fLogger.sSecurity, "nSecurityEventHandler: SECURITY No privilege for attempted operation:"+subject.toString()+" Operation : Update Interface Via List");
			reply = new nSecurity("SECURITY: No privilege for attempted operation:"+subject.toString()+" Operation : Update Interface Via List",evt.getRequestId());
		}
		
		try
		{
			sendReply(conn,reply);
		} catch (Exception e)
		{
			conn.close();
		}
		return ok;
	}
	/**
	 * Audits the difference between two ACLs: entries only in before as deletes, entries only in
	 * after as creates, and entries in both with changed privileges as modifies with old and new
	 * values. If either list is empty, nothing is audited. Being static and synchronized, it
	 * serializes audits from every caller on the class lock.
	 */
	private static synchronized void checkForAclChanges(String user, String object, int objectType, fAclList before, fAclList after)
	{
		if (before.size() == 0 || after.size() == 0)
		{
			return;
		}
		Iterator removed = before.excludes(after);
		Iterator added = after.excludes(before);
		Iterator modified = after.modified(before);
		
		int type = objectType;
		// An object name containing "-p2p" is recorded under the service ACL type whatever type
		// was passed in.
		if (object.contains("-p2p")) type = fAudit.sServiceACL;
		while (removed.hasNext())
		{
			fAclEntry entry = (fAclEntry) removed.next();
			if (cConstants.sEnableACLAuditing && ((objectType == fAudit.sChanACL && fAudit.log.willAudit(fAudit.sChanACL)) || (objectType == fAudit.sRealmACL && fAudit.log.willAudit(fAudit.sRealmACL)) || (objectType == fAudit.sQueueACL && fAudit.log.willAudit(fAudit.sQueueACL)) || (objectType == fAudit.sServiceACL && fAudit.log.willAudit(fAudit.sServiceACL))))
			{
			    fAudit.log.audit(user,object+ ":" + entry.getSubject(), type, fAudit.sDelete, entry.getPriv());
			}				
		}
		while (added.hasNext())
		{
			
            fAclEntry entry = (fAclEntry) added.next();
            if (cConstants.sEnableACLAuditing && ((objectType == fAudit.sChanACL && fAudit.log.willAudit(fAudit.sChanACL)) || (objectType == fAudit.sRealmACL && fAudit.log.willAudit(fAudit.sRealmACL)) || (objectType == fAudit.sQueueACL && fAudit.log.willAudit(fAudit.sQueueACL)) || (objectType == fAudit.sServiceACL && fAudit.log.willAudit(fAudit.sServiceACL))))
            {
                fAudit.log.audit(user,object + ":" + entry.getSubject(), type, fAudit.sCreate, entry.getPriv());
            }				
		}
		while(modified.hasNext())
		{
			fAclEntry modEntry = (fAclEntry) modified.next();
			// The modified iterator yields entries from after; the matching entry in before
			// supplies the old privilege for the modify record.
			fAclEntry originalEntry = before.get(modEntry.getSubject());
            if (cConstants.sEnableACLAuditing && ((objectType == fAudit.sChanACL && fAudit.log.willAudit(fAudit.sChanACL)) || (objectType == fAudit.sRealmACL && fAudit.log.willAudit(fAudit.sRealmACL)) || (objectType == fAudit.sQueueACL && fAudit.log.willAudit(fAudit.sQueueACL)) || (objectType == fAudit.sServiceACL && fAudit.log.willAudit(fAudit.sServiceACL))))
            {
                fAudit.log.audit(user,object + ":" + originalEntry.getSubject(), type, fAudit.sModify, originalEntry.getPriv(), modEntry.getPriv());
            }				
		}
	}
}
