package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueHandler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.ConnectionFactory;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelImpl;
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
import com.zalvavio.nirvana.client.nSessionAlreadyInitialisedException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.nAdmin.eventhandlers.EventHandlerInitialiserAdmin;
import com.zalvavio.nirvana.nAdmin.events.ServerStatusEvent;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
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
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The nAdminSession provides administrative access to Universal Messaging. The
 * nSession object provides all functionality required to connect to an
 * Universal Messaging server.
 * <p>
 * Calling one of the init() methods results in the administration session
 * connecting to the Universal Messaging server and starts the pushing of
 * incoming events to the session's listener. Incoming events can be handled by
 * either:
 * <ul>
 * <li>Registering an nStatusListener to receive status events.
 * <li>Registering an nAdminEventListener to receive the many administration
 * events supported by Universal Messaging.
 * </ul>
 */
public class nAdminSession extends nSession
{
    private nConnectionListener myListener = null;
    private nAdminPush adminQ = null;
    private final Vector<nConfigListener> myConfigListeners = new Vector<nConfigListener>();
    private fLogListener myLogListener = null;
    private fLogListener myAccessListener = null;
    private fLogListener myErrorListener = null;
    private fLogListener myPluginListener = null;
	/**
	 * Field initialisers run after the nSession constructor, so myConnectionManager is already set
	 * here. Its store manager must be an nStoreManagerImpl, or the cast fails during construction.
	 */
	private final nStoreManagerImpl myStoreManager = (nStoreManagerImpl) myConnectionManager.getStoreManager();
	
    private boolean hasRequestedConfiguration = false;

    /**
     * Installs the admin connection factory when this class is loaded. This is a static setting,
     * so it applies to connections made afterwards through ConnectionFactory.
     */
    static
    {
        ConnectionFactory.setConnectionFactory(new AdminConnectionFactory());
    }

    /**
     * Sends a diagnostic request to the Universal Messaging server.
     * 
     * @param command
     *            the request to be executed.
     * @return the results of the diagnostic command
     * @exception nBaseClientException
     *                for server side errors
     */
    public String diagnosticRequest(int command) throws nBaseClientException
    {
        // Runs the command with an empty filter specification.
        return diagnosticRequest(command, "");
    }

    /**
     * Sends a diagnostic request to the Universal Messaging server.
     * 
     * @param command
     *            the request to be executed.
     * @param filterSpecification
     *            the filters for the diagnostic command
     * @return the results of the diagnostic command
     * @exception nBaseClientException
     *                for server side errors
     */
    public String diagnosticRequest(int command, String filterSpecification) throws nBaseClientException
    {
        nDiagEvent evt = new nDiagEvent(command);
        evt.setMessages(filterSpecification);
        nEvent s = writeEvent(evt);
        
        if (s instanceof nDiagEvent)
        {
            // Only a diagnostic reply carries results. A security reply is thrown. Any other reply
            // is reported as a returned text, not as an exception.
            return ((nDiagEvent) s).getMessages();
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else
        {
            return "Unknown response from server"; 
        }
    }

    /**
     * Sets the server side timeouts for this session. This does not effect any
     * other session.
     * 
     * @param networkContinuity
     *            timeout in milli's to detect network failure
     * @param eventWait
     *            how long to wait for an event in milli's
     * @param writeTime
     *            timeout in milli's for writes to the client
     * @param persistentWrite
     *            timeout for persistent writes in milli's
     * @param eventWaitRetry
     *            number of retries for eventWait
     * @param writeRetry
     *            number of retries for writeTimeout
     * @param persistentRetry
     *            number of persistent storage retries
     * @param eventRetry
     *            number of capacity retries
     * @param persistentReadRetry
     *            number of persistent read retries
     */
    public void setClientTimeouts(long networkContinuity, long eventWait, long writeTime, long persistentWrite, int eventWaitRetry, int writeRetry,
            int persistentRetry, int eventRetry, int persistentReadRetry) throws nBaseClientException
    {
        nTimeOutUpdate to = new nTimeOutUpdate(networkContinuity, eventWait, writeTime, persistentWrite, eventWaitRetry, writeRetry, persistentRetry,
                eventRetry, persistentReadRetry);
        // The server's reply is discarded.
        writeEvent(to);
    }

    /**
     * set the new security controls for the channel.
     * 
     * @param channel
     *            the channel to set the acl for
     */
    public void setChannelACL(nSecureChannel channel) throws nBaseClientException
    {
        // The channel is identified to the server by its unique id from the channel attributes.
        nEvent retval = writeEvent(new nSecurityEvent(50, channel.getAttributes().getUniqueId(), channel.getACL()));
        if (retval instanceof nSecurityEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) retval;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
    }

    /**
     * sets the new security controls for the channel.
     * 
     * @param channel
     *            the channel to set the acl for
     * @param acl
     *            the new controls for this channel
     */
    public void setChannelACL(nChannelAttributes channel, fAclList acl) throws nBaseClientException
    {
        nEvent retval = writeEvent(new nSecurityEvent(50, channel.getUniqueId(), acl));
        if (retval instanceof nSecurityEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) retval;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
    }

    /**
     * set the new security controls for the interface.
     * 
     * @param channel
     *            the interface to set the acl for
     */
    public void setInterfaceACL(fDriverConfig channel) throws nBaseClientException
    {
        // Interfaces are identified by name, not by an id as channels are.
        nEvent retval = writeEvent(new nSecurityEvent(62, channel.getName(), channel.getACL()));
        if (retval instanceof nSecurityEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) retval;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
    }

    /**
     * sets the new security controls for the interface.
     * 
     * @param channel
     *            the interface to set the acl for
     * @param acl
     *            the new controls for this interface
     */
    public void setInterfaceACL(String channel, fAclList acl) throws nBaseClientException
    {
        nEvent retval = writeEvent(new nSecurityEvent(62, channel, acl));
        if (retval instanceof nSecurityEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) retval;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
    }

    /**
     * returns a list of the plugins installed in the realm.
     * 
     * @return the list of plugins and configuration that this realm supports.
     */
    public Vector getPluginConfiguration() throws nBaseClientException
    {
        nPluginRequest ds = new nPluginRequest();
        nEvent s = writeEvent(ds);
        if (s instanceof nPluginRequest)
        {
            return ((nPluginRequest) s).getConfiguration();
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    /**
     * adds ACL entries for the given user names.
     * 
     * @param entries
     *            the ACL to add
     */
    public void addACLs(fAclEntry[] entries, String usernames[]) throws nBaseClientException
    {
        // Defaults addOrReplace and flagsValue to true.
        addACLs(entries, usernames, true, true);
    }

    public void addACLs(fAclEntry[] entries, String usernames[], boolean addOrReplace, boolean flagsValue) throws nBaseClientException
    {
        // These are per-user entries, not realm entries.
        addACLs(entries, usernames, addOrReplace, flagsValue, false);
    }
    
    public void replaceAllACLs(fAclEntry[] entries, String usernames[], boolean addOrReplace, boolean flagsValue) throws nBaseClientException
    {
        // Sends the same request code as modRealmACL, but with user names and per-user scope.
        nACLEntryRequests event = new nACLEntryRequests((byte) 1, entries, usernames, addOrReplace, flagsValue, false);
        nEvent s = writeEvent(event);
        if (s instanceof nACLEntryRequests)
        {
            return;
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    
    
    /**
     * adds ACL entries for the given user names.
     * 
     * @param entries
     *            the ACL to add
     */
    public void addACLs(fAclEntry[] entries, String usernames[],boolean addOrReplace, boolean flagsValue, boolean isRealm) throws nBaseClientException
    {
        nACLEntryRequests event = new nACLEntryRequests((byte) 0, entries, usernames, addOrReplace, flagsValue, isRealm);
        nEvent s = writeEvent(event);
        if (s instanceof nACLEntryRequests)
        {
            return;
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    /**
     * removes ACL entries for the given user names.
     * 
     * @param entries
     *            the ACL's to delete
     */
    public void delACLs(fAclEntry[] entries, String usernames[]) throws nBaseClientException
    {
        // Defaults addOrReplace and flagsValue to true, as addACLs does.
        delACLs(entries,usernames,true,true);
    }

    /**
     * removes ACL entries for the given user names.
     * 
     * @param entries
     *            the ACL's to delete
     */
    public void delACLs(fAclEntry[] entries, String usernames[],boolean addOrReplace, boolean flagsValue) throws nBaseClientException
    {
        delACLs(entries,usernames,addOrReplace,flagsValue,false);
    }
    
    /**
     * removes ACL entries for the given user names.
     * 
     * @param entries
     *            the ACL's to delete
     */
    public void delACLs(fAclEntry[] entries, String usernames[],boolean addOrReplace, boolean flagsValue, boolean isRealm) throws nBaseClientException
    {
        nACLEntryRequests event = new nACLEntryRequests((byte) 2, entries, usernames, addOrReplace, flagsValue, isRealm);
        nEvent s = writeEvent(event);
        if (s instanceof nACLEntryRequests)
        {
            return;
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    /**
     * adds ACL entries to the realm.
     * 
     * @param entries
     *            the ACL to add
     */
    public void addRealmACL(fAclEntry[] entries) throws nBaseClientException
    {
        // Realm entries carry no user names, and both flags are false.
        nACLEntryRequests event = new nACLEntryRequests((byte) 0, entries, null, false, false, true);
        nEvent s = writeEvent(event);
        if (s instanceof nACLEntryRequests)
        {
            return;
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    /**
     * removes ACL entries from the realm.
     * 
     * @param entries
     *            the ACL's to delete
     */
    public void delRealmACL(fAclEntry[] entries) throws nBaseClientException
    {
        nACLEntryRequests event = new nACLEntryRequests((byte) 2, entries, null, false, false, true);
        nEvent s = writeEvent(event);
        if (s instanceof nACLEntryRequests)
        {
            return;
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    /**
     * modifies ACL entries of the realm.
     * 
     * @param entries
     *            the ACL's to modify
     */
    public void modRealmACL(fAclEntry[] entries) throws nBaseClientException
    {
        nACLEntryRequests event = new nACLEntryRequests((byte) 1, entries, null, false, false, true);
        nEvent s = writeEvent(event);
        if (s instanceof nACLEntryRequests)
        {
            return;
        }
        else if (s instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) s;
            throw new nSecurityException(ns.getMessage());
        }
        else if (s instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) s;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + s.getClass().toString());
        }
    }

    /**
     * set the new security controls for the realm.
     * 
     * @param realm
     *            the realm to set the acl for
     */
    public void setRealmACL(nSecureRealm realm) throws nBaseClientException
    {
        // The realm request carries no target name, so it applies to the realm this session is
        // connected to.
        nEvent retval = writeEvent(new nSecurityEvent(51, null, realm.getACL()));
        if (retval instanceof nSecurityEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            nExceptionEvent ne = (nExceptionEvent) retval;
            throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unknown response" + retval.getClass().toString());
        }
    }

    /**
     * adds an remote interest entry to the server.
     * 
     * @param interest
     *            the remote interest entry to add.
     * @throws nBaseClientException
     */
    public void addRemoteInterestEntry(nRemoteInterestEntry interest) throws nBaseClientException
    {
        nEvent retval = writeEvent(new nRemoteInterestEvent(0, interest));
        if (retval instanceof nRemoteInterestEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            throw nExceptionFactory.getException(((nExceptionEvent) retval).getExceptionId(), ((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nUnexpectedResponseException("Unknown response " + retval.getClass().toString());
        }
    }

    /**
     * adds a collection of remote interest entries to the server.
     * 
     * @param interests
     *            the remote interest entries to add.
     * @throws nBaseClientException
     */
    public void addRemoteInterestEntries(Collection<nRemoteInterestEntry> interests) throws nBaseClientException
    {
        nEvent retval = writeEvent(new nRemoteInterestEvent(0, interests));
        if (retval instanceof nRemoteInterestEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            throw nExceptionFactory.getException(((nExceptionEvent) retval).getExceptionId(), ((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nUnexpectedResponseException("Unknown response " + retval.getClass().toString());
        }
    }

    /**
     * removes a remote interest entry from the server.
     * 
     * @param interest
     *            the remote interest entry to remove.
     * @throws nBaseClientException
     */
    public void removeRemoteInterestEntry(nRemoteInterestEntry interest) throws nBaseClientException
    {
        nEvent retval = writeEvent(new nRemoteInterestEvent(1, interest));
        if (retval instanceof nRemoteInterestEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            throw nExceptionFactory.getException(((nExceptionEvent) retval).getExceptionId(), ((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nUnexpectedResponseException("Unknown response " + retval.getClass().toString());
        }
    }

    /**
     * removes a collection of remote interest entries from the server.
     * 
     * @param interests
     *            the remote interest entries to remove.
     * @throws nBaseClientException
     */
    public void removeRemoteInterestEntries(Collection<nRemoteInterestEntry> interests) throws nBaseClientException
    {
        nEvent retval = writeEvent(new nRemoteInterestEvent(1, interests));
        if (retval instanceof nRemoteInterestEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            throw nExceptionFactory.getException(((nExceptionEvent) retval).getExceptionId(), ((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nUnexpectedResponseException("Unknown response " + retval.getClass().toString());
        }
    }

    /**
     * requests the remote interest entries known to the server.
     * 
     * @return an iterator over the remote interest entries.
     * @throws nBaseClientException
     */
    public Iterator<nRemoteInterestEntry> getRemoteInterestEntries() throws nBaseClientException
    {
        nEvent retval = writeEvent(new nRemoteInterestEvent(2));
        if (retval instanceof nRemoteInterestEvent)
        {
            return ((nRemoteInterestEvent) retval).iterator();
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            throw nExceptionFactory.getException(((nExceptionEvent) retval).getExceptionId(), ((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nUnexpectedResponseException("Unknown response " + retval.getClass().toString());
        }
    }

    /**
     * Stops the named interface on this server.
     * 
     * @param interfaceID
     *            the name of the interface to stop.
     * @exception nSessionNotConnectedException
     *                if not connected
     * @exception nSessionPausedException
     *                if the session is paused pending failover
     * @exception nRequestTimedOutException
     *                if no response is received from server within request
     *                timeout
     */
    public void stopInterface(String interfaceID) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        nControlAdapters s = new nControlAdapters(interfaceID, 0);
        // The reply is ignored. Only failures raised by writeEvent itself reach the caller.
        writeEvent(s);
    }

    /**
     * Start the named interface on this server.
     * 
     * @param interfaceID
     *            the name of the interface to start.
     * @exception nSessionNotConnectedException
     *                if not connected
     * @exception nSessionPausedException
     *                if the session is paused pending failover
     * @exception nRequestTimedOutException
     *                if no response is received from server within request
     *                timeout
     */
    public void startInterface(String interfaceID) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
    {
        nControlAdapters s = new nControlAdapters(interfaceID, 1);
        // The reply is ignored. Only failures raised by writeEvent itself reach the caller.
        writeEvent(s);
    }

    /**
     * returns the list of configurations for the interfaces.
     * 
     * @return the list of configuration objects describing the interfaces.
     * @exception nSessionNotConnectedException
     *                if not connected
     * @exception nSessionPausedException
     *                if the session is paused pending failover
     * @exception nRequestTimedOutException
     *                if no response is received from server within request
     *                timeout
     */
    public Vector getInterfaces() throws nBaseClientException
    {
        nGetAdapters ga = new nGetAdapters();
        nEvent s = writeEvent(ga);
        if (s instanceof nGetAdapters)
        {
            return ((nGetAdapters) s).getAdapters();
        }
        else
        {
            // Security and exception replies are not told apart here. Every reply other than
            // nGetAdapters gives the same generic error.
            throw new nBaseClientException("Unknown response");
        }
    }

    /**
     * adds a new interface; the name assigned by the server is set on the
     * given configuration.
     * 
     * @param interfaceConfiguration
     *            the configuration of the interface to add.
     * @exception nSessionNotConnectedException
     *                if not connected
     * @exception nUnexpectedResponseException
     *                if an unexpected event is received
     * @exception nSessionPausedException
     *                if the session is paused pending failover
     * @exception nRequestTimedOutException
     *                if no response is received from server within request
     *                timeout
     */
    public void addInterface(fDriverConfig interfaceConfiguration) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        nManageAdapters ds = new nManageAdapters(interfaceConfiguration, 0, 0);
        nEvent s = writeEvent(ds);
        if (s instanceof nExceptionEvent)
        {
            // Any exception reply from the server becomes an nUnexpectedResponseException carrying
            // the server message.
            throw new nUnexpectedResponseException(((nExceptionEvent) s).getMessage());
        }
        else if (s instanceof nManageAdapters)
        {
            // The server may assign the interface name. It is copied back onto the caller's
            // configuration object.
            interfaceConfiguration.setName(((nManageAdapters) s).getConfig().getName());
        }
        else
        {
            throw new nUnexpectedResponseException("Unknown response");
        }
    }

    /**
     * modifies an existing interface.
     * 
     * @param interfaceConfiguration
     *            the new configuration of the interface.
     * @exception nSessionNotConnectedException
     *                if not connected
     * @exception nUnexpectedResponseException
     *                if an unexpected event is received
     * @exception nSessionPausedException
     *                if the session is paused pending failover
     * @exception nRequestTimedOutException
     *                if no response is received from server within request
     *                timeout
     */
    public void modInterface(fDriverConfig interfaceConfiguration) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        nManageAdapters ds = new nManageAdapters(interfaceConfiguration, 2, 0);
        nEvent s = writeEvent(ds);
        // Only the reply type is checked. Its contents are not read back into the configuration.
        if (!(s instanceof nManageAdapters))
        {
            throw new nUnexpectedResponseException("Unknown response");
        }
    }

    /**
     * deletes an interface.
     * 
     * @param interfaceConfiguration
     *            the configuration of the interface to delete.
     * @exception nSessionNotConnectedException
     *                if not connected
     * @exception nUnexpectedResponseException
     *                if an unexpected event is received
     * @exception nSessionPausedException
     *                if the session is paused pending failover
     * @exception nRequestTimedOutException
     *                if no response is received from server within request
     *                timeout
     */
    public void delInterface(fDriverConfig interfaceConfiguration) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        nManageAdapters ds = new nManageAdapters(interfaceConfiguration, 1, 0);
        nEvent s = writeEvent(ds);
        if (!(s instanceof nManageAdapters))
        {
            throw new nUnexpectedResponseException("Unknown response");
        }
    }

    /**
     * Forces a client to disconnect.
     * 
     * @param clientname
     *            the client name to disconnect
     * @param forced
     *            whether to forcially disconnect if client is not connected
     *            cleanly
     * @param notifyClient
     *            whether to notify the client before disconnecting
     */
    
    public void disconnectConnection(String clientname, boolean forced, boolean notifyClient) throws nBaseClientException
    {
        // The reply is ignored. Only failures raised by writeEvent itself are reported.
        writeEvent(new nDisconnectionRequestEvent(clientname, forced, notifyClient));
    }

    /**
     * Performs a defrag on the named durable
     * 
     * @param durableName
     *            the channel/queue to defrag
     */
    public void defragStorage(String durableName) throws nBaseClientException
    {
        writeEvent(new nChannelMaintenance(durableName));
    }

    /**
     * Tells the server to start a new audit log file.
     */
    public void rollAuditLog() throws nBaseClientException
    {
        writeEvent(new nChannelMaintenance(true));
    }

    /**
     * Gets a vector of join information.
     * 
     * @return a vector of join information objects
     */
    public Vector getJoinInformation() throws nBaseClientException
    {
        nGetJoin nj = new nGetJoin();
        nEvent t = writeEvent(nj);
        if (t instanceof nGetJoin)
        {
            return ((nGetJoin) t).getJoinInfo();
        }
        else
        {
            throw new nBaseClientException("Unknown response");
        }
    }

    /**
     * Registers a connection listener with the session.
     * 
     * @param myListener
     *            the nConnectionListener to register
     */
    public void addConnectionListener(nConnectionListener myListener) throws nBaseClientException
    {
        // A null listener is ignored and no request is sent.
        if (myListener != null)
        {
            this.myListener = myListener;
            // The subscription uses attributes with unique id -1 rather than a real channel.
            com.zalvavio.nirvana.base.nChannelAttributes nca = new com.zalvavio.nirvana.base.nChannelAttributes();
            nca.setUniqueId(-1L);
            writeEvent(new nConnectionSubscribe(nca, true));
        }
    }
    
    /**
     * Closes the push queue and drops the admin listener. The adminQ null check makes a second
     * call a no-op, which matters because both close() and mainClose() call this.
     */
    private void delAdminEventListener()
    {
    	if(adminQ != null)
    	{
    		adminQ.close();
    		adminQ = null;
    		
    		myAdminListener=null;
    	}
    }
    /**
     * Removes a listener for connection and disconnection events.
     * 
     * @param myListener
     *            The nConnectionListener to remove.
     */
    public void delConnectionListener(nConnectionListener myListener) throws nBaseClientException
    {
        // The unsubscribe request is sent only while a connection listener is held.
        if (this.myListener != null)
        {
            this.myListener = null;
            com.zalvavio.nirvana.base.nChannelAttributes nca = new com.zalvavio.nirvana.base.nChannelAttributes();
            nca.setUniqueId(-1L);
            writeEvent(new nConnectionSubscribe(nca, false));
        }
    }

    /**
     * Registers an listener to be called upon changes to the configuration.
     * 
     * @param myListener
     *            the nConfigLinstener to inform upon changes to configiration
     */
    public void addConfigListener(nConfigListener myListener) throws nBaseClientException
    {
        // Config listeners are kept locally and called when configuration change events arrive. A
        // listener added twice is called twice.
        myConfigListeners.addElement(myListener);
    }

    /**
     * Registers a listener for log events.
     * 
     * @param myLogListener
     *            the LogLinstener to send log events to
     */
    public void addLogListener(fLogListener myLogListener)
    {
        // The listener is stored even if registration fails, so the reconnect thread will try to
        // register it again. Failures are logged only at debug level.
        this.myLogListener = myLogListener;
        try
        {
            writeEvent(new nLogEvent(true));
        }
        catch (Exception e)
        {
            nConstants.logger.debug("Failed to register log listener.", e);
        }
    }

    /**
     * Registers a listener for wire events.
     * 
     * @param myAccessListener
     *            the AccessLinstener to send wire events to
     */
    public void addAccessListener(fLogListener myAccessListener)
    {
        // No request goes to the server. Access messages arrive only through the log event stream.
        this.myAccessListener = myAccessListener;
    }

    /**
     * Registers a listener for errors.
     * 
     * @param myErrorListener
     *            the ErrorLinstener to send errors to
     */
    public void addErrorListener(fLogListener myErrorListener)
    {
        // No request goes to the server. Error messages arrive only through the log event stream.
        this.myErrorListener = myErrorListener;
    }

    /**
     * Registers a listener for plugin events.
     * 
     * @param myPluginListener
     *            the PlugingLinstener to send plugin events to
     */
    public void addPluginListener(fLogListener myPluginListener)
    {
        // No request goes to the server. Plugin messages arrive only through the log event stream.
        this.myPluginListener = myPluginListener;
    }

    private fAuditListener myAuditListener = null;

    /**
     * Registers a listener for audit events.
     * 
     * @param myAuditListener
     *            the AuditLinstener to send audit events to
     */
    public void addAuditListener(fAuditListener myAuditListener, boolean detailed)
    {
        // The listener is stored before the request, so a failed registration is retried on
        // reconnect. Failures are logged at fatal level and not thrown.
        this.myAuditListener = myAuditListener;
        try
        {
            writeEvent(new nAuditEvent(true, detailed));
        }
        catch (Exception e)
        {
            nConstants.logger.fatal(e);
        }
    }

    /**
     * Unregisters a listener for log events.
     */
    public void delLogListener()
    {
        // Clearing the field stops delivery of log events at once, as well as access, error and
        // plugin events, whether or not the server request succeeds.
        this.myLogListener = null;
        try
        {
            writeEvent(new nLogEvent(false));
        }
        catch (Exception e)
        {
            nConstants.logger.debug("Failed to remove log listener.", e);
        }
    }

    /**
     * Unregisters a listener for wire events.
     */
    public void delAccessListener()
    {
        this.myAccessListener = null;
    }

    /**
     * Unregisters a listener for error events.
     */
    public void delErrorListener()
    {
        this.myErrorListener = null;
    }

    /**
     * Unregisters a listener for plugin events.
     */
    public void delPluginListener()
    {
        this.myPluginListener = null;
    }

    /**
     * Unregisters a listener for audit events.
     */
    public void delAuditListener(fAuditListener myAuditListener)
    {
        this.myAuditListener = null;
        try
        {
            writeEvent(new nAuditEvent(false));
        }
        catch (Exception e)
        {
            nConstants.logger.debug("Failed to remove audit log listener.", e);
        }
    }

    /**
     * Purges the given channel from the session's client side cache.
     * 
     * @param attrs
     *            the attributes of the channel to remove
     */
    public void removeCachedChannel(com.zalvavio.nirvana.base.nChannelAttributes attrs)
    {
    	// Only the client-side cache is changed. No request is sent to the server.
    	myStoreManager.remove(attrs);
    }
        
    /**
     * Delete a configuration listener from the session.
     * 
     * @param myListener
     *            the nConfigLinstener to remove
     */
    public void removeConfigListener(nConfigListener myListener)
    {
        // Removes only the first matching registration of this listener.
        myConfigListeners.removeElement(myListener);
    }

	
    /**
     * Gets the Configuration objects for the entire Universal Messaging server.
     * 
     * @return a Vector if nConfigObjects that represent the Universal Messaging
     *         configuration.
     */
    public Vector getConfiguration() throws nBaseClientException
    {
    	// The flag is set before the request, so even a failed request makes the reconnect thread
    	// fetch the configuration again.
    	hasRequestedConfiguration = true;
        nEvent retval = writeEvent(new nConfiguration(52));
        if (retval instanceof nConfiguration)
        {
            return ((nConfiguration) retval).getConfigObjects();
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled exception");
        }
    }

    /**
     * Requests the server map of this realm.
     * 
     * @return a String describing the server realm.
     */
    public String getServerStats() throws nBaseClientException
    {
        nEvent retval = writeEvent(new nServerMap());
        if (retval instanceof nServerMap)
        {
            return ((nServerMap) retval).getFQRI();
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Gets the realm with the given name.
     * 
     * @param name
     *            the name of the required realm.
     * @return the nRealm object for the required realm.
     */
    public nRealm getRealm(String name) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, nSessionNotConnectedException,
            nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
    {
        // The second argument is always true for this overload.
        return getRealm(name, true);
    }

    /**
     * requests a list of all the groups in the realm.
     */
    public Collection<fAclGroup> getSecurityGroups() throws nBaseClientException
    {
        nGroupEvent event = new nGroupEvent(3);
        nEvent retval = writeEvent(event);
        if (retval instanceof nGroupEvent)
        {
            return ((nGroupEvent) retval).getGroups();
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public void addSecurityGroup(fAclGroup group) throws nBaseClientException
    {
        nGroupEvent event = new nGroupEvent(1);
        event.addGroup(group);
        nEvent retval = writeEvent(event);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public void addSecurityGroups(Collection<fAclGroup> groups) throws nBaseClientException
    {
        nGroupEvent event = new nGroupEvent(1);
        event.setGroups(groups);
        nEvent retval = writeEvent(event);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public void removeSecurityGroup(String groupName) throws nBaseClientException
    {
        nGroupEvent event = new nGroupEvent(2);
        event.setGroupNames(new String[] { groupName });
        nEvent retval = writeEvent(event);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            nSecurity ns = (nSecurity) retval;
            throw new nSecurityException(ns.getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Requests a list of Universal Messaging realm information for this realm.
     * 
     * @return a vector of nSecureRealm Objects
     */
    public Vector getRealmStats() throws nBaseClientException
    {
        nEvent retval = writeEvent(new nRealmMap());
        if (retval instanceof nRealmMap)
        {
            return ((nRealmMap) retval).getRealms();
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public nSecureRealm getRealmStats(String realmName) throws nBaseClientException
    {
        // Fetches the full realm list on every call. Names match case-insensitively and the first
        // match wins. Null means no match.
        Vector v = this.getRealmStats();
        Enumeration elms = v.elements();
        nSecureRealm temp = null;
        while (elms.hasMoreElements())
        {
            temp = (nSecureRealm) elms.nextElement();
            if (temp.getName().equalsIgnoreCase(realmName))
                return temp;
        }
        return null;
    }

    /**
     * Requests a list of the channels in the server.
     * 
     * @return a vector of nChannelState objects (one for each channel on this
     *         server).
     */
    public Vector getChannelStats() throws nBaseClientException
    {
        nChannelMap cm = new nChannelMap();
        nEvent s = writeEvent(cm);
        if (s instanceof nChannelMap)
        {
            return ((nChannelMap) s).getChannels();
        }
        else if (s instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) s).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Requests a list of the channels in the server.
     * 
     * @return a vector of nChannelState objects (one for each channel on this
     *         server).
     */
    public Vector getChannelStats(String name) throws nBaseClientException
    {
        nChannelMap cm = new nChannelMap(name);
        nEvent s = writeEvent(cm);
        if (s instanceof nChannelMap)
        {
            return ((nChannelMap) s).getChannels();
        }
        else if (s instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) s).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Sets the Configuration objects for the entire Universal Messaging server.
     * 
     * @param retval
     *            a Vector if nConfigObjects that represent the Universal
     *            Messaging configuration.
     * @throws nSecurityException
     */
    public void setConfiguration(Vector<fConfigObject> retval) throws nSecurityException, nException
    {
        // A refusal is thrown as nSecurityException. Timeouts, disconnection, an nExceptionEvent
        // reply and any other failure are thrown as nException.
        nConfiguration cfg = new nConfiguration(53, retval);
        try
        {
            nEvent tmp = writeEvent(cfg);
            if (tmp instanceof nSecurity)
            {
                throw new nSecurityException(((nSecurity) tmp).getMessage());
            }
            else if (tmp instanceof nExceptionEvent)
            {
                nExceptionEvent ne = (nExceptionEvent) tmp;
                throw nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
            }
        }
        catch (nSecurityException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new nException("AdminSession error :" + e.toString());
        }
    }

    /**
     * Requests the creation of a cluster.
     * 
     * @param clustername
     *            the name of the new cluster.
     * @param deleteStore
     *            flag as to whether the storage on each member is deleted.
     */
    public void createCluster(String clustername, boolean deleteStore, nBaseClusterConversionStatus status) throws nBaseClientException
    {
        nClusterRequest cr = new nClusterRequest(1, clustername);
        cr.setDeleteStore(deleteStore);
        // The request is marked synchronous before it is sent.
        cr.setSynchronous(true);
        nEvent retval = writeEvent(cr);
        if (retval instanceof nClusterRequest)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Adds a realm to a cluster.
     * 
     * @param realm
     *            The realm to add
     * @param deleteStore
     *            flag as to whether the storage is deleted.
     */
    public void addToCluster(nRealm realm, boolean deleteStore) throws nBaseClientException
    {
        // Only the name and protocols of the given realm are sent.
        nSecureRealm nr = new nSecureRealm(realm.getName(), realm.getProtocols());
        nClusterRequest cr = new nClusterRequest(10, nr);
        cr.setMasterOrDeleteStoreFlag(deleteStore);
        nEvent retval = writeEvent(cr);
        if (retval instanceof nClusterRequest)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * causes a new member to join an existing cluster.
     * 
     * @param clustername
     *            the cluster to join.
     * @param master
     *            the master of the cluster.
     * @param deleteStore
     *            flag as to whether the storage on each member is deleted.
     */
    public void joinCluster(String clustername, nRealm master, boolean deleteStore) throws nBaseClientException
    {
        nSecureRealm nr = new nSecureRealm(master.getName(), master.getProtocols());
        nClusterRequest cr = new nClusterRequest(15, clustername, nr);
        cr.setMasterOrDeleteStoreFlag(deleteStore);
        nEvent retval = writeEvent(cr);
        if (retval instanceof nClusterRequest)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * deletes a cluster. If no realm name is given, the request is made for
     * the realm this session is connected to.
     * 
     * @param clusterRealmName
     *            the realm name, or null for the connected realm.
     * @param clustername
     *            the cluster to delete.
     * @param deleteStoreFlag
     *            flag as to whether the storage on each member is deleted.
     */
    public void deleteCluster(String clusterRealmName, String clustername, boolean deleteStoreFlag) throws nBaseClientException
    {
        nClusterRequest cr;
        nSecureRealm realm = new nSecureRealm();
        // With no realm name, the request names the realm this session is connected to and uses a
        // different request code than for a named realm.
        if (clusterRealmName == null)
        {
            realm.setName(super.getServerRealmName());
            cr = new nClusterRequest(40, realm);
            cr.setClusterName(clustername);
            cr.setDeleteStore(deleteStoreFlag);
        }
        else
        {
            realm.setName(clusterRealmName);
            cr = new nClusterRequest(30, realm);
            cr.setClusterName(clustername);
            cr.setDeleteStore(deleteStoreFlag);
        }

        nEvent retval = writeEvent(cr);
        if (retval instanceof nClusterRequest)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Deletes the cluster for the connected realm.
     * 
     * @param clusterName
     *            the cluster name to delete.
     * @param deleteStoreFlag
     *            flag as to whether the storage on each member is deleted.
     */
    public void deleteCluster(String clusterName, boolean deleteStoreFlag) throws nBaseClientException
    {
        // A null realm name makes deleteCluster act on the connected realm.
        deleteCluster(null, clusterName, deleteStoreFlag);
    }

    /**
     * obtains the cluster status.
     * 
     * @return an cluster request object.
     */
    public nClusterRequest getClusterStatus() throws nBaseClientException
    {
        nClusterRequest cr = new nClusterRequest(20);
        nEvent retval = writeEvent(cr);
        if (retval instanceof nClusterRequest)
        {
            return (nClusterRequest) retval;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * adds a realm, delegating to nSession.
     */
    public void addRealm(nRealm realm, nSession toClone, String user, String pass) throws nSecurityException, nNameSpaceConflictException,
            nRequestTimedOutException, nSessionPausedException, nIllegalArgumentException, nRealmUnreachableException, nSessionNotConnectedException,
            nRealmNotFoundException, nUnexpectedResponseException, nRealmAlreadyBoundException
    {
        super.addRealm(realm, toClone, user, pass);
    }

    /**
     * sends a cluster request to the server. A null response is accepted.
     * 
     * @param cr
     *            the request object.
     */
    public void sendClusterRequest(nClusterRequest cr) throws nBaseClientException
    {
        nEvent retval = writeEvent(cr);
        // A null reply counts as success here, unlike in the other request methods.
        if (retval == null)
        {
            return;
        }
        else if (retval instanceof nClusterRequest)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Creates a new nAdminSession.
     * 
     * @param properties
     *            nSessionAttributes of the session.
     */
    protected nAdminSession(nSessionAttributes properties) throws nIllegalArgumentException
    {
        this(properties, null);

    }

    protected nAdminSession(nSessionAttributes properties, nReconnectHandler handler) throws nIllegalArgumentException
    {
        // Defaults the username to the one fEnvironment reports, with a null password.
        this(properties, handler, fEnvironment.getUsername(), null);
    }

    protected nAdminSession(nSessionAttributes properties, nReconnectHandler handler, String username, String password) throws nIllegalArgumentException
    {
        super(properties, handler, username, password);
        // Follow-the-master is switched off on the attributes only after the superclass
        // constructor has run.
        properties.setFollowTheMaster(false);
    }
    
    private nAdminEventListener myAdminListener=null;
    private nStatusListener myStatusListener = null;
    
    /**
     * Initalises the session. Once initalised the session is operational.
     * 
     * @param statusListenerIn
     *            the status listener
     * @param adminListenerIn
     *            the event listener
     */
    
    
    public void init(nStatusListener statusListenerIn, nAdminEventListener adminListenerIn) throws nRealmUnreachableException, nSecurityException,
            nSessionNotConnectedException, nSessionAlreadyInitialisedException
    {
    	// The push queue is created only when an admin listener is given. Otherwise adminQ stays
    	// null and the event handler initialiser receives null.
    	myAdminListener=adminListenerIn;
    	if (myAdminListener != null)
    	{
    	
    		// getEventHandlerInitialser hands adminQ to the event handlers, so the queue is built
    		// before super.init().
    		adminQ = new nAdminPush(myAdminListener);
    	} 
    	myStatusListener = statusListenerIn;
    	// A new reconnection handler is added on every call to init.
    	addReconnectHandler(new ReconnectionHandler());
        super.init();
    }

    /**
     * Passes whatever adminQ holds when called; before init, or without an admin listener, that is
     * null.
     */
    @Override
    protected EventHandlerInitialiserAdmin getEventHandlerInitialser()
    {
        return new EventHandlerInitialiserAdmin(adminQ);
    }
    
    /**
     * Splits a multi-line message and reports each line trimmed, in reverse order. Only text that
     * is followed by a newline is reported. For example, "a\nb\n" reports "b" and then "a". A
     * message with no newline is reported whole and untrimmed.
     */
    private void report(fLogListener listener, String message)
    {
        int vi = message.indexOf("\n");
        if (vi == -1)
        {
            listener.report(message);
        }
        else
        {
            Vector v = new Vector();
            String rem = message;
            while (vi != -1)
            {
                v.addElement(rem.substring(0, vi).trim());
                rem = rem.substring(vi + 1);
                vi = rem.indexOf("\n");
            }
            // Walks the collected lines from last to first. With v holding ["a", "b"], i goes 2,
            // then 1, reporting elementAt(1) and then elementAt(0).
            for (int i = v.size(); i != 0; i--)
            {
                listener.report((String) v.elementAt(i - 1));
            }
        }
    }

    /**
     * Removes a user from a group.
     * 
     * @param m
     *            the Admin GROUP_REMOVE_MEMBER event containing the group name
     *            and member name to be removed.
     */
    public void removeAclGroupMember(nGroupEvent m) throws nBaseClientException
    {
        nEvent retval = writeEvent(m);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public void removeAclGroupMember(String group, String member) throws nBaseClientException
    {
        // Uses the same request code for a single member as removeAclGroupMembers does for
        // several.
        nGroupEvent m = new nGroupEvent(5);
        m.setGroupNames(new String[] { group });
        m.setMemberNames(new String[] { member });
        nEvent retval = writeEvent(m);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public void removeAclGroupMembers(String group, String[] members) throws nBaseClientException
    {
        nGroupEvent m = new nGroupEvent(5);
        m.setGroupNames(new String[] { group });
        m.setMemberNames(members);
        nEvent retval = writeEvent(m);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    public void removeAclGroupMembers(String[] groups, String[] members) throws nBaseClientException
    {
        nGroupEvent m = new nGroupEvent(5);
        // Group and member names are sent exactly as the caller's arrays give them.
        m.setGroupNames(groups);
        m.setMemberNames(members);
        nEvent retval = writeEvent(m);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * Adds a user to a group.
     * 
     * @param m
     *            the Admin GROUP_ADD_MEMBER event containing the group name and
     *            member name to be added.
     */
    public void AddAclGroupMember(nGroupEvent m) throws nBaseClientException
    {
        nEvent retval = writeEvent(m);
        if (retval instanceof nGroupEvent)
        {
            return;
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }
    
	/**
	 * Returns the cached queue for the given attributes, creating it if needed.
	 * 
	 * @param attrs
	 *            the attributes of the queue
	 * @return the queue
	 * @throws Exception
	 */
	public nQueue getQueue(com.zalvavio.nirvana.base.nChannelAttributes attrs) throws Exception {
		//check if queue already exists and if it does return the nQueue 
		nQueue chan = myStoreManager.getQueue(attrs);
		//if chan is null this means that the cache does not contain the queue so we need 
    	// to create a new one we do this synchronously 
		if(chan != null)
		{
			// Returns the queue already in the store manager's cache.
			return chan;
		}
		else
		{
			// Not in the cache, so the queue is created and stored for later calls.
			return myStoreManager.createAndPutQueue(attrs);
		}
	}
    
    /**
     * Returns the cached channel for the given attributes, creating it if needed.
     * 
     * @param attrs
     *            the attributes of the channel
     * @return the channel
     * @throws Exception
     */
    public nChannel getOrCreateChannel(com.zalvavio.nirvana.base.nChannelAttributes attrs) throws Exception 
    {
		//check if channel already exists and if it does return the nChannel 
		nChannel chan = myStoreManager.getChannel(attrs);
		//if chan is null this means that the cache does not contain the channel so we need 
    	// to create a new one we do this synchronously 
		if(chan != null)
		{
			return chan;
		}
		else
		{
			// Not in the cache, so the channel is created and stored for later calls.
			return myStoreManager.createAndPutChannel(attrs);
		}
	}

    /**
     * Requests the zone this server is a part of.
     * 
     * @return the zone this server is a part of, or null if none
     * @throws nBaseClientException
     *             for component specific errors
     */
    public nBaseZone getZone() throws nBaseClientException
    {
        nEvent retval = writeEvent(new nZoneEvent(0));
        if (retval instanceof nZoneEvent)
        {
            nZoneEvent evt = (nZoneEvent) retval;
            // A reply without a zone name means the server belongs to no zone, and null is
            // returned.
            if (evt.getZoneName() != null)
            {
                return new nBaseZone(evt.getZoneName(), evt.getUniqueIdentifier());
            }
            else
            {
                return null;
            }
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * This method causes the server to join the specified zone.
     * 
     * @param zone
     *            nBaseZone object specifying a zone of which the server needs
     *            to join
     * @throws nBaseClientException
     *             for component specific errors
     * @throws nBaseAdminIllegalArgumentException
     */
    public void joinZone(nBaseZone zone) throws nBaseClientException, nBaseAdminIllegalArgumentException
    {
        nZoneEvent z = new nZoneEvent(1, zone.getName(), zone.getUniqueIdentifier());
        nEvent retval = writeEvent(z);
        if (retval instanceof nZoneEvent)
        {
            // The admin listener receives the request event z, not the server's reply.
            if (myAdminListener != null)
            {
                myAdminListener.adminEvent(z);
            }
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            // An exception reply is reported as an illegal argument, whatever its exception id.
            throw new nBaseAdminIllegalArgumentException(((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

    /**
     * This method causes the server to leave the specified zone.
     * 
     * @param zone
     *            nBaseZone object specifying the zone that this server is part
     *            of
     * @throws nBaseClientException
     *             for component specific errors
     * @throws nBaseAdminIllegalArgumentException
     */
    public void leaveZone(nBaseZone zone) throws nBaseClientException, nBaseAdminIllegalArgumentException
    {
        nZoneEvent z = new nZoneEvent(2, zone.getName(), zone.getUniqueIdentifier());
        nEvent retval = writeEvent(z);
        if (retval instanceof nZoneEvent)
        {
        	// As in joinZone, the admin listener receives the request event z, not the reply.
        	if (myAdminListener != null)
        	{
        		myAdminListener.adminEvent(z);
        	}
        }
        else if (retval instanceof nSecurity)
        {
            throw new nSecurityException(((nSecurity) retval).getMessage());
        }
        else if (retval instanceof nExceptionEvent)
        {
            throw new nBaseAdminIllegalArgumentException(((nExceptionEvent) retval).getMessage());
        }
        else
        {
            throw new nBaseClientException("Unhandled response");
        }
    }

  
    /**
     * Reconnection is always retried. After each reconnect a ReconnectManager thread restores the
     * server-side registrations this session had made.
     */
    private class ReconnectionHandler implements nReconnectHandler
    {

        public boolean tryAgain(nSession curSession)
        {
            return true;
        }

        public void disconnected(nSession session)
        {
        }

        public void reconnected(nSession session)
        {
            new ReconnectManager();
        }
    }

    /**
     * Starts itself from its constructor, so creating an instance is enough to run it.
     */
    private class ReconnectManager extends Thread
    {
        ReconnectManager()
        {
            this.start();
        }
        
        /**
         * Each step has its own try block, so a failure in one re-registration does not stop the
         * ones after it. Failures are silently ignored.
         */
        public void run()
        {
            try
            {
            	// The configuration is fetched again only if getConfiguration was called earlier
            	// on this session.
            	if (hasRequestedConfiguration){
            		getConfiguration();
            	}
            }
            catch (Exception e)
            {
            }
            try
            {
                // Sends the connection subscribe request again on the new connection for the
                // listener held before the reconnect.
                if (myListener != null)
                {
                    addConnectionListener(myListener);
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (myLogListener != null)
                {
                    addLogListener(myLogListener);
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (myAuditListener != null)
                {
                    // Audit is always re-registered with detailed set to false, whatever was asked
                    // for originally.
                    addAuditListener(myAuditListener, false);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void close()
    {
        // The session is closed first, and the admin event queue is shut down after it.
        super.close();
        delAdminEventListener();
    }

    @Override
    protected void mainClose()
    {
        super.mainClose();
        delAdminEventListener();
    }

	private class nAdminPush implements fQueueHandler,nAdminPushInterface
	{
		private fProcessThreadedQueue processQ = null;

		private nAdminEventListener listener=null;
		
		nAdminPush(nAdminEventListener adminEventListener)
		{
			listener=adminEventListener;
			// The thread name carries this client's allocated id, so queues of different sessions
			// can be told apart.
			processQ = new fProcessThreadedQueue(this, 100, 300, 5, "UM-AdminEventQueue-"+myUniqueClientAllocatedID);
		}

		
		public void processObject(fBaseEvent obj, long inSerial, boolean nTxn) throws IOException 
		{
			nEvent e = (nEvent) obj;
	        switch (e.getId())
	        {
	            // connection update
	            case 76:
	                nConnectionUpdate cm = (nConnectionUpdate) e;
	                // A non-zero channel attributes id routes the update to that channel's list.
	                // If the channel is not in the store manager's cache, the update is dropped.
	                if (cm.getChannelAttributesId() != 0L)
	                {
	                    nChannelImpl temp = myStoreManager.getBaseChannelListFromCache(cm.getChannelAttributesId());
	                    if (temp != null)
	                    {
	                        temp.getChannelList().push(cm);
	                    }
	                }
	                else
	                {
	                    // Updates with channel id 0 are connection events for the session-wide
	                    // listener. They are dropped if no connection listener is registered.
	                    if (myListener != null)
	                    {
	                        if (cm.getState() == 0)
	                        {
	                            myListener.newConnection(cm.getConnectionId(), cm.getSubject(), "", cm.getProtocol(), cm.getJavaVersion(), cm.getOSVersion(), cm
	                                    .getOSName(), cm.getBuildName(), cm.getBuildDate(), cm.isMulticastEnabled(), cm.getName());
	                        }
	                        else
	                        {
	                            // Any state other than 0 is reported as a disconnection. The flag
	                            // passed is true only for state 2.
	                            myListener.delConnection(cm.getConnectionId(), (cm.getState() == 2));
	                        }
	                    }
	                }
	                break;
	            // log event
	            case 77:
	                // Access, error and plugin text arrives only inside log events, and this whole
	                // branch runs only while a log listener is registered. Setting
	                // myAccessListener alone therefore never delivers anything without a log
	                // listener.
	                if (myLogListener != null)
	                {
	                    String lM = ((nLogEvent) e).getMessage();
	                    if (lM.startsWith("{"))
	                    {
	                        // The substring offsets are the tag lengths: "{fLogger}" is 9
	                        // characters, "{Access}" and "{Plugin}" are 8, and "{Error}" is 7. A
	                        // message that starts with "{" but carries none of these tags is
	                        // dropped.
	                        if (lM.startsWith("{fLogger}"))
	                        {
	                            report(myLogListener, lM.substring(9));
	                        }
	                        else if (lM.startsWith("{Access}"))
	                        {
	                            if (myAccessListener != null)
	                            {
	                                report(myAccessListener, lM.substring(8));
	                            }
	                        }
	                        else if (lM.startsWith("{Error}"))
	                        {
	                            if (myErrorListener != null)
	                            {
	                                report(myErrorListener, lM.substring(7));
	                            }
	                        }
	                        else if (lM.startsWith("{Plugin}"))
	                        {
	                            if (myPluginListener != null)
	                            {
	                                report(myPluginListener, lM.substring(8));
	                            }
	                        }
	                    }
	                    else
	                    {
	                        // Untagged messages go to the log listener whole.
	                        report(myLogListener, lM);
	                    }
	                }
	                break;
	            // audit event
	            case 78:
	                if (myAuditListener != null)
	                {
	                    nAuditEvent nae = (nAuditEvent) e;
	                    myAuditListener.report(nae);
	                }
	                break;
	            // configuration change
	            case 53:
	                nConfiguration nc = (nConfiguration) e;
	                // Listeners are notified in registration order, on the admin push queue
	                // thread.
	                for (int i = 0; i < myConfigListeners.size(); i++)
	                {
	                    (myConfigListeners.elementAt(i)).go(nc.getConfigObjects());
	                }
	                break;
	            // server status events
	            case 118:
	            case 119:
	            case 122:
	            case 123:
	            case 124:
	            case 125:
	            case 126:
	                // Status events are dropped if init was given no status listener.
	                if (myStatusListener != null)
	                {
	                    myStatusListener.processStatusEvents((ServerStatusEvent) e);
	                }
	                break;
	            default:
	            	// Every event id not handled above goes to the admin listener. After close()
	            	// clears the listener, such events are dropped.
	            	if(listener != null)
	            	{
	            		listener.adminEvent(e);
	            	}
	            	
	                break;
	        }
			
		}

		public void reachedLWM()
		{
			
		}

		public void reachedHWM()
		{
			

		}

		/**
		 * Events are handed to the threaded queue and processed later on its thread by
		 * processObject, not on the caller's thread.
		 */
		public void push(nEvent event)
		{
			processQ.push(event);
		}

		/**
		 * Closes the processing queue, then clears the listener so queued work no longer reaches
		 * it.
		 */
		public void close()
		{
			processQ.close();
			listener=null;
		}
	} 
	
	
	/**
	 * Every request in this class goes through here. The call returns the server's reply to the
	 * event, or throws if the session is not connected, is paused, or the request times out.
	 */
	protected nEvent writeEvent(nEvent evt) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {
		return myEventProcessor.writeEvent(evt);
	}



	public nDurableHelper getDurableHelper() {
		return super.getDurableManagerHelper();
	}

	protected boolean isAdminApiSession() {
		return true;
	}

	/**
	 * Retrieves the Master Realm for the Realm that adminSession is currently connected to.
	 * @return Present Master Realm.
	 */
	public String getMasterRealm()
	{
		// The connection manager must be a ClientConnectionManagerImpl, or the cast fails.
		return ((ClientConnectionManagerImpl)this.myConnectionManager).getCurrentMaster();
	}
}
