package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;

import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * This class models a Queue channel on the Enterprise Server.  It provides specialised reader classes
 * to allow 1-many clients access to a message item within the channel.
 *
 */
public final class nQueue extends nAbstractChannel
{
	private static Hashtable myReaders = new Hashtable();

	/**
	 * Return the nQueueDetails for this queue object.
	 * 
	 * @return the nQueueDetails for this queue object. 
	 * 
	 * @throws nSecurityException if security denies access to channel interaction
	 * @throws nChannelNotFoundException if channel has been deleted on the server.
	 * @throws nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws nSessionPausedException if the session have been disconnected or paused.
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	public nQueueDetails getDetails() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		return myChannel.getQueueDetails();
	}
	
	/**
	 * Returns the name of the Channel
	 * 
	 * @return the name of the channel
	 */
	public String getName()
	{
		return myChannel.getName();
	}
	
	/**
	 * Creates a new synchronous reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 *
	 * @param rContext the reader context
	 *
	 * @return  an nQueueSyncReader object.
	 */
	public nQueueSyncReader createReader(nQueueReaderContext rContext) throws nIllegalArgumentException 
	{
		if (rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		rContext.setWindow(0);
		return new nQueueSyncReader(this, rContext);
	}
	
	/**
	 * Creates a new synchronous fragment reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 *
	 * @param rContext the reader context
	 *
	 * @return  an nQueueSyncFragmentReader object.
	 */
	public nQueueSyncFragmentReader createFragmentReader(nQueueReaderContext rContext) throws nIllegalArgumentException
	{
		if (rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		rContext.setWindow(0);
		return new nQueueSyncFragmentReader(this, rContext);
	}
	
	/**
	 * Creates a new synchronous transactional reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 *
	 * @param rContext the reader context
	 *
	 * @return  an nQueueSyncTransactionReader object.
	 */
	public nQueueSyncTransactionReader createTransactionalReader(nQueueReaderContext rContext) throws nIllegalArgumentException
	{
		if ( rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");			
		}
		nQueueSyncTransactionReader r = new nQueueSyncTransactionReader(this, rContext);
		synchronized (myReaders)
		{
			myReaders.put(r, this);
		}
		return r;
	}
	
	/**
	 * Creates a new synchronous transactional message fragment reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 *
	 * @param rContext the reader context
	 *
	 * @return  an nQueueSyncTransactionFragmentReader object.
	 */
	public nQueueSyncTransactionFragmentReader createTransactionalFragmentReader(nQueueReaderContext rContext) throws nIllegalArgumentException
	{
		if ( rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");			
		}
		nQueueSyncTransactionFragmentReader r = new nQueueSyncTransactionFragmentReader(this, rContext);
		synchronized (myReaders)
		{
			myReaders.put(r, this);
		}
		return r;
	}
	
	/**
	 * Creates a new asynchronous reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 * <br><br>
	 * 
	 * @return the nQueueAsyncReader object for this queue.
	 * @exception nIllegalArgumentException if an nQueueReaderContext object is not supplied.<br>
	 * 
	 * @exception nSecurityException If the user cannot be authenticated, or if the user does not have
	 * permissions to subscribe to the channel
	 * 
	 */
	public nQueueAsyncReader createAsyncReader(nQueueReaderContext rContext) 	throws 	nIllegalArgumentException,
			 																	nSecurityException {
		if ( rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		rContext.setWindow(0);
		return new nQueueAsyncReader(this, rContext);
	}
	
	/**
	 * Creates a new asynchronous reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 * <br><br>
	 * 
	 * @return the nQueueAsyncReader object for this queue.
	 * @exception nIllegalArgumentException if an nQueueReaderContext object is not supplied.<br>
	 * 
	 * @exception nSecurityException If the user cannot be authenticated, or if the user does not have
	 * permissions to subscribe to the channel
	 * 
	 */
	public nQueueAsyncReader createAsyncReaderPrevious(nQueueReaderContext rContext) 	throws 	nIllegalArgumentException,
			 																	nSecurityException {
		if ( rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		rContext.setWindow(0);
		return new nQueueAsyncReader(this, rContext, true);
	}
	
	/**
	 * Creates a new asynchronous transactional reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 * <br><br>
	 * If the window size of the supplied reader context is 0 then the window size is 
	 * automatically changed to '1'
	 * 
	 * @return the nQueueAsyncTransactionReader object for this queue.
	 * @exception nIllegalArgumentException if an nQueueReaderContext object is not supplied.<br>
	 * 
	 * @exception nSecurityException If the user cannot be authenticated, or if the user does not have
	 * permissions to subscribe to the channel
	 * 
	 */
	public nQueueAsyncTransactionReader createAsyncTransactionalReader(nQueueReaderContext rContext) throws nIllegalArgumentException, nSecurityException
	{
		if ( rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		if ( rContext.getWindow() == 0 )
		{
			rContext.setWindow(1);
		}
		nQueueAsyncTransactionReader r = new nQueueAsyncTransactionReader(this, rContext);
		synchronized (myReaders)
		{
			myReaders.put(r, this);
		}
		return r;
	}
	
	/**
	 * Creates a new asynchronous transactional reader object to read from the channel.
	 * <br><br>
	 * This method creates a local object with no further interaction with the Enterprise Server.
	 * <br><br>
	 * If the window size of the supplied reader context is 0 then the window size is 
	 * automatically changed to '1'
	 * 
	 * @return the nQueueAsyncTransactionReader object for this queue.
	 * @exception nIllegalArgumentException if an nQueueReaderContext object is not supplied.<br>
	 * 
	 * @exception nSecurityException If the user cannot be authenticated, or if the user does not have
	 * permissions to subscribe to the channel
	 * 
	 */
	public nQueueAsyncTransactionReader createAsyncTransactionalReaderPrevious(nQueueReaderContext rContext) throws nIllegalArgumentException, nSecurityException
	{
		if ( rContext == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		}
		if ( rContext.getWindow() == 0 )
		{
			rContext.setWindow(1);
		}
		nQueueAsyncTransactionReader r = new nQueueAsyncTransactionReader(this, rContext, true);
		myReaders.put(r, this);
		return r;
	}
	
	/**
	 * Destroys the reader locally and on the Enterprise Server.
	 * 
	 * @param q the reader object to destroy
	 * 
	 * @throws  nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws  nSessionPausedException	if the session have been disconnected or paused.
	 * @throws  nUnexpectedResponseException This indicates a problem communicating with the Enterprise Server
	 * @throws  nRequestTimedOutException this indicates that the action has failed to execute within the
	 * 			default time-out period.
	 */
	public static void destroyReader(nQueueReader q) throws nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
	{
		q.close();
		synchronized (myReaders)
		{
			q.getQueue();
			myReaders.remove(q);
		}
	}

	/**
	 * Destroys the reader locally ONLY.
	 * 
	 * @param q the reader to delete locally
	 * 
	 * @throws  nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws  nUnexpectedResponseException This indicates a problem communicating with the Enterprise Server
	 * @throws  nRequestTimedOutException this indicates that the action has failed to execute within the
	 * 			default time-out period.
	 */
	public static void destroyReaderLocally(nQueueReader q) throws nUnexpectedResponseException, nSessionNotConnectedException, nRequestTimedOutException
	{
		q.closeLocally();
		synchronized (myReaders)
		{
			q.getQueue();
			myReaders.remove(q);
		}
	}
	
	/**
	 * Return the nChannelAttributes object for this object. 
	 * @return the nChannelAttributes object for this object. 
	 */
	public nChannelAttributes getQueueAttributes()
	{
		return myChannel.getChannelAttributes();
	}
	
	/**
	 * Purge the entire channel.
	 * 
	 * @throws  nSecurityException if security denies access to channel interaction
	 * @throws  nChannelNotFoundException if channel has been deleted on the server.
	 * @throws  nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws  nSessionPausedException	if the session have been disconnected or paused.
	 * @throws  nUnexpectedResponseException This indicates a problem communicating with the Enterprise Server
	 * @throws  nRequestTimedOutException this indicates that the action has failed to execute within the
	 * 			default time-out period.
	 */
	public void purge() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException 
	{
		myChannel.purgeEvents(0,myChannel.getLastEID(),null,true,false);
	}

	/**
	 * This methods enables you to manual dump (purge) events that are related to the channel
	 * 
	 * @param grp the group GID to purge events that match this GID
	 * 
	 * @throws  nSecurityException if security denies access to channel interaction
	 * @throws  nChannelNotFoundException if channel has been deleted on the server.
	 * @throws  nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws  nSessionPausedException	if the session have been disconnected or paused.
	 * @throws  nUnexpectedResponseException This indicates a problem communicating with the Enterprise Server
	 * @throws  nRequestTimedOutException this indicates that the action has failed to execute within the
	 * 			default time-out period.
	 */
	public void purge(String grp) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException 
	{
		myChannel.purgeEvents(0,myChannel.getLastEID(),grp,true,false);
	}
	
	/**
	 * Purges one event from the queue.
	 */
	public void purgeEvent(long eid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		if (eid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
		myChannel.purgeEvents(eid, eid, null, true, false);
	}

	/**
	 * Purge all events that belong to the channel (Does not wait for a reply)
	 * 
	 * @throws  nSecurityException if security denies access to channel interaction
	 * @throws  nChannelNotFoundException if channel has been deleted on the server.
	 * @throws  nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws  nSessionPausedException	if the session have been disconnected or paused.
	 * @throws  nUnexpectedResponseException This indicates a problem communicating with the Enterprise Server
	 * @throws  nRequestTimedOutException this indicates that the action has failed to execute within the
	 * 			default time-out period.
	 */
	/**
	 * Purges the events from startEid to endEid, both included.
	 */
	public void purgeEvents(long startEid, long endEid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
		if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
		myChannel.purgeEvents(startEid, endEid, null, true, false);
	}

	/**
	 * Purges the events from startEid to endEid, both included, that match the selector.
	 */
	public void purgeEvents(long startEid, long endEid, String selector) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
	{
		if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
		if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
		if (selector == null) throw new nIllegalArgumentException("Selector must be a valid String");
		myChannel.purgeEvents(startEid, endEid, selector, true, false);
	}

	public void purgeEventsAsync() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException 
	{
		myChannel.purgeEvents(0,myChannel.getLastEID(),null,false,false);
	}
	
	/**
	 * Dump all events that match the specified gid.
	 * 
	 * @param grp group gid of the events to be deleted
	 * 
	 * @throws  nSecurityException if security denies access to channel interaction
	 * @throws  nChannelNotFoundException if channel has been deleted on the server.
	 * @throws  nSessionNotConnectedException if the session have been disconnected or paused.
	 * @throws  nSessionPausedException	if the session have been disconnected or paused.
	 * @throws  nUnexpectedResponseException This indicates a problem communicating with the Enterprise Server
	 * @throws  nRequestTimedOutException this indicates that the action has failed to execute within the
	 * 			default time-out period.
	 */
	public void purgeEventsAsync(String grp) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException 
	{
		myChannel.purgeEvents(0,myChannel.getLastEID(),grp,false,false);
	}
	
	/**
	 * Sends a message to the Enterprise Server 
	 * 
	 * @param event the event to be sent
	 * @return always -1
	 *
	 * @throws nSessionPausedException if the session have been disconnected or paused.
	 * @throws nIllegalArgumentException if the parameter is incorrect.
	 * @throws nSecurityException if security denies access to channel interaction
	 * @throws nRequestTimedOutException
	 * @throws nSessionNotConnectedException if the session have been disconnected or paused.
	 */
	public long push(nConsumeEvent event) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nRequestTimedOutException, nSessionNotConnectedException
	{
		return push(event,null);
	}

	/**
	 * Sends a document to the Enterprise Server
	 * 
	 * @param tag tag to attach to the message
	 * @param doc DOM to send
	 *
	 * @throws nSessionPausedException if the session have been disconnected or paused.
	 * @throws nIllegalArgumentException if the parameter is incorrect.
	 * @throws nSecurityException if security denies access to channel interaction
	 * @throws nSessionNotConnectedException if the session have been disconnected or paused.
	 */
	public void push(String tag, Document doc) throws  nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
	{
		push(tag, doc, null);
	}

	/**
	 * Sends a document to the Enterprise Server
	 * 
	 * @param tag tag to attach to the message
	 * @param doc DOM to send
	 * @param sign The nMessageSigner which will sign the message
	 *
	 * @throws nSessionPausedException if the session have been disconnected or paused.
	 * @throws nIllegalArgumentException if the parameter is incorrect.
	 * @throws nSecurityException if security denies access to channel interaction
	 * @throws nSessionNotConnectedException if the session have been disconnected or paused.
	 */
	public void push(String tag, Document doc, nMessageSigner sign) throws  nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException
	{

		if (doc == null)
		{
			throw new nIllegalArgumentException("Must supply a non null Document object");
		}

		nConsumeEvent domEvent;
		synchronized (this)
		{
			if (pubHelper == null)
			{
				pubHelper = new xmlHelper(doc);
			}
			else
			{
				pubHelper.setDoc(doc);
			}
			domEvent = new nConsumeEvent(tag, pubHelper.encode(), true);
		}
		myChannel.publish(domEvent, sign);
	}
	
	/**
	 * Sends a message to the Enterprise Server with a supplied nMessageSigner
	 * 
	 * @param event the event to be sent
	 * @param sign The message signer
	 * @return always -1
	 *
	 * @throws nSessionPausedException if the session have been disconnected or paused.
	 * @throws nIllegalArgumentException if the parameter is incorrect.
	 * @throws nSecurityException if security denies access to channel interaction
	 * @throws nRequestTimedOutException
	 * @throws nSessionNotConnectedException if the session have been disconnected or paused.
	 */
	public long push(nConsumeEvent event, nMessageSigner sign) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nRequestTimedOutException, nSessionNotConnectedException
	{
		if (event == null)
		{
			throw new nIllegalArgumentException("nConsumeEvent must be non null");
		}

		synchronized (this)
		{
			// create internal helper
			if ( event.isDom() && pubHelper == null)
			{
				pubHelper = new xmlHelper();
			}

			// handles encoding Document object to data, if present
			if ( event.isDom() )
			{
				event.encodeDomToBytes(pubHelper);
			}
		}

		myChannel.publish(event, sign);
		return -1;
	}
	
	/**
	 * Return the approximate event count
     * @return the approximate event count, or 0 if it cannot be obtained
	 */
	public int size()
	{
		try
		{
			return myChannel.getEventCount();
		} 
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Called by the session to construct the queue channel
	 * @param chan Internal channel for the queue
	 */
	protected nQueue(nChannelImpl chan)
	{
		super(chan);
	}
	
	/**
	 * Sets the connection listener, this lasts for the length of the completing connections
	 * the queue will automatically reRegister all the nQueueReaderImpl on reconnection, so
	 * if the connection listener resets the sequence back to start the reader will continue 
	 * to the end on the queue.
	 * 
	 * @param lst Class to implement nChannelConnectionListener 
	 * 
	 * @throws nIllegalArgumentException supplied parameter is <b>null</b>.
	 * @throws nRequestTimedOutException request timed out.
	 * @throws nSessionNotConnectedException sessions is not connected.
	 * @throws nSessionPausedException paused connection.
	 * @throws nUnexpectedResponseException unexpected response server side.
	 */
	public void addConnectionListener(nChannelConnectionListener lst) throws nSessionPausedException, nUnexpectedResponseException, nIllegalArgumentException, nRequestTimedOutException, nSessionNotConnectedException
	{
		if ( lst == null )
		{
			throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");
		}
		myChannel.addConnectionListener(lst);
	}
	
	

	/**
	 * 
	 * Removes the current connection listener
	 * 
	 * @param lst the channel connection listener to remove
	 * 
	 * @throws nSessionPausedException session is paused
	 * @throws nUnexpectedResponseException unknown response from server
	 * @throws nRequestTimedOutException request has timed out
	 */
	public void removeConnectionListener(nChannelConnectionListener lst) throws nSessionPausedException, nUnexpectedResponseException, nRequestTimedOutException, nSessionNotConnectedException
	{
		myChannel.removeConnectionListener(lst);
	}
	
	/**
	 * Passes a transaction status to every registered reader whose queue matches the status' channel
	 */
	protected static void handleStatusReply(nQueueTransactionStatus status)
	{
		synchronized (myReaders)
		{
			Iterator it = myReaders.keySet().iterator();
			nQueueReader r;
			while (it.hasNext())
			{
				r = (nQueueReader) it.next();
				if (((nQueue)myReaders.get(r)).getQueueAttributes().getUniqueId() == status.getChannelAttributesId())
				{
					r.handleStatus(status);
				}
			}
		}
	}
	
	/**
	 * Resets every registered reader belonging to the reconnected session
	 */
	protected static void reconnected(nSession session)
	{
		synchronized (myReaders)
		{
			Iterator it = myReaders.keySet().iterator();
			nQueueReader r;
			while (it.hasNext())
			{
				r = (nQueueReader) it.next();
				if ((r.getQueue().getSession() == session))
				{
					r.reset();
				}
			}
		}
	}
}
