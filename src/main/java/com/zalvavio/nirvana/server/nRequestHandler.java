/*
 * Represents one client connection on the server side and forwards server activity to it. Log and
 * audit messages arrive through report and are written to the connection while it is alive; once
 * it is dead, the handler removes itself from the loggers. Handlers can sit in two shared static
 * lists, one for config updates and one for connection listeners, and notifyConnectionListeners
 * pushes a connection update to every listener, dropping any whose write fails. Events pushed for
 * later are queued per handler and drained by processEvents. close releases data-group state, the
 * connection and any embedded closeable, and a second call returns at once.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.concurrent.ManyToOneConcurrentQueue;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.nAdmin.events.nAuditEvent;
import com.zalvavio.nirvana.nAdmin.events.nLogEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.io.Closeable;
import java.util.Iterator;

public class nRequestHandler extends fBaseObject implements fLogListener, fAuditListener
{

	/**
	 * Shared by all handlers; registerForConfigUpdates adds a handler at most once and
	 * deregisterForConfigUpdates removes it.
	 */
	protected final static Vector myConfigUpdates = new Vector();
	protected final static Vector myConnectionListener = new Vector();
	
	/**
	 * Holds events parked by pushEventForLater until processEvents drains them; built with a size
	 * argument of 128.
	 */
	protected final ManyToOneConcurrentQueue<nEvent> myPostEventQueue;
	protected final fBaseConnection myConnection;
	protected String myConnectionId;
	protected String myProtocol;
	protected String myJavaVersion;
	protected String myOSVersion;
	protected String myOSName;
	protected String myBuildName;
	protected String myBuildDate;
	protected String myStreamId;
	
    /**
     * When false, close leaves the underlying connection open.
     */
    protected boolean closeConnection = true;
    /**
     * Set through close(boolean) and read by notifyConnectionListeners when it builds a disconnect
     * update for this handler.
     */
    protected boolean clientClosed = false;
    protected boolean isRegisteredForStreamData = false;
	protected boolean isClosed = false;
	protected boolean isJavascript = false;
	protected boolean isMulticastSupported =false;
	protected boolean requestedHighPriorityRead = false;
	
	/**
	 * Extra resource tied to this handler's lifetime; close shuts it and ignores any exception it
	 * throws.
	 */
	private Closeable myEmbeddedClosable;
        
	public nRequestHandler(fBaseConnection aConnection)
	{
	    myPostEventQueue = new ManyToOneConcurrentQueue<nEvent>(128);
		myConnection=aConnection;
	}
	
	public void close()
	{
		// A repeated call stops here, so the data-group manager hears of the disconnect only once.
		if(isClosed)
		{
			return;
		}
		isClosed=true;
		cDataGroupManager.getInstance().clientDisconnected(this);
		if(myConnection != null && closeConnection)
		{
			myConnection.close();
		}
		if(myEmbeddedClosable != null)
		{
			try
			{
				myEmbeddedClosable.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Records who ended the session before closing; the flag is stored even if the handler was
	 * already closed.
	 */
	public void close(boolean clientClosed)
    {
	    this.clientClosed=clientClosed;
	    close();
    }

	public boolean wasClosedByClient()
    {
        return clientClosed;
    }
	
	public void registerForConfigUpdates()
	{
		// Skips a handler that is already listed, so it is never held twice.
		if (myConfigUpdates.contains(this)) return;
		myConfigUpdates.addElement(this);
	}

	protected void deregisterForConfigUpdates()
	{
		try
		{
			myConfigUpdates.removeElement(this);
		}
    	catch(Throwable e)
    	{
    	    fLogger.println(e);
    	}
	}
	
	/**
	 * Adds this handler as a connection listener, then replays a connection update for every
	 * active connection so it starts with the current set. Connections found dead along the way
	 * are closed instead of reported. Each update is built with this handler's own outbound event
	 * factory, so it matches the version this client speaks.
	 */
	public synchronized void registerForConnections()
	{
		cUserRequestHandler.myConnectionListener.add(this);

		nChannelAttributes attribs = new nChannelAttributes();
		attribs.setUniqueId(0);
		Iterator i = cUserRequestHandler.getActiveConnections();
		while(i.hasNext())
		{
			cUserRequestHandler u = ((cUserRequestManager)i.next()).getHandler();
			if(u.getConnection().isAlive() == true)
			{
			    fSubject subject = u.myConnection.getSubject();
			    // A connection with no subject yet is reported under a fixed subject name so the
			    // update can still be built.
			    if (subject==null)
			    {
			        subject = new fSubject("JavascriptClientNotYetAuthorised@host");
			    }
				nConnectionUpdate ce = ((nEventFactory)((fConnection)myConnection).eventOut.getFactory()).getConnectionUpdate(attribs,u.myProtocol,u.myConnectionId, subject,"", u.myJavaVersion, u.myOSVersion, u.myOSName, u.myBuildName, u.myBuildDate, u.isMulticastSupported,u.requestPriorityRead());
				// A failed write is logged and the loop moves on to the next connection.
				try
				{
				    getConnection().write(ce);
				}
				catch (Exception e)
				{
			        fLogger.println(e);
				}
			}
			else
			{
				u.close();
			}
		}
	}

	public synchronized void deregisterForConnections()
	{
		try
		{
			cUserRequestHandler.myConnectionListener.removeElement(this);
		}
    
    	catch(Throwable e)
    	{
    	    fLogger.println(e);
    	}
	}
	
	
	public boolean isJavascript()
    {
        return isJavascript;
    }


    /**
     * Sends every connection listener an update about u: a full update when u has authenticated,
     * or a disconnect update carrying u.clientClosed otherwise. Each update is built twice, once
     * by the default factory and once by the version 5 factory.
     */
    protected synchronized void notifyConnectionListeners(cUserRequestHandler u,boolean authenticated)
	{
		nChannelAttributes attribs = new nChannelAttributes();
		attribs.setUniqueId(0);
		nConnectionUpdate ce = null;
		nConnectionUpdate ceLegacy = null;
		if(authenticated)
		{
		    // If an authenticated connection has no subject, ce stays null and the method returns
		    // without notifying anyone.
		    if(u.myConnection.getSubject()!=null)
		    {
		        
    			ce = ((nEventFactory)nEventFactory.getDefault()).getConnectionUpdate(attribs,myProtocol,u.myConnectionId, u.myConnection.getSubject(),"",u.myJavaVersion,u.myOSVersion,u.myOSName, u.myBuildName, u.myBuildDate, u.isMulticastSupported,u.requestedHighPriorityRead);
    			ceLegacy = ((nEventFactory)nEventFactory.getInstance(5)).getConnectionUpdate(attribs,myProtocol,u.myConnectionId, u.myConnection.getSubject(),"",u.myJavaVersion,u.myOSVersion,u.myOSName, u.myBuildName, u.myBuildDate, u.isMulticastSupported,u.requestedHighPriorityRead);
		    }
		}
		else
		{
			ce = ((nEventFactory)nEventFactory.getDefault()).getConnectionUpdate(attribs,u.myConnectionId, "", u.clientClosed);
			ceLegacy = ((nEventFactory)nEventFactory.getInstance(5)).getConnectionUpdate(attribs,u.myConnectionId, "", u.clientClosed);
		}
			
		if (ce == null)
		{
			return;
		}
		// A failed listener is removed, so the index only advances after a successful write
		int i=0;
		while(i < cUserRequestHandler.myConnectionListener.size())
		{
			try
			{
			    nRequestHandler requestHandler = (nRequestHandler)cUserRequestHandler.myConnectionListener.elementAt(i);
				// A listener whose factory reports version 6 or 7 receives ce; one on version 5
				// receives ceLegacy.
				if (((fConnection)requestHandler.getConnection()).eventOut.getFactory().getVersion() >= 6)
				{
				    requestHandler.getConnection().write(ce);
				}
				else
				{
				    requestHandler.getConnection().write(ceLegacy);
				}
				i++;
			}
			catch(Exception e)
			{
				try
				{
					cUserRequestHandler.myConnectionListener.removeElementAt(i);
				}
		    	catch(Exception e1)
		    	{
		    	    fLogger.println(e1);
		    	}
			}
		}
	}

	/**
	 * Only a true value registers the handler: clientId becomes the stream id and the handler is
	 * announced to the data-group manager and, when clustering is active, to the cluster manager.
	 * False only clears the flag. Errors from registration are logged and leave the flag set.
	 */
	public void setRegisteredForStreamData(boolean b,String clientId,boolean isDataGroup,boolean isDataGroupMaster)
	{
		isRegisteredForStreamData = b;
		try
		{
			if(isRegisteredForStreamData)
			{
				myStreamId=clientId;
				cDataGroupManager.getInstance().clientConnected(this,isDataGroup);
				if(nClusterManager.isClusterActive())
				{
					nClusterManager.getInstance().clientConnected(this, isDataGroupMaster, isDataGroup);
				}
			}
		}
		catch (Exception e)
		{
		    fLogger.println(e);
		}
	}

	
	public boolean isMulticastSupported() {
        return isMulticastSupported;
    }

    public void setMulticastSupported(boolean isMulticastSupported) {
        this.isMulticastSupported = isMulticastSupported;
    }

    public boolean isRegisteredForStreamData()
	{
		return isRegisteredForStreamData;
	}
	
	public String getStreamId()
	{
	    return myStreamId;
	}
	
	public fBaseConnection getConnection()
	{
		return myConnection;
	}

	public void report(int level, String actionMsg)
	{
		report(actionMsg);
	}

	/**
	 * Writes a log line to the client as an nLogEvent while the connection is alive. Text not
	 * starting with a brace gets the {fLogger} tag, so "Started" is sent as "{fLogger}Started"
	 * while "{Audit}x" goes out unchanged.
	 */
	public void report(String actionMsg)
	{
		if (myConnection.isAlive())
		{
            String msg = actionMsg;
            if (!actionMsg.startsWith("{"))
            {
                msg = "{fLogger}"+actionMsg;
            }
            nLogEvent log = new nLogEvent(msg);
			try
			{
				myConnection.write(log);
			}
			catch (Exception e)
			{
			    fLogger.println(e);
			}
		}
		else
		{
            // Once the connection is dead the handler unhooks itself from the main logger and from
            // whichever plugin logs exist, so later messages stop reaching it.
            synchronized (this)
            {
                fLogger.log.delListener(this);
                if (nPluginManager.getAccessLog() != null)
                {
                    nPluginManager.getAccessLog().delListener(this);
                }
                if (nPluginManager.getPluginLog() != null)
                {
                    nPluginManager.getPluginLog().delListener(this);
                }
                if (nPluginManager.getErrorLog() != null)
                {
                    nPluginManager.getErrorLog().delListener(this);
                }
            }
		}
	}

	public void report(fBaseEvent aSource)
	{
		if (myConnection.isAlive())
		{
            // The cast expects an nAuditEvent; a failed write is logged as a warning rather than
            // dropping the listener.
            nAuditEvent audit = (nAuditEvent)aSource;
			try
			{
				myConnection.write(audit);
			}
			catch (Exception e)
			{
			    fLogger.log.report(fLogger.sWarning,e);
			}
		}
		else
		{
			// A dead connection unhooks the handler from the audit log.
			fAudit.log.delListener(this);
		}
	}

	public String getProtocol()
	{
		return myProtocol;
	}

	public String getJavaVer()
	{
		return myJavaVersion;
	}


	public String getOSVer()
	{
		return myOSVersion;
	}
	
	public String getOSName()
	{
		return myOSName;
	}
	
	public String getBuildName()
	{
		return myBuildName;
	}
	
	public String getBuildDate()
	{
		return myBuildDate;
	}
	
    public boolean requestPriorityRead()
    {
        return requestedHighPriorityRead;
    }
    
    public void setRequestHighPriorityRead(boolean requestedHighPriorityRead) {
		this.requestedHighPriorityRead = requestedHighPriorityRead;
	}
	
    
    public void pushEventForLater(nEvent aEvent)
    {
        myPostEventQueue.put(aEvent);
    }
    
    public nEvent popEvent()
    {
        return myPostEventQueue.takeNoWait();
    }
    
    /**
     * Drains the queue until it is empty. Only a cUserRequestHandler dispatches the popped events,
     * passing its session id; for any other handler they are removed from the queue without being
     * dispatched.
     */
    public void processEvents()
    {
        nEvent e = popEvent();
        while (e!=null)
        {
            if (this instanceof cUserRequestHandler)
            {
                cUserRequestHandler urh = (cUserRequestHandler)this;
                nEventDispatcher.getInstance().dispachEvent(this, e, urh.getSessionId());
            }
            e = popEvent();
        }
    }
    
    /**
     * Reports whether events are waiting, without removing any.
     */
    public boolean hasEvents()
    {
        return (myPostEventQueue.getSize() != 0);
    }

	public Closeable getEmbeddedClosable()
    {
        return myEmbeddedClosable;
    }

	public void setEmbeddedClosable(Closeable myEmbeddedClosable)
    {
        this.myEmbeddedClosable = myEmbeddedClosable;
    }
}
