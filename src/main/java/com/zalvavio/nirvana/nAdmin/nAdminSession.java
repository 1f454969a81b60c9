package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueHandler;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nAdminAsyncDataSet;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.events.nAdminEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;
import com.zalvavio.nirvana.nAdmin.events.nChannelMaintenance;
import com.zalvavio.nirvana.nAdmin.events.nChannelMap;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nDiagEvent;
import com.zalvavio.nirvana.nAdmin.events.nDisconnectionRequestEvent;
import com.zalvavio.nirvana.nAdmin.events.nGetAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGetJoin;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nLogEvent;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nPluginRequest;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.events.nStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nClusterConversionStatus;
import com.zalvavio.nirvana.nAdminAPI.nZone;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An Admin session
 * 
 */
public class nAdminSession extends nSession
{
	/**
	 * This counter is shared by all admin sessions in the process and numbers their thread pool
	 * names.
	 */
	private static int sMyCount = 0;

	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.159 $";
	/**
	 * Holds the connection listener
	 */
	private nConnectionListener myListener = null;
	/**
	 * Assigned together with adminQ and cleared together with it in delAdminEventListener.
	 */
	private nAdminEventListener myAdminListener = null;
	private nAdminQueue adminQ = null;
	/**
	 * Vector to hold all configuration listeners
	 */
	private final Vector<nConfigListener> myConfigListeners = new Vector<nConfigListener>();
	/**
	 * Holds a reference to the audit listener
	 */
	private fAuditListener myAuditListener = null;
	/**
	 * Holds a reference to the log listener
	 */
	private fLogListener myLogListener = null;
	/**
	 * Holds a reference to the access log listener
	 */
	private fLogListener myAccessListener = null;
	/**
	 * Holds a reference to the error log listener
	 */
	private fLogListener myErrorListener = null;
	/**
	 * Holds a reference to the Plugin log listener
	 */
	private fLogListener myPluginListener = null;
	/**
	 * This flag is set by getConfiguration and read by ReconnectManager to decide whether to
	 * request the configuration again.
	 */
	private boolean hasRequestedConfiguration = false;

	/**
	 * @return the current master realm
	 */
	public String getMasterRealm()
	{
	  return currentMaster;
	}

	public void setGetMasterRealm(boolean getRealm)
	{
	  this.getMasterRealm = getRealm;
	}

	/**
	 * Returns the Channel used by the Status Service.
	 * @return - the Status Channel for this session
	 * @throws nBaseClientException if the server returns an unknown response
	 */
	public nStatusChannel findStatusChannel() throws nBaseClientException
	{
		nChannelAttributes cattrib = new nChannelAttributes();
		cattrib.setName("/RealmSpecific/NirvanaStatusChannel");
		try
		{
			// The local cache is checked first. A cache lookup failure is only logged, and the
			// channel is then looked up on the server.
			nChannelImpl chan = getChannelFromCache(cattrib);
			if (chan != null)
				return new nStatusChannel(chan);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure,"AdminSession error :"+e.toString());
		}
		nEvent p = writeEvent(new nUserFind(cattrib));
		if (p instanceof nUserFind)
		{
			nUserFind f = (nUserFind) p;
			nChannelAttributes cats = f.getChannelAttributes();
			nChannelImpl chn = createChannelImpl(cats, this);
			// The channel found on the server is added to the channel list so later calls can find
			// it in the cache.
			nClientChannelList lst = new nClientChannelList(chn, myThreadPool);
			lst.setAttributes(cats);

			// Failure to add the channel to the list is logged only, and the channel is still
			// returned to the caller.
			try
      {
        addToChannelList(lst);
      }
      catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure,"AdminSession error :"+e.toString());
      }
			return new nStatusChannel(chn);
		}
		else
		{
			throw new nBaseClientException("Unknown response returned from server for request");
		}
	}

	/**
	 * Returns the channel service diagnostics report
	 * @param drType the type of diagnostic report to return
	 * @return the diagnostic report
	 * @throws nBaseClientException
	 */
	public String diagnosticRequest(int drType) throws nBaseClientException
	{
		nDiagEvent ev = new nDiagEvent(drType);
		nEvent resp = writeEvent(ev);
		if (resp instanceof nDiagEvent)
		{
			return ((nDiagEvent) resp).getMessages();
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		// An unrecognised reply is returned as text and does not raise an exception.
		return "Unknown response from server";
	}

	/**
	 * Returns a reference to the Channel to which the Transaction files of the server will be published.
	 * @return a reference to the transaction channel
	 * @throws nBaseClientException if the server returns an unknown response
	 */
	public nTXChannel findTXChannel() throws nBaseClientException
	{
		nChannelAttributes cattrib = new nChannelAttributes();
		cattrib.setName("/RealmSpecific/NirvanaTxChannel");
		try
		{
			nChannelImpl chan = getChannelFromCache(cattrib);
			if (chan != null)
				return new nTXChannel(chan);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure,"AdminSession error :"+e.toString());
		}
		nEvent p = writeEvent(new nUserFind(cattrib));
		if (p instanceof nUserFind)
		{
			nUserFind f = (nUserFind) p;
			nChannelAttributes cats = f.getChannelAttributes();
			nChannelImpl chn = createChannelImpl(cats, this);
			nClientChannelList lst = new nClientChannelList(chn, myThreadPool);
			lst.setAttributes(cats);
			try
      {
        addToChannelList(lst);
      }
      catch (Exception e)
      {
        fLogger.log.report(fLogger.sFailure,"AdminSession error :"+e.toString());
      }
			return new nTXChannel(chn);
		}
		else
		{
			throw new nBaseClientException("Unknown response returned from server for request");
		}
	}

	/**
	 * This allows you to set the default Realm server timeouts
	 * @param rtt The realms round trip time
	 * @param keepAlive The realms keepalive timeout
	 * @param timeout The timeout per transmission attempt
	 * @param transmissionDelay The time between retries
	 * @param txRetries The number of retries per transaction
	 * @param installMax The size of the install hashmap
	 * @param dataMax The size of the data map
	 * @param rvInstallMax The size of the rv install map
	 * @param onDemandRefresh The on demand refresh interval.
	 * @throws nBaseClientException the request could not be sent
	 */
	public void setClientTimeouts(long rtt,long keepAlive,long timeout,long transmissionDelay,int txRetries,int installMax,int dataMax,int rvInstallMax,int onDemandRefresh) throws nBaseClientException
	{
		nTimeOutUpdate up = new nTimeOutUpdate(rtt,keepAlive,timeout,transmissionDelay,txRetries,installMax,dataMax,rvInstallMax,onDemandRefresh);
		// The reply is ignored, so a rejected update is not reported to the caller.
		writeEvent(up);
	}

	/**
	 * Send an updated ACL list
	 * @param chan The secure channel object
	 * @throws nBaseClientException the server encountered a problem writing the request
	 * @throws nSecurityException the operation is not permitted
	 */
	public void setChannelACL(nSecureChannel chan) throws nBaseClientException, nSecurityException
	{
		// A reply of nSecurityEvent means success. A reply of any type other than nSecurity or
		// nExceptionEvent also returns without error.
		nSecurityEvent evt = new nSecurityEvent(nEventFactory.SECURITY_CHANNEL_ACL, chan.getAttributes().getUniqueId(), chan.getACL());
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSecurityEvent)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
	}

	/**
	 * Send an updated ACL list
	 * @param chan The client channel attributes of the channel for which the acl is to be set
	 * @param newACL The new access control list
	 * @throws nBaseClientException the server encountered a problem writing the request
	 * @throws nSecurityException the operation is not permitted
	 */
	public void setChannelACL(com.zalvavio.nirvana.client.nChannelAttributes chan, fAclList newACL) throws nBaseClientException, nSecurityException
	{
		// A reply of nSecurityEvent means success. A reply of any type other than nSecurity or
		// nExceptionEvent also returns without error.
		nSecurityEvent evt = new nSecurityEvent(nEventFactory.SECURITY_CHANNEL_ACL, chan.getUniqueId(), newACL);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSecurityEvent)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
	}

	/**
	 * Send an updated ACL list
	 * @param config The driver configuration to change ACL for
	 * @throws nBaseClientException the server encountered a problem writing the request
	 * @throws nSecurityException the operation is not permitted
	 */
	public void setInterfaceACL(fDriverConfig config) throws nBaseClientException, nSecurityException
	{
		// A reply of nSecurityEvent means success. A reply of any type other than nSecurity or
		// nExceptionEvent also returns without error.
		nSecurityEvent evt = new nSecurityEvent(nEventFactory.SECURITY_INTERFACE_ACL, config.getName(), config.getACL());
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSecurityEvent)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
	}

	/**
	 * Send an updated ACL list
	 * @param name The driver configuration to change ACL for
	 * @param newACL The new access control list
	 * @throws nBaseClientException the server encountered a problem writing the request
	 * @throws nSecurityException the operation is not permitted
	 */
	public void setInterfaceACL(String name, fAclList newACL) throws nBaseClientException, nSecurityException
	{
		// A reply of nSecurityEvent means success. A reply of any type other than nSecurity or
		// nExceptionEvent also returns without error.
		nSecurityEvent evt = new nSecurityEvent(nEventFactory.SECURITY_INTERFACE_ACL, name, newACL);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSecurityEvent)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
	}

	/**
	 * Requests the plugins to send their current configured state
	 * @throws nBaseClientException thrown by the server
	 * @throws nSecurityException when the action is not permitted
	 * @return The configuration of the plugins
	 */
	public Vector getPluginConfiguration() throws nBaseClientException, nSecurityException
	{
		nPluginRequest req = new nPluginRequest();
		nEvent resp = writeEvent(req);
		if (resp instanceof nPluginRequest)
		{
			return ((nPluginRequest) resp).getConfiguration();
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Adds a set of fAclEntry objects to the ACL lists on the server side
	 * @param entries The ACLEntry data to be added to the acllist
	 * @param channels The channels to add these acls to
	 * @throws nBaseClientException The request failed on the server
	 * @throws nSecurityException permission has been denied
	 */
	public void addACLs(fAclEntry[] entries, String[] channels) throws nBaseClientException, nSecurityException
	{
		// The short form sends all three flags as true.
		addACLs(entries, channels, true, true, true);
	}

	/**
	 * Adds a set of fAclEntry objects to the fAclList objects on the server side
	 * @param entries The fAclEntry data to be added to the fAclList
	 * @param channels The channels to add these acls to
	 * @param mod flag sent with the request
	 * @param sub flag sent with the request
	 * @param search flag sent with the request
	 * @throws nBaseClientException The request failed on the server
	 * @throws nSecurityException permission has been denied
	 */
	public void addACLs(fAclEntry[] entries, String[] channels, boolean mod, boolean sub, boolean search) throws nBaseClientException, nSecurityException
	{
		nACLEntryRequests req = new nACLEntryRequests(nACLEntryRequests.sAdd, entries, channels, mod, sub, search, false);
		nEvent resp = writeEvent(req);

		if (resp instanceof nACLEntryRequests)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Replaces all the acl entries with these specified ones.
	 * @param entries The nACLEntry data to replace all ACL's with
	 * @param channels The channels to add these entries to
	 * @param mod flag sent with the request
	 * @param sub flag sent with the request
	 * @param search flag sent with the request
	 * @throws nBaseClientException the request failed on the server or the response was unknown
	 * @throws nSecurityException permission has been denied
	 */
	public void replaceAllACLs(fAclEntry[] entries, String[] channels, boolean mod, boolean sub, boolean search) throws nBaseClientException, nSecurityException
	{
		nACLEntryRequests req = new nACLEntryRequests(nACLEntryRequests.sMod, entries, channels, mod, sub, search, false);
		nEvent resp = writeEvent(req);

		if (resp instanceof nACLEntryRequests)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Deletes a set of nACLEntry objects from the ACLList objects on the server side
	 * @param entries The nACLEntry data to be deleted from the acllist
	 * @param channels The channels to delete these acls from
	 * @throws nBaseClientException the request failed on the server or the response was unknown
	 * @throws nSecurityException permission has been denied
	 */
	public void delACLs(fAclEntry[] entries, String[] channels) throws nBaseClientException, nSecurityException
	{
		// The short form sends all three flags as true.
		delACLs(entries, channels, true, true, true);
	}

	/**
	 * Deletes a set of nACLEntry objects from the ACLList objects on the server side
	 * @param entries The nACLEntry data to be deleted from the acllist
	 * @param channels The channels to delete these acls from
	 * @param mod flag sent with the request
	 * @param sub flag sent with the request
	 * @param search flag sent with the request
	 * @throws nBaseClientException the request failed on the server or the response was unknown
	 * @throws nSecurityException permission has been denied
	 */
	public void delACLs(fAclEntry[] entries, String[] channels, boolean mod, boolean sub, boolean search) throws nBaseClientException, nSecurityException
	{
		nACLEntryRequests req = new nACLEntryRequests(nACLEntryRequests.sDel, entries, channels, mod, sub, search, false);
		nEvent resp = writeEvent(req);
		if (resp instanceof nACLEntryRequests)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * adds a set of nACLEntry objects to the realm acl list on the server side
	 * @param entries The nACLEntry data to be added to the realm ACL list
	 * @throws nBaseClientException the request failed on the server or the response was unknown
	 * @throws nSecurityException permission has been denied
	 */
	public void addRealmACL(fAclEntry[] entries) throws nBaseClientException, nSecurityException
	{
		// This differs from the channel variants only in the null channel list, the three cleared
		// flags and the final true argument.
		nACLEntryRequests req = new nACLEntryRequests(nACLEntryRequests.sAdd, entries, null, false, false, false, true);
		nEvent resp = writeEvent(req);

		if (resp instanceof nACLEntryRequests)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Deletes a set of nACLEntry objects from the realm ACL list on the server side
	 * @param entries The nACLEntry data to be deleted from the acllist
	 * @throws nBaseClientException
	 */
	public void delRealmACL(fAclEntry[] entries) throws nBaseClientException, nSecurityException
	{
		// Code 2 is the same code delACLs sends, applied with a null channel list and the final
		// true argument.
		nACLEntryRequests req = new nACLEntryRequests(nACLEntryRequests.sDel, entries, null, false, false, false, true);
		nEvent resp = writeEvent(req);

		if (resp instanceof nACLEntryRequests)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Modifies a set of nACLEntry objects in the realm acllist on the server side
	 * @param entries The nACLEntry data to be modified in the acllist
	 * @throws nBaseClientException
	 */
	public void modRealmACL(fAclEntry[] entries) throws nBaseClientException, nSecurityException
	{
		// Code 1 is the same code replaceAllACLs sends. The null channel list and final true
		// argument distinguish it from the channel variant.
		nACLEntryRequests req = new nACLEntryRequests(nACLEntryRequests.sMod, entries, null, false, false, false, true);
		nEvent resp = writeEvent(req);

		if (resp instanceof nACLEntryRequests)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Send an updated ACL list
	 * @param realm The secure realm object to be set
	 * @throws nBaseClientException
	 */
	public void setRealmACL(nSecureRealm realm) throws nBaseClientException, nSecurityException
	{
		// Unlike the channel and interface variants, any unrecognised reply here throws.
		nSecurityEvent evt = new nSecurityEvent(nEventFactory.SECURITY_REALM_ACL, null, realm.getACL());
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSecurityEvent)
		{
			return;
		}
		else if (resp instanceof nSecurity)
		{
			nSecurity s = (nSecurity) resp;
			throw new nSecurityException(s.getMessage());
		}
		else if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unknown response" + resp.getClass().toString());
		}
	}

	/**
	 * Adds a single Remote Interest entry.
	 * @param entry The new Remote Interest list entry
	 * @throws nBaseClientException
	 */
	public void addRemoteInterestEntry(nRemoteInterestEntry entry) throws nBaseClientException
	{
		nRemoteInterestEvent evt = new nRemoteInterestEvent(nRemoteInterestEvent.ADD, entry);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nRemoteInterestEvent)
			return;
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		if (resp instanceof nExceptionEvent)
			throw nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(), ((nExceptionEvent) resp).getMessage());
		throw new nUnexpectedResponseException("Unknown response " + resp.getClass().toString());
	}

	/**
	 * Adds a collection of Remote Interest entries.
	 * @param entries The new Remote Interest list entries
	 * @throws nBaseClientException
	 */
	public void addRemoteInterestEntries(Collection<nRemoteInterestEntry> entries) throws nBaseClientException
	{
		nRemoteInterestEvent evt = new nRemoteInterestEvent(nRemoteInterestEvent.ADD, entries);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nRemoteInterestEvent)
			return;
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		if (resp instanceof nExceptionEvent)
			throw nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(), ((nExceptionEvent) resp).getMessage());
		throw new nUnexpectedResponseException("Unknown response " + resp.getClass().toString());
	}

	/**
	 * Removes a single Remote Interest entry.
	 * @param entry The entry to remove
	 * @throws nBaseClientException
	 */
	public void removeRemoteInterestEntry(nRemoteInterestEntry entry) throws nBaseClientException
	{
		nRemoteInterestEvent evt = new nRemoteInterestEvent(nRemoteInterestEvent.DELETE, entry);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nRemoteInterestEvent)
			return;
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		if (resp instanceof nExceptionEvent)
			throw nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(), ((nExceptionEvent) resp).getMessage());
		throw new nUnexpectedResponseException("Unknown response " + resp.getClass().toString());
	}

	/**
	 * Removes a collection of Remote Interest entries.
	 * @param entries The entries to remove
	 * @throws nBaseClientException
	 */
	public void removeRemoteInterestEntries(Collection<nRemoteInterestEntry> entries) throws nBaseClientException
	{
		nRemoteInterestEvent evt = new nRemoteInterestEvent(nRemoteInterestEvent.DELETE, entries);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nRemoteInterestEvent)
			return;
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		if (resp instanceof nExceptionEvent)
			throw nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(), ((nExceptionEvent) resp).getMessage());
		throw new nUnexpectedResponseException("Unknown response " + resp.getClass().toString());
	}

	/**
	 * Retrieves the current list of Remote Interest entries.
	 * @return The list of Remote Interest entries
	 * @throws nBaseClientException
	 */
	public Iterator<nRemoteInterestEntry> getRemoteInterestEntries()  throws nBaseClientException
	{
		nRemoteInterestEvent evt = new nRemoteInterestEvent(nRemoteInterestEvent.GET);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nRemoteInterestEvent)
			return ((nRemoteInterestEvent) resp).iterator();
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		if (resp instanceof nExceptionEvent)
			throw nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(), ((nExceptionEvent) resp).getMessage());
		throw new nUnexpectedResponseException("Unknown response " + resp.getClass().toString());
	}

	/**
	 * Stop an interface
	 * @param adapter the name of the interface to stop
	 * @throws nSessionNotConnectedException if the session was not connected
	 * @throws nRequestTimedOutException if the request timed out
	 * @throws nSessionPausedException if the session was paused
	 */
	public void stopInterface(String adapter) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		nControlAdapters ajevt = new nControlAdapters(adapter, nControlAdapters.STOP);
		// The reply is ignored. Only send, timeout and pause failures reach the caller.
		writeEvent(ajevt);
	}

	/**
	 * Start an interface
	 * @param adapter the name of the interface to start
	 * @throws nSessionNotConnectedException if the session was not connected
	 * @throws nRequestTimedOutException if the request timed out
	 * @throws nSessionPausedException if the session was paused
	 */
	public void startInterface(String adapter) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		nControlAdapters ajevt = new nControlAdapters(adapter, nControlAdapters.START);
		// The reply is ignored. Only send, timeout and pause failures reach the caller.
		writeEvent(ajevt);
	}

	/**
	 * Returns details of all interfaces (adapters) running on the server
	 * @return list of interfaces
	 * @throws nBaseClientException
	 */
	public Vector getInterfaces() throws nBaseClientException
	{
		nGetAdapters evt = new nGetAdapters();
		nEvent resp = writeEvent(evt);
		// Any reply other than nGetAdapters throws, including a security refusal.
		if (resp instanceof nGetAdapters)
		{
			return ((nGetAdapters) resp).getAdapters();
		}
		else
		{
			throw new nBaseClientException("Unknown response");
		}
	}

	/**
	 * Adds a new driver configuration to the server
	 * @param config the configuration of the driver
	 * @throws nSessionNotConnectedException if the session was not connected
	 * @throws nRequestTimedOutException if the request timed out
	 * @throws nSessionPausedException if the session was paused
	 * @throws nUnexpectedResponseException the response returned is unexpected
	 */
	public void addInterface(fDriverConfig config) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nManageAdapters ajevt = new nManageAdapters(config, nManageAdapters.ADD, 0);
		nEvent resp = writeEvent(ajevt);
		if (resp instanceof nManageAdapters)
		{
			// The name assigned in the server's reply is copied into the caller's config object,
			// which is changed by this call.
			config.setName(((nManageAdapters) resp).getConfig().getName());
		}
		else
		{
			throw new nUnexpectedResponseException("Unknown response");
		}
	}

	/**
	 * Sends a modified driver configuration to the server
	 * @param config the configuration of the driver
	 * @throws nSessionNotConnectedException if the session was not connected
	 * @throws nRequestTimedOutException if the request timed out
	 * @throws nSessionPausedException if the session was paused
	 * @throws nUnexpectedResponseException the response returned is unexpected
	 */
	public void modInterface(fDriverConfig config) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nManageAdapters ajevt = new nManageAdapters(config, nManageAdapters.MOD, 0);
		nEvent resp = writeEvent(ajevt);
		// Only the type of the reply is checked; its content is ignored.
		if (resp instanceof nManageAdapters)
		{
		}
		else
		{
			throw new nUnexpectedResponseException("Unknown response");
		}
	}

	/**
	 * removes a driver configuration from the server
	 * @param config the configuration of the driver
	 * @throws nSessionNotConnectedException if the session was not connected
	 * @throws nRequestTimedOutException if the request timed out
	 * @throws nSessionPausedException if the session was paused
	 * @throws nUnexpectedResponseException the response returned is unexpected
	 */
	public void delInterface(fDriverConfig config) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nManageAdapters ajevt = new nManageAdapters(config, nManageAdapters.DEL, 0);
		nEvent resp = writeEvent(ajevt);
		// Only the type of the reply is checked; its content is ignored.
		if (resp instanceof nManageAdapters)
		{
		}
		else
		{
			throw new nUnexpectedResponseException("Unknown response");
		}
	}

	/**
	 * Request the server to disconnect the specified connection.
	 * @param id The identifier of the connection
	 * @throws nBaseClientException
	 */
	public void disconnectConnection(String id, boolean disconnectRealmSessions, boolean disconnectDuplicates) throws nBaseClientException
	{
		nDisconnectionRequestEvent evt = new nDisconnectionRequestEvent(id, disconnectRealmSessions, disconnectDuplicates);
		// The reply is ignored, so only transport failures are reported.
		this.writeEvent(evt);
	}

	/**
	 * Request the server to defrag the specified channel storage.
	 * @param channelAlias The Channel Alias
	 * @throws nBaseClientException
	 */
	public void defragStorage(String channelAlias) throws nBaseClientException
	{
		nChannelMaintenance evt = new nChannelMaintenance(channelAlias);
		// The reply is ignored, so only transport failures are reported.
		this.writeEvent(evt);
	}

	/**
	 * Request the server to roll the audit log
	 * @throws nBaseClientException
	 */
	public void rollAuditLog() throws nBaseClientException
	{
		nChannelMaintenance evt = new nChannelMaintenance(true);
		// The reply is ignored, so only transport failures are reported.
		this.writeEvent(evt);
	}

	/**
	 * Changes the characteristics of the TX channel
	 * @param storeMethod storage method
	 * @param defaultTTL default ttl
	 * @param maxEvents max events
	 * @throws nBaseClientException
	 */
	public void changeTransactionFile(int storeMethod, long defaultTTL,
									  int maxEvents) throws nBaseClientException
	{
		//Old Chan Attribs
		nTXChannel tx = findTXChannel();
		nChannelAttributes oldChanAttribs = new nChannelAttributes(
				"/RealmSpecific/NirvanaStatusChannel", tx.getChannelAttributes().getMaxEvents(),
				tx.getChannelAttributes().getTTL(),
				tx.getChannelAttributes().getType());
		//New Chan Attribs
		nChannelAttributes attribs = new nChannelAttributes(
				"/RealmSpecific/NirvanaTxChannel", maxEvents,
				defaultTTL, storeMethod);
		//Add it to channel maintenance event
		nChangeAttributes ca = new nChangeAttributes(oldChanAttribs, attribs,
				nChangeAttributes.TXCHAN);
		this.writeEvent(ca);
	}

	/**
	 * Changes the chararacteristics of the Status channel
	 * @param storeMethod storage method
	 * @param defaultTTL the default TTL
	 * @param maxEvents the max events
	 * @throws nBaseClientException
	 */
	public void changeStatusFile(int storeMethod, long defaultTTL,
								 int maxEvents) throws nBaseClientException
	{
		//Old Chan Attribs
		nStatusChannel tx = findStatusChannel();
		nChannelAttributes oldChanAttribs = new nChannelAttributes
				("/RealmSpecific/NirvanaTxChannel", tx.getChannelAttributes().getMaxEvents(),
				 tx.getChannelAttributes().getTTL(),
				 tx.getChannelAttributes().getType());
		//New Chan Attribs
		nChannelAttributes attribs = new nChannelAttributes(
				"/RealmSpecific/NirvanaStatusChannel", maxEvents,
				defaultTTL, storeMethod);

		//Add it to channel maintenance event
		nChangeAttributes ca = new nChangeAttributes(oldChanAttribs, attribs,
				nChangeAttributes.STATUSCHAN);
		this.writeEvent(ca);
	}

	/**
	 * Returns the join information of this server
	 * @return the join information of this server
	 * @throws nBaseClientException if the server returns an unknown response
	 */
	public Vector getJoinInformation() throws nBaseClientException
	{
		nEvent evt = new nGetJoin();
		nEvent resp = writeEvent(evt);
		if (resp instanceof nGetJoin)
		{
			return ((nGetJoin) resp).getJoinInfo();
		}
		else
		{
			throw new nBaseClientException("Unknown response");
		}
	}

	/**
	 * Add connection listener to the server, fires a new connection event
	 * when a connection is made and goes away when it disconnects
	 * @param lst the connection listener
	 * @throws nBaseClientException
	 */
	public void addConnectionListener(nConnectionListener lst) throws nBaseClientException
	{
		// A null listener is ignored. Only one listener is held, and a new one replaces the
		// previous one.
		if (lst != null)
		{
			myListener = lst;
			nChannelAttributes cats = new nChannelAttributes();
			// The unique id -1 marks this as a subscription to connection events and not to a
			// specific channel.
			cats.setUniqueId(-1L);
			nConnectionSubscribe evt = new nConnectionSubscribe(cats, true);
			writeEvent(evt);
		}
	}
	/**
	 * A single listener receives queued events with no dedicated handler. It also receives zone
	 * join and leave requests from joinZone and leaveZone.
	 */
	public void addAdminEventListener(nAdminEventListener lst) throws nBaseClientException
	{
		if (lst != null)
		{
			myAdminListener = lst;
			if (adminQ != null)
			{
				adminQ.close();
			}
			// A new queue is created for each registration, and events are delivered through it on
			// the queue's thread.
			adminQ = new nAdminQueue(myAdminListener);
		}
	}
	public void delAdminEventListener()
	{
		// After this, admin events are dropped by handleAsynchronousEvents because adminQ is null.
		if (adminQ != null)
		{
			adminQ.close();
			adminQ = null;
			myAdminListener = null;
		}
	}

	/**
	 * Remove the connection listener
	 * @param lst the connection listener
	 * @throws nBaseClientException
	 */
	public void delConnectionListener(nConnectionListener lst) throws nBaseClientException
	{
		if (myListener != null)
		{
			myListener = null;
			nChannelAttributes cats = new nChannelAttributes();
			cats.setUniqueId(-1L);
			nConnectionSubscribe evt = new nConnectionSubscribe(cats, false);
			writeEvent(evt);
		}
	}

	/**
	 * Add a configuration listener
	 * @param lst the listener to add
	 * @throws nBaseClientException
	 */
	public void addConfigListener(nConfigListener lst) throws nBaseClientException
	{
		myConfigListeners.addElement(lst);
	}

	/**
	 * Adds a log listener to the server
	 * @param lst the log listener interface
	 */
	public void addLogListener(fLogListener lst)
	{
		// The listener is stored even if the subscription request fails, so a reconnect sends the
		// request again.
		myLogListener = lst;
		try
		{
			writeEvent(new nLogEvent(true));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Adds a access listener to the server
	 * @param lst the acess listener interface
	 */
	public void addAccessListener(fLogListener lst)
	{
		// This is local only and sends no request to the server. Messages arrive inside the log
		// stream, so a log listener must also be registered.
		myAccessListener = lst;
	}

	/**
	 * Adds a error listener to the server
	 * @param lst the error listener interface
	 */
	public void addErrorListener(fLogListener lst)
	{
		// This is local only and sends no request to the server. Messages arrive inside the log
		// stream, so a log listener must also be registered.
		myErrorListener = lst;
	}

	/**
	 * Adds a plugin listener to the server
	 * @param lst the plugin listener interface
	 */
	public void addPluginListener(fLogListener lst)
	{
		// This is local only and sends no request to the server. Messages arrive inside the log
		// stream, so a log listener must also be registered.
		myPluginListener = lst;
	}

	/**
	 * Adds an audit listener to the server
	 * @param lst the audit listener interface
	 * @param dontClearHistory flag sent with the audit request
	 */
	public void addAuditListener(fAuditListener lst, boolean dontClearHistory)
	{
		// The listener is stored before the request is sent, so it is re-subscribed on reconnect
		// even if this send fails.
		myAuditListener = lst;
		try
		{
			writeEvent(new nAuditEvent(true, dontClearHistory));
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFatal, e);
		}
	}

	/**
	 * Removes a log listener from the server
	 * @param lst the log listener interface
	 */
	public void delLogListener(fLogListener lst)
	{
		myLogListener = lst;
		try
		{
			writeEvent(new nLogEvent(false));
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Removes a access listener from the server
	 * @param lst the log listener interface
	 */
	public void delAccessListener(fLogListener lst)
	{
		myAccessListener = null;
	}

	/**
	 * Removes a error listener from the server
	 * @param lst the log listener interface
	 */
	public void delErrorListener(fLogListener lst)
	{
		myErrorListener = null;
	}

	/**
	 * Removes a plugin listener from the server
	 * @param lst the log listener interface
	 */
	public void delPluginListener(fLogListener lst)
	{
		myPluginListener = null;
	}

	/**
	 * Removes an audit listener from the server
	 * @param lst the audit listener interface
	 */
	public void delAuditListener(fAuditListener lst)
	{
		myAuditListener = null;
		try
		{
			writeEvent(new nAuditEvent(false));
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Remove a channel from the local client cache
	 * <br><b>NOTE:</b> Only use this method if you know what you are doing!!!!
	 * @param cattrib The attributes of the channel to remove
	 */
	public void removeCachedChannel(com.zalvavio.nirvana.client.nChannelAttributes cattrib)
	{
		// The lock on channelList keeps the removal atomic with other code that synchronises on
		// the same list.
		synchronized (channelList)
		{
			this.removeChannelFromCache(cattrib);
		}
	}

	/**
	 * Removes a configuration listener from the session
	 * @param lst the listener to remove
	 */
	public void removeConfigListener(nConfigListener lst)
	{
		myConfigListeners.removeElement(lst);
	}

	/**
	 * Returns the configuration of the server
	 * @return a vector of configuration objects
	 * @throws nBaseClientException
	 */
	public Vector getConfiguration() throws nBaseClientException
	{
		// The flag is set before the request is sent, so a later reconnect re-requests the
		// configuration even if this call fails.
		hasRequestedConfiguration = true;
		nConfiguration ev = new nConfiguration(nEventFactory.REQUEST_CONFIG);
		nEvent r = writeEvent(ev);
		if (r instanceof nConfiguration)
		{
			ev = (nConfiguration) r;
			return ev.getConfigObjects();
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled exception");
		}
	}

	/**
	 * Returns the server stats
	 * @return the server stats
	 * @throws nBaseClientException
	 */
	public String getServerStats() throws nBaseClientException
	{
		nEvent r = writeEvent(new nServerMap());
		if (r instanceof nServerMap)
		{
			return ((nServerMap) r).getFQRI();
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Returns the attached realm reference
	 * @param realmname the name of the realm server that we wish to retrieve
	 * @return the realm server reference
	 * @throws nRealmNotFoundException the realm cannot be found
	 * @throws nSessionPausedException the session is currently paused
	 * @throws nSecurityException permission denied
	 * @throws nSessionNotConnectedException the session is not connected
	 * @throws nUnexpectedResponseException the server responded with an unexpected packet type.
	 * @throws nRequestTimedOutException the request timed out whilst talking to the server
	 * @throws nIllegalArgumentException An argument was specified as incorrect or invalid.
	 */
	public nRealm getRealm(String realmname) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		// Realm lookups from an admin session always pass true to the two-argument form.
		return getRealm(realmname, true);
	}

	/**
	 * Return the Security Groups in the form of a collection.
	 * @return a collection of fAclGroup objects
	 * @throws nBaseClientException
	 */
	public Collection<fAclGroup> getSecurityGroups() throws nBaseClientException
	{
		nEvent r = writeEvent(new nGroupEvent(nGroupEvent.GET_GROUPS));
		if (r instanceof nGroupEvent)
		{
			return ((nGroupEvent) r).getGroups();
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Adds the group to the Security Groups
	 * @param group
	 * @throws nBaseClientException
	 */
	public void addSecurityGroup(fAclGroup group) throws nBaseClientException
	{
		nGroupEvent evt = new nGroupEvent(nGroupEvent.ADD_GROUP);
		evt.addGroup(group);
		nEvent r = writeEvent(evt);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Adds a collection of groups to the Security Groups.
	 * @param group
	 * @throws nBaseClientException
	 */
	public void addSecurityGroups(Collection<fAclGroup> group) throws nBaseClientException
	{
		nGroupEvent evt = new nGroupEvent(nGroupEvent.ADD_GROUP);
		evt.setGroups(group);
		nEvent r = writeEvent(evt);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Removes the fAclGroup specified
	 * @param group the group to be removed
	 * @throws nBaseClientException
	 */
	public void removeSecurityGroup(String group) throws nBaseClientException
	{
		nGroupEvent evt = new nGroupEvent(nGroupEvent.REMOVE_GROUP);
		evt.setGroupNames(new String[] { group });
		nEvent r = writeEvent(evt);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Returns an array of realm stats for local and immediate realms
	 * @return the array of realm stats
	 * @throws nBaseClientException
	 */
	public Vector getRealmStats() throws nBaseClientException
	{
		nEvent r = writeEvent(new nRealmMap());
		if (r instanceof nRealmMap)
		{
			return ((nRealmMap) r).getRealms();
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Get a specific local realm stats
	 * @param realmname the name of the realm to return the stats of
	 * @return the stats reference, or null if not found
	 * @throws nBaseClientException
	 */
	public nSecureRealm getRealmStats(String realmname) throws nBaseClientException
	{
		Vector v = getRealmStats();
		// Names are compared case-insensitively and the first match is returned. Every element is
		// expected to be an nSecureRealm.
		for (Enumeration e = v.elements(); e.hasMoreElements(); )
		{
			nSecureRealm r = (nSecureRealm) e.nextElement();
			if (r.getName().equalsIgnoreCase(realmname))
				return r;
		}
		// No realm with a matching name was found.
		return null;
	}

	/**
	 * returns an array of channel stats for local and immediate realms
	 * @return the array of channel stats
	 * @throws nBaseClientException
	 */
	public Vector getChannelStats() throws nBaseClientException
	{
		nEvent r = writeEvent(new nChannelMap());
		if (r instanceof nChannelMap)
		{
			return ((nChannelMap) r).getChannels();
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Returns the channel stats for the specified name.
	 * @param name the name to be search for
	 * @return Vector the array of channel stats
	 * @throws nBaseClientException
	 */
	public Vector getChannelStats(String name) throws nBaseClientException
	{
		nEvent r = writeEvent(new nChannelMap(name));
		if (r instanceof nChannelMap)
		{
			return ((nChannelMap) r).getChannels();
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Sets a new real configuration on the server
	 * @param list the list of configuration elements
	 * @throws nSecurityException when the set operation is not permitted
	 * @throws nException a serialized exception that was thrown by the server as
	 * a problem has occurred.
	 */
	public void setConfiguration(Vector<fConfigObject> list) throws nSecurityException, nException
	{
		// A refusal is thrown as nSecurityException. A failed send, a timeout, or an
		// nExceptionEvent reply is thrown as nException. Any other reply counts as success.
		nConfiguration ev = new nConfiguration(nEventFactory.SET_CONFIG, list);
		try
		{
			nEvent r = writeEvent(ev);
			if (r instanceof nSecurity)
			{
				nSecurity s = (nSecurity) r;
				throw new nSecurityException(s.getMessage());
			}
			else if (r instanceof nExceptionEvent)
			{
				nExceptionEvent h = (nExceptionEvent) r;
				throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
			}
		}
		catch (nSecurityException ex)
		{
			throw ex;
		}
		catch (Throwable e)
		{
			throw new nException("AdminSession error :"+e.toString());
		}
	}

	/**
	 * Creates a Cluster using this session as the master of the cluster set.
	 * <br> Note; ClusterConversionStatus is synchronous to the makecluster call
	 * @param clusterName The name of the cluster to create
	 * @param deleteStore does the client want the cluster to remove the existing store
	 * @param ccs the status call back handler (null if not required) .
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 * @throws nRequestTimedOutException
	 * @throws nBaseClientException
	 */
	public void createCluster(String clusterName, boolean deleteStore, nClusterConversionStatus ccs) throws nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nBaseClientException
	{
		nClusterRequest req = new nClusterRequest(nClusterRequest.sCreate, clusterName);
		req.setDeleteStore(deleteStore);
		// The request is marked synchronous, and the status callback is only called from this
		// method's polling loop.
		req.setSynchronous(true);
		nEvent r = writeEvent(req);
		if (r instanceof nClusterRequest)
		{
			nClusterRequest rsp = (nClusterRequest) r;
			// poll the server while it reports the cluster creation is still in progress
			while ((rsp.getCommand() == nClusterRequest.sConverting) )
			{
				try
				{
					// With a status callback the server is polled every 100 ms so progress is
					// reported often. Without one it is polled every 2000 ms. An interrupt only
					// cuts the current sleep short.
					if (ccs != null)
                        Thread.sleep(100);
                    else
    					Thread.sleep(2000);
				} catch (InterruptedException ex) {}

            // Each poll is a fresh command 2 request marked synchronous, like the original
            // request.
            req = new nClusterRequest(nClusterRequest.sConverting, clusterName);
            req.setSynchronous(true);
			r = writeEvent(req);
				if (r instanceof nClusterRequest)
                    {
					rsp = (nClusterRequest) r;
					if (ccs != null && rsp.getCommand() == nClusterRequest.sConverting)
                        {
                            String rrsp = rsp.getRemoteRealmName();
                            if (rrsp != null)
                                {
                                    // The progress string must hold four colon-separated fields:
                                    // realm name, queue size, event count and recover value, e.g.
                                    // "r1:10:200:1". Fewer fields make nextElement throw, and
                                    // non-numeric values make the parse calls throw, ending the
                                    // call.
                                    StringTokenizer stk = new StringTokenizer(rrsp, ":");
                                    String realm_name = stk.nextElement().toString();
                                    String queueSize = stk.nextElement().toString();
                                    String events = stk.nextElement().toString();
                                    String recover = stk.nextElement().toString();
                                    ccs.status(realm_name, Long.parseLong(queueSize), Long.parseLong(events), Integer.parseInt(recover));
                                }
                        }
                    }
				else
					break;
			}

			return;
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Adds the given realm to the cluster.
	 * @param realm the realm on which to perform the operation
	 * @param deleteDatastore the master or delete store flag sent with the request
	 * @throws nBaseClientException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public void addToCluster(nRealm realm, boolean deleteDatastore) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
	{
		nSecureRealm sr = new nSecureRealm(realm.getName(), realm.getProtocols());

		nClusterRequest req = new nClusterRequest(nClusterRequest.sAddMember, sr);
		req.setMasterOrDeleteStoreFlag(deleteDatastore);
		nEvent r = writeEvent(req);
		if (r instanceof nClusterRequest)
		{
			return;
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Joins a cluster.
	 * @param otherClusterName the name of the cluster to join
	 * @param realm the realm on which to perform the operation
	 * @param deleteDatastore the master or delete store flag sent with the request
	 * @throws nBaseClientException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public void joinCluster(String otherClusterName, nRealm realm, boolean deleteDatastore) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
	{
		nSecureRealm sr = new nSecureRealm(realm.getName(), realm.getProtocols());

		nClusterRequest req = new nClusterRequest(nClusterRequest.sInsertRequest, otherClusterName, sr);
		req.setMasterOrDeleteStoreFlag(deleteDatastore);
		nEvent r = writeEvent(req);
		if (r instanceof nClusterRequest)
		{
			return;
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Deletes a cluster.
	 * If no realm name is given the request is made for the realm this session is connected to.
	 * @param realmName The realm name to perform the delete cluster on
	 * @param cluster The cluster name to delete
	 * @param deleteStore does the admin session want the nodes to remove all data from the realm
	 * @throws nBaseClientException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public void deleteCluster(String realmName, String cluster, boolean deleteStore) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
	{
		nClusterRequest req;

		nSecureRealm sr = new nSecureRealm();
		// A null realm name targets the server realm of this session with command 40. A named
		// realm uses command 30. Both carry the cluster name and the delete-store flag.
		if (realmName == null)
		{
			sr.setName(super.getServerRealmName());
			req = new nClusterRequest(nClusterRequest.sDestroy, sr);
			req.setClusterName(cluster);
			req.setDeleteStore(deleteStore);
		}
		else
		{
			sr.setName(realmName);
			req = new nClusterRequest(nClusterRequest.sDelMember, sr);
			req.setClusterName(cluster);
			req.setDeleteStore(deleteStore);
		}
		nEvent r = writeEvent(req);
		if (r instanceof nClusterRequest)
		{
			return;
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * The argument named realmName is passed on as the cluster name, and the request targets the
	 * realm this session is connected to.
	 */
	public void deleteCluster(String realmName, boolean deleteStore) throws nBaseClientException, nSessionNotConnectedException, nSecurityException
	{
		deleteCluster(null, realmName, deleteStore);
	}

	/**
	 * Gets the cluster status .
	 * @return an nClusterRequest
	 * @throws nBaseClientException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public nClusterRequest getClusterStatus() throws nBaseClientException, nSessionNotConnectedException, nSecurityException
	{
		nClusterRequest rsp = null;

		nClusterRequest req = new nClusterRequest(nClusterRequest.sGetMembers);
		nEvent r = writeEvent(req);
		if (r instanceof nClusterRequest)
		{
			rsp = (nClusterRequest) r;
			return rsp;
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Add a remote Cluster Node.
	 * This is a convenience method that adds the realm using the given session and credentials.
	 * @param realm the realm reference
	 * @param session the session reference
	 * @param username - username of the session to use
	 * @param password - password of the username
	 */
	public void addRemoteClusterNode(nRealm realm, nSession session, String username, String password) throws nSecurityException, nNameSpaceConflictException, nRequestTimedOutException, nSessionPausedException, nIllegalArgumentException, nRealmUnreachableException, nSessionNotConnectedException, nRealmNotFoundException, nUnexpectedResponseException, nRealmAlreadyBoundException
	{
		// This delegates to addRealm with true. The given session and credentials are passed
		// through unchanged.
		addRealm(realm, session, true, username, password);
	}

	/**
	 * Sends a cluster request to the server
	 * @param cmdr request
	 * @throws nBaseClientException
	 */
	public void sendClusterRequest(nClusterRequest cmdr) throws nBaseClientException
	{

		nEvent r = writeEvent(cmdr);
		// A null reply is accepted as success, like an nClusterRequest reply.
		if (r == null)
		{
		}
		else if (r instanceof nClusterRequest)
		{
		}
		else if (r instanceof nSecurity)
		{
			nSecurity s = (nSecurity) r;
			throw new nSecurityException(s.getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}

	}

	/**
	 * adds a scheduler to the server
	 * @param name the name of the scheduler
	 * @param clazz the scheduler definition
	 * @param replicateOthers should this scheduler be replicated to other servers in the cluster
	 * @throws nBaseClientException
	 */
	public void addScheduler(String name, String clazz, boolean replicateOthers) throws nBaseClientException
	{
		nSchedulerRequest evt = new nSchedulerRequest(name, clazz, replicateOthers);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSchedulerRequest)
			return;
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		if (resp instanceof nExceptionEvent)
		{
			nExceptionEvent h = (nExceptionEvent) resp;
			throw nExceptionFactory.getException(h.getExceptionId(), h.getMessage());
		}
		throw new nBaseClientException("Unhandled response");
	}

	/**
	 * Deletes a scheduler
	 * @param taskName the name of the scheduler to delete
	 * @param replicateOthers should this change be propogated to other servers on the cluster
	 * @throws nBaseClientException
	 */
	public void delScheduler(String taskName, boolean replicateOthers) throws nBaseClientException
	{
		nSchedulerRequest evt = new nSchedulerRequest(taskName);
		evt.setClusterWide(replicateOthers);
		nEvent resp = writeEvent(evt);
		if (resp instanceof nSchedulerRequest)
			return;
		if (resp instanceof nSecurity)
			throw new nSecurityException(((nSecurity) resp).getMessage());
		// Unlike addScheduler, an nExceptionEvent reply is reported here as the generic
		// unhandled-response exception.
		throw new nBaseClientException("Unhandled response");
	}

	/**
	 * Get the current scheduler configuration
	 * @return schedueler configuration
	 * @throws nBaseClientException
	 */
	public nSchedulerConfiguration getSchedulerConfig() throws nBaseClientException
	{
		nEvent resp = writeEvent(new nSchedulerRequest());
		if (resp instanceof nSchedulerRequest)
		{
			nSchedulerRequest scedinfo = (nSchedulerRequest) resp;
			// The four parts of the reply are combined into one configuration object for the
			// caller.
			return new nSchedulerConfiguration(scedinfo.getCurrentConfig(), scedinfo.getHelp(), scedinfo.getTasks(),scedinfo.getTriggers());
		}
		else if (resp instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) resp).getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Create an admin session
	 * @param attr The session attributes
	 * @throws nIllegalArgumentException if the parameters are not valid
	 */
	protected nAdminSession(nSessionAttributes attr) throws nIllegalArgumentException
	{
		super(attr);
		// Follow-the-master is switched off on the caller's attributes object after the base
		// constructor has run. The caller's nSessionAttributes is changed by this.
		attr.setFollowTheMaster(false);
		isAdmin = true;

		//Replace the thread pool
		if (myThreadPool != null)
		{
			myThreadPool.close();
		}
		// The base session's pool is closed and replaced by a dedicated pool for this session.
		// Names come from a process-wide counter, e.g. "Admin-Push:0", then "Admin-Push:1".
		myThreadPool = new fThreadPool("Admin-Push:" + (sMyCount++), 1, 0, 0);
		// Override session and client channel factories
		sMyFactory = new nAdminEventFactory();
		// This registration is static, so each admin session created re-registers the admin event
		// factory for the whole process, not just for this session.
		nEventFactory.setInstance(new nAdminEventFactory(), 9);
	}

	/**
	 * Create an admin session
	 * @param sa the session attributes to use
	 * @param h the reconnect handler to use
	 * @param u the username
	 * @throws nIllegalArgumentException if the parameters are not valid
	 */
	protected nAdminSession(nSessionAttributes sa, nReconnectHandler h, String u) throws nIllegalArgumentException
	{
		this(sa, h, u, null);
	}

	/**
	 * Create a admin session
	 * @param sa the session attributes to use
	 * @param h the reconnect handler to use
	 * @param u the username
	 * @param p the password
	 * @throws nIllegalArgumentException if the parameters are not valid
	 */
	protected nAdminSession(nSessionAttributes sa, nReconnectHandler h, String u, String p) throws nIllegalArgumentException
	{
		super(sa, h, u, p);
		sa.setFollowTheMaster(false);
		isAdmin = true;

		//Replace the thread pool
		if (myThreadPool != null)
		{
			myThreadPool.close();
		}
		myThreadPool = new fThreadPool("Admin-Push:" + (sMyCount++), 1, 0, 0);
		// Override session and client channel factories
		sMyFactory = new nAdminEventFactory();
		nEventFactory.setInstance(new nAdminEventFactory(), 9);
	}

	/**
	 * Create an admin session
	 * @param sa the session attributes to use
	 * @param h the reconnect handler to use
	 * @throws nIllegalArgumentException if the parameters are not valid
	 */
	protected nAdminSession(nSessionAttributes sa, nReconnectHandler h) throws nIllegalArgumentException
	{
		super(sa, h);
		sa.setFollowTheMaster(false);
		isAdmin = true;
		//Replace the thread pool

		if (myThreadPool != null)
		{
			myThreadPool.close();
		}
		myThreadPool = new fThreadPool("Admin-Push:" + (sMyCount++), 1, 0, 0);
		// Override session and client channel factories
		sMyFactory = new nAdminEventFactory();
		nEventFactory.setInstance(new nAdminEventFactory(), 9);
	}

	/**
	 * Override reconnection logic to open a 2nd thread to allow the initial getconfiguration
	 * call.
	 */
	protected void reconnectToServer()
	{
		// Reconnection runs on a separate thread so that requests like getConfiguration can wait
		// for replies while reconnection continues.
		new ReconnectManager(this);
	}

	/**
	 * Used by the internal reconnection mechanism to re-establish the
	 * connections to the channels.
	 */
	private void reconnectToServerChannels()
	{
		super.reconnectToServer();
	}

	/**
	 * Always allows the new channel
	 */
	protected boolean handleNewChannel(nMakeChannel evt)
	{
		// Every new channel notification is accepted.
		return true;
	}

	/**
	 * Handle any session related asynchronous events that the server has sent
	 * to the client. Admin events are queued for the admin event queue, status
	 * events are pushed to their channel and anything else is passed to the session.
	 * @param evt The asychronous event
	 * @return true if the event was handled here, otherwise the session's result
	 */
	protected boolean handleAsynchronousEvents(nEvent evt)
	{
		// Events routed to adminQ are dropped when no admin event listener is registered, yet they
		// are still reported as handled. Only the default branch defers to the base session's
		// result.
		switch (evt.getId())
		{
			// Connection updates always go through the queue, so listener callbacks run on the
			// queue's thread and not on the thread that received the event.
			case nEventFactory.CHANNEL_CONNECTION_UPDATE:
			{
				if (adminQ != null)
					adminQ.push(evt);
			}
			break;
			case nEventFactory.STATUS_UPDATE:
			{
				nStatusEvent sev = (nStatusEvent) evt;
				nClientChannelList lst = super.findChannel(sev.getChannelAttributesId());
				if (lst != null)
				{
					try
          {
            // Status events are converted and pushed into the matching channel list. A failed push
            // is logged and not rethrown, and the event counts as handled even when no channel
            // list matches the id.
            lst.push(nPublishedTonConsumeEvent(sev),null);
          }
          catch (Exception e)
          {
            fLogger.log.report(fLogger.sFailure,"AdminSession error :"+e.toString());
          }
				}
				return true;
			}
			case nEventFactory.SET_CONFIG:
			{
				if (adminQ != null)
					adminQ.push(evt);
				return true;
			}
			case nEventFactory.LOG_MESSAGE:
			{
				// Log and audit events are queued only while both the matching listener and the
				// queue exist. Otherwise they are discarded here.
				if (myLogListener != null && adminQ != null)
				{
					adminQ.push(evt);
				}
				return true;
			}
			case nEventFactory.AUDIT_EVENT:
			{
				if (myAuditListener != null && adminQ != null)
				{
					adminQ.push(evt);
				}
				return true;
			}
			case nEventFactory.ADMIN_CONTAINER:
			{
				// The container is unwrapped before queuing, so processObject dispatches on the id
				// of the inner event, not on 100.
				if (adminQ != null)
					adminQ.push(((nAdminContainer)evt).getEvent());
				return true;
			}
			default:
			{
			}
			return super.handleAsynchronousEvents(evt);
		}
		return true;
	}

	/**
	 * Processing on the admin queue calls this instead of handleAsynchronousEvents. Going through
	 * this class's override again would push id 76 events back onto adminQ and loop them.
	 */
	private boolean superHandleAsynchronousEvents(nEvent evt)
	{
		return super.handleAsynchronousEvents(evt);
	}

	private class nAdminQueue implements fQueueHandler
	{
		private fProcessThreadedQueue processQ = null;
		private nAdminEventListener     listener = null;

		public nAdminQueue(nAdminEventListener lst)
		{
			listener = lst;
			// Events pushed here are handed to processObject by the threaded queue and not on the
			// pushing thread.
			processQ = new fProcessThreadedQueue(this, 100, 300, 5,"AdminEventQueue");
		}
		public void processObject(Object event, long seqId, boolean isTransient) throws IOException
		{
			nEvent evt = (nEvent) event;
			switch (evt.getId())
			{
				case nEventFactory.SET_CONFIG:
				{
					nConfiguration confev = (nConfiguration) evt;
					// Every registered config listener receives the full list of configuration
					// objects, called on the queue thread.
					for (int i = 0; i < myConfigListeners.size(); i++)
					{
						nConfigListener lst = myConfigListeners.elementAt(i);
						lst.go(confev.getConfigObjects());
					}
				}
				break;
				case nEventFactory.CHANNEL_CONNECTION_UPDATE:
				{
					nConnectionUpdate evt2 = (nConnectionUpdate) evt;
					// Updates with channel attributes id 0 describe client connections and go to
					// myListener. Every other update is handed to the base session's handling
					// through superHandleAsynchronousEvents, so it is not queued again.
					if (evt2.getChannelAttributesId() == 0L)
					{
						if (myListener != null)
						{
							// State 0 reports a new connection. Any other state reports a removal,
							// and the second argument of delConnection is true only when the state
							// is 2.
							if (evt2.getState() == nConnectionUpdate.add)
							{
								myListener.newConnection(evt2.getConnectionId(), evt2.getSubject(), evt2.getName(), evt2.getProtocol(), evt2.getJavaVersion(), evt2.getOSVersion(), evt2.getOSName(), evt2.getBuildName(), evt2.getBuildDate(),evt2.isMulticastEnabled(),evt2.requirePriorityConnection());
							}
							else
							{
								myListener.delConnection(evt2.getConnectionId(), (evt2.getState() == nConnectionUpdate.close));
							}
						}
					}
					else
					{
						superHandleAsynchronousEvents(evt2);
					}
				}
				break;
				case nEventFactory.LOG_MESSAGE:
					// Access, error and plugin messages arrive inside the log stream. They reach
					// their own listeners only while myLogListener is also set.
					if (myLogListener != null)
					{
						nLogEvent lev = (nLogEvent) evt;
						String msg = lev.getMessage();
						// Prefix tags route a message to a specific listener. Each substring
						// length equals its tag length: "{fLogger}" is 9, "{Access}" and
						// "{Plugin}" are 8, "{Error}" is 7. A message that starts with "{" but has
						// none of these tags is dropped.
						if (msg.startsWith("{"))
						{
							if (msg.startsWith("{fLogger}"))
							{
								report(myLogListener, msg.substring(9));
							}
							else if (msg.startsWith("{Access}"))
							{
								if (myAccessListener != null)
									report(myAccessListener, msg.substring(8));
							}
							else if (msg.startsWith("{Error}"))
							{
								if (myErrorListener != null)
									report(myErrorListener, msg.substring(7));
							}
							else if (msg.startsWith("{Plugin}"))
							{
								if (myPluginListener != null)
									report(myPluginListener, msg.substring(8));
							}
						}
						else
						{
							report(myLogListener, msg);
						}
					}
					break;
				case nEventFactory.AUDIT_EVENT:
					if (myAuditListener != null)
					{
						nAuditEvent aev = (nAuditEvent) evt;
						myAuditListener.report(aev);
					}
					break;
				default:
					// The listener is null after close, so events processed late are discarded.
					if(listener != null)
					{
						listener.adminEvent((nEvent)event);
					}
					break;
			}
		}
		/**
		 * High and low watermark notifications are ignored, so the queue applies no back-pressure
		 * to the session.
		 */
		public void reachedLWM()
		{

		}
		public void reachedHWM()
		{

		}
		public void push(nEvent evt)
		{
			processQ.push(evt);
		}
		public void close()
		{
			processQ.close();
			// The listener is cleared after the queue closes, so no further default events are
			// delivered.
			listener = null;
		}
	}
	/**
	 * Report the log message to the specified listener, one line at a time
	 * @param lst the listener to report to
	 * @param msg the message to report
	 */
	private void report(fLogListener lst, String msg)
	{
		// The message is split on "\n" and each line is trimmed. The lines are reported last line
		// first, e.g. "a\nb\n" reports "b" and then "a". A message with no newline is reported as
		// a single call, untrimmed.
		int startFrom = msg.indexOf("\n");
		if (startFrom == -1)
		{
			lst.report(msg);
		}
		else
		{
			Vector<String> v = new Vector<String> ();
			String str = msg;
			while (startFrom != -1)
			{
				v.addElement(str.substring(0, startFrom).trim());
				str = str.substring(startFrom + 1);
				startFrom = str.indexOf("\n");
			}
			if (str.length() != 0)
			{
				v.addElement(str.trim());
			}
			// The loop counts down so that lines are reported in reverse order of their position
			// in the message.
			for (int i = v.size(); i != 0; i--)
			{
				lst.report(v.elementAt(i - 1));
			}
		}
	}

	/**
	 * Removes a member from one or more Security Groups.
	 * @param sge the group event
	 * @return void
	 * @throws nBaseClientException
	 */
	public void removeAclGroupMember(nGroupEvent sge) throws nBaseClientException
	{
		nEvent r = writeEvent(sge);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else if (r instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) r).getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Removes a member from a Security Group.
	 * @param grpName the name of the group
	 * @param memberName the name of the member to remove
	 * @return void
	 * @throws nBaseClientException
	 */
	public void removeAclGroupMember(String grpName, String memberName) throws nBaseClientException
	{
		nGroupEvent evt = new nGroupEvent(nGroupEvent.REMOVE_GROUP_MEMBER);
		evt.setGroupNames(new String[] { grpName });
		evt.setMemberNames(new String[] { memberName });
		nEvent r = writeEvent(evt);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Removes a collection of members from a Security Group.
	 * @param grpName the name of the group to remove the members from
	 * @param members the members to be removed
	 * @throws nBaseClientException
	 */
	public void removeAclGroupMembers(String grpName, String[] members) throws nBaseClientException
	{
		nGroupEvent evt = new nGroupEvent(nGroupEvent.REMOVE_GROUP_MEMBER);
		evt.setGroupNames(new String[] { grpName });
		evt.setMemberNames(members);
		nEvent r = writeEvent(evt);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * removes a collection of members from one or more Security Groups.
	 * @param grpNames the names of the groups to remove the members from
	 * @param members the members to be removed
	 * @return void
	 * @throws nBaseClientException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nSecurityException
	 */
	public void removeAclGroupMembers(String[] grpNames, String[] members) throws nBaseClientException, nSessionPausedException, nSessionNotConnectedException, nSecurityException
	{
		nGroupEvent GrpEvent = new nGroupEvent(nGroupEvent.REMOVE_GROUP_MEMBER);
		GrpEvent.setGroupNames(grpNames);
		GrpEvent.setMemberNames(members);
		nEvent r = writeEvent(GrpEvent);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}
	}

	/**
	 * Adds a member to one or more Security Groups.
	 * @param SgEvent the security group event
	 * @return void
	 * @throws nBaseClientException
	 */
	public void AddAclGroupMember(nGroupEvent SgEvent) throws nBaseClientException
	{
		nEvent r = writeEvent(SgEvent);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else if (r instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) r).getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Adds a member to a Security Group.
	 * @param grpName the name of the group to add to
	 * @param member the member to add
	 * @return void
	 * @throws nBaseClientException
	 */
	@Deprecated
	public void AddAclGroupMember(String grpName, fSubject member) throws nBaseClientException
	{
		nGroupEvent evt = new nGroupEvent(nGroupEvent.ADD_GROUP_MEMBER);
		evt.setGroupNames(new String[] { grpName });
		// The single member is wrapped in a one-element vector, which is the form the group event
		// accepts.
		Vector<fSubject> v = new Vector<fSubject> ();
		v.add(member);
		evt.setMembers(v);
		nEvent r = writeEvent(evt);
		if (r instanceof nGroupEvent)
		{
			return;
		}
		else
		{
			if (r instanceof nSecurity)
			{
				throw new nSecurityException(((nSecurity) r).getMessage());
			}
			else
			{
				throw new nBaseClientException("Unhandled response");
			}
		}

	}

	/**
	 * Returns the queue object corresponding to the channel attributes
	 * @param chan the channel attributes
	 * @return the queue object
	 * @throws Exception
	 */
	public nQueue getQueue(nChannelAttributes chan) throws Exception
	{
		// This exposes the base session's queue construction to admin callers.
		return super.constructQueue(chan);
	}

	/**
	 * Get the zone information for this session
	 * @return the zone object, or null if there is no zone
	 */
	public nZone getZone() throws nBaseClientException
	{
		nEvent evt = new nZoneEvent(nZoneEvent.ZONE_GET);
		nEvent r = writeEvent(evt);
		if (r instanceof nZoneEvent)
		{
			nZoneEvent res = (nZoneEvent) r;
			// A reply with a null zone name means the session is in no zone.
			if (res.getZoneName() != null)
			{
				return new nZone(res.getZoneName(), res.getUniqueIdentifier());
			}
			else
			{
				return null;
			}
		}
		else if (r instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) r).getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Join the specified zone
	 * @param z the zone to join
	 * @throws nBaseClientException
	 * @throws nAdminIllegalArgumentException thrown if the request was rejected by the server
	 */
	public void joinZone(nZone z) throws nBaseClientException, nAdminIllegalArgumentException
	{
		nZoneEvent evt = new nZoneEvent(nZoneEvent.ZONE_SET, z.getName(), z.getUniqueIdentifier());
		nEvent r = writeEvent(evt);
		if (r instanceof nZoneEvent)
		{
			// On success, the request event, not the reply, is passed straight to the admin
			// listener on the caller's thread without going through the queue.
			if (myAdminListener != null)
				myAdminListener.adminEvent(evt);
			return;
		}
		else if (r instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) r).getMessage());
		}
		else if (r instanceof nExceptionEvent)
		{
			// A server rejection arrives as nExceptionEvent and is turned into
			// nAdminIllegalArgumentException.
			throw new nAdminIllegalArgumentException(((nExceptionEvent) r).getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	/**
	 * Leave the specified zone
	 * @param z the zone to leave
	 * @throws nBaseClientException
	 * @throws nAdminIllegalArgumentException thrown if the request was rejected by the server
	 */
	public void leaveZone(nZone z) throws nBaseClientException, nAdminIllegalArgumentException
	{
		nZoneEvent evt = new nZoneEvent(nZoneEvent.ZONE_REMOVE, z.getName(), z.getUniqueIdentifier());
		nEvent r = writeEvent(evt);
		if (r instanceof nZoneEvent)
		{
			// On success, the request event, not the reply, is passed straight to the admin
			// listener on the caller's thread without going through the queue.
			if (myAdminListener != null)
				myAdminListener.adminEvent(evt);
			return;
		}
		else if (r instanceof nSecurity)
		{
			throw new nSecurityException(((nSecurity) r).getMessage());
		}
		else if (r instanceof nExceptionEvent)
		{
			throw new nAdminIllegalArgumentException(((nExceptionEvent) r).getMessage());
		}
		else
		{
			throw new nBaseClientException("Unhandled response");
		}
	}

	public class ReconnectManager extends Thread
	{
		final nAdminSession mySession;

		public ReconnectManager(nAdminSession s)
		{
			mySession = s;
			// The thread starts from its own constructor, so creating a ReconnectManager begins
			// reconnection at once.
			start();
		}

		public void run()
		{
			try
			{
				// The configuration is requested again only if getConfiguration was called earlier
				// on this session, so its listeners keep receiving updates after a reconnect.
				if (hasRequestedConfiguration)
				{
					getConfiguration();
				}
			}
			catch (Exception ce)
			{
			}

			// Each re-subscription is attempted separately and its failure is ignored, so one
			// failure does not stop the later steps or the channel reconnection.
			try
			{
				if (myListener != null)
				{
					addConnectionListener(myListener);
				}
			}
			catch (Exception te)
			{

			}

			try
			{
				if (myLogListener != null)
				{
					addLogListener(myLogListener);
				}
			}
			catch (Exception te)
			{

			}

			try
			{
				if (myAuditListener != null)
				{
					// On reconnect the audit subscription is always sent with dontClearHistory
					// false, whatever the caller passed originally.
					addAuditListener(myAuditListener,false);
				}
			}
			catch (Exception te)
			{

			}

			// Channels are re-established last, after the admin subscriptions above have been sent
			// again.
			mySession.reconnectToServerChannels();
		}
	}


	/**
	 * Returns the helper that turns the realm's durable descriptions into client durables.
	 */
	public nDurableHelper getDurableHelper()
	{
		return getDurableManagerHelper();
	}

	/**
	 * Sets the number of threads delivering this session's events (its admin push pool).
	 */
	public void setThreadPoolSize(int aSize)
	{
		if (myThreadPool != null)
		{
			myThreadPool.setSize(aSize);
		}
	}

	/**
	 * Returns the channel for the given attributes; the same as getChannel.
	 */
	public nChannel getOrCreateChannel(nChannelAttributes cattrib) throws Exception
	{
		return getChannel(cattrib);
	}

	/**
	 * Returns the channel object for the given channel attributes
	 * @param cattrib the channel attributes
	 * @return the channel object
	 * @throws Exception
	 */
	public nChannel getChannel(nChannelAttributes cattrib) throws Exception
	{
		// This exposes the base session's channel construction to admin callers.
		return super.constructChannel(cattrib);
	}

	/**
	 * Closes this session and the admin event queue.
	 */
	public void close()
	{    
		// The base session is closed before the admin queue.
		super.close();
		if(adminQ != null)
		{
			adminQ.close();
		}
	}

	/**
	 * Closes the session internals and the admin event queue.
	 */
	protected void mainClose()
	{
		// The base internals are closed before the admin queue.
		super.mainClose();
		if(adminQ != null)
		{
			adminQ.close();
		}
	}
	
	public void setGroupListener(nDataGroupListener lst)
    {
        myGroupListener = lst;
    }
    
    public nDataGroupListener getGroupListener()
    {
        return myGroupListener;
    }
    
    /**
     * @param adminAsyncDataSet The nAdminAsyncDataSet to add
     */
    public void addStatusListener(nAdminAsyncDataSet adminAsyncDataSet)
    {
        try
        {
            // The reply is ignored. Send failures are printed and not passed to the caller.
            this.writeEvent(adminAsyncDataSet);
        }
        catch (nSessionNotConnectedException e)
        {
            e.printStackTrace();
        }
        catch (nRequestTimedOutException e)
        {
            e.printStackTrace();
        }
        catch (nSessionPausedException e)
        {
            e.printStackTrace();
        }
    }
}
