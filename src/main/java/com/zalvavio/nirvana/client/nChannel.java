package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nClientChannelList;

import org.w3c.dom.Document;

/**
 * This class allows its subclasses to access the underlying Channel
 * implementation and adds functionality for publishing, subscribing,
 * purging and joining specifically on a Channel.
 */
public class nChannel extends nAbstractChannel 
{
    /**
     * Created in the constructor only when multiplexing is enabled, and null otherwise.
     * removeSubscriber tests this field, while addSub tests enableMultiplexing, so the field and
     * the flag must stay in step.
     */
    private nSubscriberMultiplexer myMultiplexer;
    /**
     * Overwritten by the constructor argument. In addSub it decides whether plain listener
     * subscriptions go through myMultiplexer or straight to the channel.
     */
    protected boolean enableMultiplexing = false;
    
	/**
	 * Constructor
	 * @param channel The underlying channel implementation
	 * @param enableMultiplexing Whether subscriptions are routed through a subscriber multiplexer
	 */
	protected nChannel(nChannelImpl channel, boolean enableMultiplexing) 
	{
		super(channel);
		this.enableMultiplexing = enableMultiplexing;
		if (this.enableMultiplexing)
		{
		    // The multiplexer is built once, here, from the same channel implementation and the
		    // session's thread pool. It needs the channel argument, so it cannot be created before
		    // the channel is known.
		    this.myMultiplexer = new nSubscriberMultiplexer(channel, channel.mySession.myThreadPool);
		}
		
	}
	
	/**
     * Write an event to the underlying channel and wait for a ack/nack response
     * @param evt An nEvent that you wish to write to the underlying channel
     * @return the resulting event from the operation
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     */
    protected nEvent writeEvent(nEvent evt) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException
    {
        // Goes straight to the channel implementation; no multiplexer or priority handling
        // applies.
        return myChannel.writeEvent(evt);
    }

    /**
	 * Returns the attributes of the channel. These are read only attributes
	 * configured on the server.
	 *
	 * @return Channel properties 
	 */
	public nChannelAttributes getChannelAttributes()
	{
		return myChannel.getChannelAttributes();
	}
	
	/**
	 * Creates a registered event.
	 * @param key The key value of the event
	 * @return An nRegisteredEvent
	 * @throws nIllegalArgumentException
	 */
	public nRegisteredEvent createRegisteredEvent(Object key) throws nIllegalArgumentException
	{
		// isNodeKey defaults to false.
		return createRegisteredEvent(key, false);
	}

    /**
     * Creates a registered event.
     * @param key The key value of the event
     * @param isNodeKey Passed on to the registered event
     * @return An nRegisteredEvent
     * @throws nIllegalArgumentException
     */
    public nRegisteredEvent createRegisteredEvent(Object key, boolean isNodeKey) throws nIllegalArgumentException
    {
        // The key is checked before the channel attributes are read.
        if (key == null)
        {
            throw new nIllegalArgumentException("Key value must not be null");
        }

        // The event is bound to the channel's publish key, so the channel must define publish
        // keys, must define no more than one, and must use the merge engine. Each failing
        // condition throws with its own message.
        nChannelPublishKeys[] keys = myChannel.getChannelAttributes().getPublishKeys();
        if (keys == null)
        {
            throw new nIllegalArgumentException("No publish keys defined");
        }
        if (keys.length > 1)
        {
            throw new nIllegalArgumentException("More than 1 key specified in channel attributes");
        }
        if (!myChannel.getChannelAttributes().isMergeEngine())
        {
            throw new nIllegalArgumentException("Channel is not using the merge engine");
        }
        // The key name comes from the channel attributes; the caller supplies only the key value.
        String keyname = keys[0].getName();
        return new nRegisteredEvent(keyname, key, this, isNodeKey);
    }

	/**
	 * Creates an Iterator for the channel which can be used when using querying
	 * techniques with this channel
	 *
	 * @return An nChannelIterator
	 */
	public nChannelIterator createIterator() throws nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
			nRequestTimedOutException
	{
		// Uses -1 as the start EID and no filter. Fast replay ends up true through
		// createIterator(String, long).
		return createIterator(null,-1);
	}
	/**
	 * Creates an Iterator for the channel which can be used when using querying
	 * techniques with this channel
	 * 
	 * @param filter A filter to use to restrict the data from the iterator
	 * @return An nChannelIterator
	 */
	public nChannelIterator createIterator(String filter) throws nSessionPausedException, nSessionNotConnectedException,
			nUnexpectedResponseException, nRequestTimedOutException, nSelectorParserException
	{
		myChannel.validateSelector(filter);
		// Same -1 start as createIterator(). Fast replay is again true.
		return createIterator(filter,-1);
	}
	/**
	 * Creates an Iterator for the channel which can be used when using querying
	 * techniques with this channel
	 * @param startEID The first eid to start the iterator from
	 * @returns An nChannelIterator
	 */
	public nChannelIterator createIterator(long startEID)
	{
		// Fast replay is true in every overload that does not take it as a parameter.
		return createIterator(startEID, true);
	}
	
	   /**
     * Creates an Iterator for the channel which can be used when using querying
     * techniques with this channel
     * @param startEID The first eid to start the iterator from
     * @param fastReplay Should the iterator go into fast replay mode
     * @returns An nChannelIterator
     */
    public nChannelIterator createIterator(long startEID, boolean fastReplay)
    {
        return createIterator(null, startEID, fastReplay);
    }
	
	/**
	 * Creates an Iterator for the channel which can be used when using querying
	 * techniques with this channel
	 * @param filter A filter to use to restrict the data from the iterator
	 * @param startEID The first eid to start the iterator from
	 * @return An nChannelIterator
	 */
	public nChannelIterator createIterator(String filter, long startEID)
	{
		// Fast replay defaults to true, matching createIterator(long).
		return createIterator(filter, startEID, true);
	}
    /**
     * Creates an Iterator for the channel which can be used when using querying
     * techniques with this channel
     * @param filter A filter to use to restrict the data from the iterator
     * @param startEID The first eid to start the iterator from
     * @param fastReplay Should the iterator go into fast replay mode
     * @return An nChannelIterator
     */
    public nChannelIterator createIterator(String filter, long startEID, boolean fastReplay)
    {
        // Every channel iterator overload ends here with a null named object. A null filter is
        // passed through unchanged.
        return new nChannelIterator(this, startEID, filter, null, fastReplay);
    }
	
	/**
	 * Create an iterator for a nQueue. You are setting the start position of the queue.
	 * @param obj A nQueue to create an iterator for
	 * @return The nChannelIterator
	 */
	public nChannelIterator createIterator(nNamedObject obj)
	{		
		return createIterator(obj, null);
	}
	
	/**
     * Create an iterator for a nQueue. You are setting the start position of the queue.
     * @param obj A nQueue to create an iterator for
     * @param filter A filter to use 
     * @return The nChannelIterator
     */
    public nChannelIterator createIterator(nNamedObject obj, String filter)
    {       
        try
        {
            // Before the iterator is built, a rollback is sent for the named object using its id
            // and its shared flag. A lost connection, a timeout or a paused session is ignored
            // here; the iterator fails if its own open request cannot be sent. A null obj fails
            // here with a NullPointerException from obj.myId.
            myChannel.sendNamedRollback(-1, new long[]{Long.MIN_VALUE}, obj.myId, true, obj.isShared());
        }
        catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException e)
        {}
        // The iterator starts at -1 and carries the named object. The channel iterators pass null
        // in that position instead.
        return new nChannelIterator(this, -1, filter, obj);
    }
	/**
	 * @return the number of events on the channel
	 */
	public long getEventCount() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException,
			nRequestTimedOutException, nUnexpectedResponseException
	{
		return myChannel.getEventCount();
	}

	/**
	 * Returns the id of the most recently published event to this channel.
	 * @return the id of the most recently published event.
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException 
	 */
	public long getLastEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
									 nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		return myChannel.getLastEID();
	}
	
	 /**
     * Retrieves the last stored event ID 
     * for this channel on the server.
     * 
     * @return an event id 
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     */
    public long getLastStoredEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        return myChannel.getLastStoredEID();
    }
	
    /**
     * Purges the event with the supplied EID from the channel
     * @param eid An EID
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEvent(long eid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        // Checked before any request is made. 0 is the lowest accepted EID.
        if (eid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        // A single-event purge is the inclusive range [eid, eid], with no selector, the fourth
        // argument true and no callback.
        myChannel.purgeEvents(eid, eid, null, true, false);
    }

    /**
     * Purges the event with the supplied EID from the channel
     * @param eid An EID
     * @param sendCallback Sending a callback
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEvent(long eid, boolean sendCallback) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (eid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        // Same as purgeEvent(long) but with the caller's callback flag.
        myChannel.purgeEvents(eid, eid, null, true, sendCallback);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID including this event
     * @param sendCallback Sending a callback
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEvents(long startEid, long endEid, boolean sendCallback) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("startEID must be equal or greater then 0");
        // Both ends are inclusive, so purgeEvents(5, 5, ...) purges only event 5 and (6, 5) is
        // rejected. Because startEid must be at least 0 and no greater than endEid, a negative
        // endEid is rejected as well.
        if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then endEID");
        // The fourth argument is true in the purge methods and false in the matching Async
        // methods. That flag is the only difference between each pair.
        myChannel.purgeEvents(startEid, endEid, null, true, sendCallback);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEvents(long startEid, long endEid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        // Same range rules as purgeEvents(long, long, boolean), with no callback.
        if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        myChannel.purgeEvents(startEid, endEid, null, true, false);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @param selector A selector to filter on
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEvents(long startEid, long endEid, String selector) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (startEid  > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        // Only the selector overloads reject a null selector. The overloads without one pass null
        // themselves.
        if (selector == null) throw new nIllegalArgumentException("Selector must be a valid String");
        myChannel.purgeEvents(startEid, endEid, selector, true, false);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @param selector A selector to filter on
     * @param sendCallback Sending a callback
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEvents(long startEid, long endEid, String selector, boolean sendCallback) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        // The bounds are checked before the selector, so a bad range is reported first.
        if (selector == null) throw new nIllegalArgumentException("Selector must be a valid String");
        myChannel.purgeEvents(startEid, endEid, selector, true,sendCallback);
    }

    /**
     * Purges a event from the channel
     * @param eid Starting EID
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEventAsync(long eid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (eid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        // Same as purgeEvent(long) except that the fourth argument is false.
        myChannel.purgeEvents(eid, eid, null, false, false);
    }

    /**
     * Purges a event from the channel
     * @param eid Starting EID
     * @param sendCallback Sending a callback
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEventAsync(long eid, boolean sendCallback) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (eid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        // Same as purgeEvent(long, boolean) except that the fourth argument is false.
        myChannel.purgeEvents(eid, eid, null, false, sendCallback);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEventsAsync(long startEid, long endEid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        // Same range rules as the synchronous purgeEvents, with the fourth argument false.
        myChannel.purgeEvents(startEid, endEid, null, false, false);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @param sendCallback Sending a callback
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEventsAsync(long startEid, long endEid, boolean sendCallback) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        // As purgeEventsAsync(long, long), but with the caller's callback flag.
        myChannel.purgeEvents(startEid, endEid, null, false, sendCallback);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @param selector A selector to filter on
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEventsAsync(long startEid, long endEid, String selector) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (startEid  > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        if (selector == null) throw new nIllegalArgumentException("Selector must be a valid String");
        // Same range and null-selector rules as purgeEvents(long, long, String), with the fourth
        // argument false.
        myChannel.purgeEvents(startEid, endEid, selector, false, false);
    }

    /**
     * Purges a range of messages from the channel
     * @param startEid Starting EID
     * @param endEid End EID
     * @param selector A selector to filter on
     * @param sendCallback Sending a callback
     * @throws nSecurityException
     * @throws nChannelNotFoundException 
     * @throws nSessionPausedException 
     * @throws nSessionNotConnectedException 
     * @throws nRequestTimedOutException 
     * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
     */
    public void purgeEventsAsync(long startEid, long endEid, String selector, boolean sendCallback) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException
    {
        if (startEid < 0) throw new nIllegalArgumentException("EID must be equal or greater then 0");
        if (startEid > endEid) throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        if (selector == null) throw new nIllegalArgumentException("Selector must be a valid String");
        // Same checks as the other selector overloads, with the fourth argument false and the
        // caller's callback flag.
        myChannel.purgeEvents(startEid, endEid, selector, false,sendCallback);
    }
	
	/**
	 * Joins the source channel to the how channel. The join will be created
	 * with a selector
	 * @param how The destination channel of the join
	 * @param selector A filter to apply to the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSelectorParserException
     * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannel (nChannel how, String selector)throws nSecurityException, nChannelNotFoundException,
							nSessionPausedException, nSessionNotConnectedException,nRealmNotFoundException,
							nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
							nDuplicateJoinException, nIllegalArgumentException
	{
		// Fixed defaults are used: useExisting false, maxSegSize 10 and duplicates allowed.
		myChannel.joinChannel(how.myChannel, false, 10, selector, true);
	}

	/**
	 * Joins the source channel to the how channel. The join will be created
	 * with no selector
	 * @param how The destination channel of the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannel (nChannel how)
							throws nSecurityException, nChannelNotFoundException,
							nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException,
							nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
		try
        {
		    // Same defaults as joinChannel(nChannel, String). No selector is passed, so
		    // nSelectorParserException is caught here rather than declared.
		    myChannel.joinChannel(how.myChannel, false, 10, null, true);
        } catch (nSelectorParserException ex){}
	}


	/**
	 * Joins the source channel to the how channel. The join will be created
	 * with a selector
	 * @param how The destination nChannel of the join
	 * @param useExisting Use an existing channel if it already exists
	 * @param maxSegSize The maximum size of segments to transfer to this channel
	 * @param selector A filter to apply to the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSelectorParserException
     * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannel(nChannel how, boolean useExisting, int maxSegSize, String selector)
	   throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
              nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException,
              nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
	    // allowDuplicates is always true through this overload. Use the five-argument form to pass
	    // false.
	    myChannel.joinChannel(how.myChannel,useExisting,maxSegSize,selector, true);
	}
	
	/**
	 * Joins the source channel to the how channel. The join will be created
	 * with a selector
	 * @param how The destination nChannel of the join
	 * @param useExisting Use an existing channel if it already exists
	 * @param maxSegSize The maximum size of segments to transfer to this channel
	 * @param selector A filter to apply to the join
     *  @param allowDuplicates allow a duplicate join
	 *@throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSelectorParserException
	 * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannel(nChannel how, boolean useExisting, int maxSegSize, String selector, boolean allowDuplicates)
	   throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
              nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException,
              nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
	{
        if (how == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
        // allowDuplicates is the only argument that differs from the four-argument overload.
        myChannel.joinChannel(how.myChannel, useExisting, maxSegSize, selector, allowDuplicates);
	}


    /**
	 * Joins the source channel to the how queue. The join will be created
	 * with a selector
	 * @param how The destination nQueue of the join
	 * @param selector A filter to apply to the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSelectorParserException
     * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannel(nQueue how, String selector)
		throws nSecurityException, nChannelNotFoundException,nSessionNotConnectedException,
	   		   nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException,
	   		   nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
	{
		// Joins to the queue through its underlying channel implementation, with the same defaults
		// as joinChannel(nChannel, String).
		myChannel.joinChannel(how.myChannel,false,10,selector, true);
	}

    /**
	 * Joins the source channel to the how queue.
	 * @param how The destination nQueue of the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
     * @throws nIllegalArgumentException
     * @throws nDuplicateJoinException
	 */
	public void joinChannel(nQueue how) throws nSecurityException,
	    nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException,
	    nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException
    {
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
		try
        {
		    // No selector is passed, so nSelectorParserException is caught rather than declared.
		    // The other defaults match joinChannel(nQueue, String).
		    myChannel.joinChannel(how.myChannel,false,10,null, true);
        } catch (nSelectorParserException ex){}
    }

	/**
	 * Joins the source channel to the how queue. The join will be created
	 * with a selector
	 * @param how The destination nQueue of the join
	 * @param useExisting Use an existing channel if it already exists
	 * @param maxSegSize The maximum size of segments to transfer to this channel
	 * @param selector The selector to filter on
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nSelectorParserException
     * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannel(nQueue how, boolean useExisting, int maxSegSize, String selector)
		throws nSecurityException, nChannelNotFoundException,	nSessionPausedException,
		       nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException,
		       nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
	    // allowDuplicates is always true here, as in the nChannel form.
	    myChannel.joinChannel(how.myChannel,useExisting,maxSegSize,selector, true);
	}

	/**
	 * returns a list of join id, eid tuples for this channels joins
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	public nJoinInformation[] getJoinInformation()throws nSecurityException, nChannelNotFoundException,
                                            			nSessionPausedException, nSessionNotConnectedException,
                                            			nRealmNotFoundException, nRequestTimedOutException,
                                            			nUnexpectedResponseException
	{
		return myChannel.getJoinInformation();
	}

	/**
	 * Deletes a join on this channel.
	 * @param selector The selector to associate with the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
     * @throws nIllegalArgumentException
	 */
	public void deleteJoin(String selector) throws nSecurityException, nChannelNotFoundException,
                                        nSessionNotConnectedException, nRealmNotFoundException,
                                        nSessionPausedException, nRequestTimedOutException,
                                        nUnexpectedResponseException, nIllegalArgumentException
	{
		// The selector is passed to the channel unchecked.
		myChannel.deleteJoin(selector);
	}

	/**
	 * Deletes a join on this channel
	 * @param how the nChannel to delete joins that are joining to
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
     * @throws nIllegalArgumentException
	 */
	public void deleteJoin(nChannel how) throws nSecurityException, nChannelNotFoundException,
										 nSessionNotConnectedException, nRealmNotFoundException,
										 nSessionPausedException, nRequestTimedOutException,
										 nUnexpectedResponseException, nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination channel");
		// Removes joins from this channel to the given channel. The null check runs before its
		// channel implementation is read.
		myChannel.deleteJoin(how.myChannel);
	}

	/**
	 * Deletes a join on this channel
	 * @param how the nQueue to delete joins that are joining to
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
     * @throws nIllegalArgumentException
	 */
	public void deleteJoin(nQueue how) throws nSecurityException, nChannelNotFoundException,
											  nSessionNotConnectedException, nRealmNotFoundException,
											  nSessionPausedException, nRequestTimedOutException,
											  nUnexpectedResponseException, nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
		// Removes joins from this channel to the given queue's underlying channel.
		myChannel.deleteJoin(how.myChannel);
	}

	/**
	 * Create an archive join on the specified queue with no selector
	 * @param how nQueue to join to and archive to
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
     * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannelToArchive(nQueue how) 
									throws nSecurityException,
										   nChannelNotFoundException,
										   nSessionNotConnectedException,
										   nRealmNotFoundException,
										   nSessionPausedException,
										   nRequestTimedOutException,
										   nUnexpectedResponseException,
										   nDuplicateJoinException,
										   nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
		try
        {
		    // The extra trailing true separates an archive join from joinChannel(nQueue). The
		    // other arguments are the same defaults.
		    myChannel.joinChannel(how.myChannel,false,10,null, true,true);
        } catch (nSelectorParserException e) {}//no selector is passed here
	}
	/**
	 * Create an archive join on the specified queue with a selector
	 * @param how nQueue to join to and archive to
	 * @param selector The selector to use for the join
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
     * @throws nDuplicateJoinException
     * @throws nIllegalArgumentException
	 */
	public void joinChannelToArchive(nQueue how, String selector)
									throws nSecurityException,
										   nChannelNotFoundException,
										   nSessionNotConnectedException,
										   nRealmNotFoundException,
										   nSessionPausedException,
										   nRequestTimedOutException,
										   nUnexpectedResponseException, 
										   nDuplicateJoinException,
										   nIllegalArgumentException
	{
		if (how == null) throw new nIllegalArgumentException("Must supply a valid destination queue");
		try
        {
		    // Same archive join as joinChannelToArchive(nQueue), but with the caller's selector.
		    myChannel.joinChannel(how.myChannel,false,10,selector, true,true);
        } catch (nSelectorParserException e) {}
	}

	/**
	 * Publish a DOM document to this channel
	 * @param key The event tag
	 * @param doc An XML Document to send to this channel
	 * @throws nSessionNotConnectedException,
	 * @throws nSessionPausedException,
	 * @throws nIllegalArgumentException,
     * @throws nSecurityException
	 */
	public void publish(String key, Document doc) throws nSessionNotConnectedException,
														 nSessionPausedException, nIllegalArgumentException, nSecurityException
	{
		// Delegates with a null signer; the null-document check happens in the three-argument
		// overload.
		publish(key, doc, null);
	}	

	/**
	 * Publishes a nConsumeEvent object to this channel 
	 * @param event An nConsumeEvent
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nIllegalArgumentException
     * @throws nSecurityException
	 */
	public void publish(nConsumeEvent event)
		throws nSessionNotConnectedException, nSessionPausedException,nIllegalArgumentException, nSecurityException
    {
		// Goes through the priority handling in publish(nConsumeEvent, nMessageSigner) with no
		// signer.
		publish(event,null);
    }
	
	/**
	 * Publish a DOM document to this channel
	 * @param key The event tag
	 * @param doc An XML Document to send to this channel
	 * @param signer user defined class to perform signature on the message
	 * @throws nSessionNotConnectedException,
	 * @throws nSessionPausedException,
	 * @throws nIllegalArgumentException,
     * @throws nSecurityException
	 */
	public void publish(String key, Document doc, nMessageSigner signer) throws nSessionNotConnectedException,
														 nSessionPausedException, nIllegalArgumentException, nSecurityException
	{
		// A null document is rejected before pubHelper is created or changed, so a failed call
		// leaves the helper as it was.
		if (doc == null) throw new nIllegalArgumentException("Must supply a non null Document object");
		// pubHelper is shared with publish(nConsumeEvent, nMessageSigner). The first DOM publish
		// builds it around the document, and later calls swap the document in with setDoc.
		// Encoding therefore has to happen in this same call, before another publish can replace
		// the document.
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
			domEvent = new nConsumeEvent(key,pubHelper.encode(),true);
		}
		// The document is encoded here and wrapped in a new nConsumeEvent, which goes straight to
		// the channel. Unlike publish(nConsumeEvent, nMessageSigner), this path applies no channel
		// default priority.
		myChannel.publish(domEvent, signer);
	}	

	/**
	 * Publishes a nConsumeEvent object to this channel 
	 * @param event An nConsumeEvent
	 * @param signer user defined class to perform signature on the message
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nIllegalArgumentException
     * @throws nSecurityException
	 */
	public void publish(nConsumeEvent event, nMessageSigner signer)
		throws nSessionNotConnectedException, nSessionPausedException,nIllegalArgumentException, nSecurityException
    {
		// A null event is rejected before any helper is created or attributes are read.
		if (event == null) throw new nIllegalArgumentException("Must supply a non null nConsumeEvent");
		// The XML helper is created lazily and only for DOM events, so a channel that publishes
		// only byte events never creates one.
		synchronized (this)
		{
			if (event.isDom() && pubHelper == null) pubHelper = new xmlHelper();
			// DOM content is encoded before the priority is adjusted and before the event is handed to
			// the channel.
			if (event.isDom()) event.encodeDomToBytes(pubHelper);
		}

		// The channel default priority is read from the channel attributes on every publish. It is
		// used only to fill in a missing priority or to replace an out-of-range one, never to
		// override a valid priority the event already carries.
		int channelDefaultPriority = getChannelAttributes().getProperties().getPriority();

		if (event.hasAttributes())
		{
			// an out-of-range priority (outside 0..9) falls back to the channel default
			byte priority = event.getAttributes().getPriority();
			// Example: with a channel default of 6, an event carrying priority 12 or -1 is sent
			// with 6. One carrying 0, 5 or 9 keeps its own value, because both ends of 0..9 are
			// accepted.
			if (priority < 0 || priority > 9)
			{
				// The int default is narrowed to a byte because the event attributes hold the
				// priority as a byte.
				event.getAttributes().setPriority((byte)channelDefaultPriority);
			}
		}
		else
		{
			// With no attributes on the event, the priority is set only when the channel default
			// differs from 4. A default of 7 writes 7 into the event, while a default of 4 leaves
			// the event untouched.
			if (channelDefaultPriority != 4) 
				event.getAttributes().setPriority((byte)channelDefaultPriority);
		}

		myChannel.publish(event, signer);
    }
	/**
	 * Returns whether the channel is currently subscribed to. True means we
	 * are still subscribed to the channel
	 * @return whether the channel is currently subscribed to
	 */
	public boolean isSubscribed()
	{
		return myChannel.isSubscribed();
	}
	/**
	 * Re-subscribe to the channel with a new selector.
	 * Resubscribes with a filter. If the channel is not subscribed
	 * to it is silently ignored.
	 *
	 * @param filter A filter to use to restrict the data from the subscription
	 * @exception nSecurityException If you do not have permission to
	 * create iterators on a channel
	 * @exception nChannelAlreadySubscribedException If the channel is already
	 * subscribed under this session
	 * @throws nSessionNotConnectedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
	 */
	public void reSubscribe(String filter)
		throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionNotConnectedException,
			   nRequestTimedOutException, nUnexpectedResponseException
	{
	       // Only this overload rejects a null filter. reSubscribe(String, long) passes a null
	       // filter to the channel.
	       if (filter == null) throw new nIllegalArgumentException("Must supply a valid filter");
			try 
			{			
			    // The connection is checked locally first. A disconnected session fails with
			    // nSessionNotConnectedException before any resubscribe is attempted.
			    if (!myChannel.mySession.isConnected()) throw new nSessionNotConnectedException();
				// -1 is passed as the EID, the same value addSubscriber uses when no start
				// position is given.
				myChannel.reSubscribe(filter,-1);
			} 
			catch (nSessionPausedException e) 
			{
				// The rethrown message is the original class name, " : ", and the original
				// message. Example: "com.zalvavio.nirvana.client.nSessionPausedException : paused".
				// A null message shows as "null" through string concatenation.
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			} 
			catch (nSelectorParserException e) 
			{
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			}
	}
	/**
	 * Re-subscribe to the channel.
	 * Resubscribes to a new position in the channel. If the channel is not subscribed to then it is silently ignored. 
	 *
	 * @param eid EID to replay from.
	 * @exception nSecurityException If you do not have permission to
	 * create iterators on a channel
	 * @exception nChannelAlreadySubscribedException If the channel is already
	 * subscribed under this session
	 * @throws nSessionNotConnectedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
	 * @throws nSelectorParserException 
     * @throws nIllegalArgumentException 
	 */
	public void reSubscribe(long eid)
		throws nSecurityException, nChannelNotFoundException,
				   nChannelAlreadySubscribedException, nSessionPausedException, 
				   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
	{
			try 
			{			    
			    if (!myChannel.mySession.isConnected()) throw new nSessionNotConnectedException();
				// The filter is null here. nSelectorParserException is declared and left to
				// propagate rather than wrapped. nSessionPausedException is declared too, yet it
				// is still wrapped below, so this method does not throw it as-is.
				myChannel.reSubscribe(null,eid);
			} 
			catch (nSessionPausedException e) 
			{
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			} 
	}
	/**
	 * Re-subscribe to the channel.
	 * Resubscribes to a new position in the channel. If the channel is not subscribed to then it is silently ignored. 
	 *
	 * @param eid EID to replay from.
	 * @param filter Filtering on the subscription
	 * @exception nSecurityException If you do not have permission to
	 * create iterators on a channel
	 * @exception nChannelAlreadySubscribedException If the channel is already
	 * subscribed under this session
	 * @throws nSessionNotConnectedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException
	 * @throws nSelectorParserException 
     * @throws nIllegalArgumentException 
	 */
	public void reSubscribe(String filter, long eid)
		throws nSecurityException, nChannelNotFoundException,
				   nChannelAlreadySubscribedException, nSessionPausedException, 
				   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
	{
			try 
			{			    
			    if (!myChannel.mySession.isConnected()) throw new nSessionNotConnectedException();
				// Both pause and selector failures are wrapped into nUnexpectedResponseException
				// here, even though both are also declared.
				myChannel.reSubscribe(filter,eid);
			} 
			catch (nSessionPausedException e) 
			{
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			} 
			catch (nSelectorParserException e) 
			{
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			}
	}	/**
	 * Re-subscribe to the channel.
	 * Resubscribes to a new position in the channel. If the channel is not subscribed to then it is silently ignored. 
	 * @param obj nNamedObject to resubscribe from
	 * @param filter Filtering on the subscription
	 * @exception nSecurityException If you do not have permission to
	 * create iterators on a channel
	 * @exception nChannelAlreadySubscribedException If the channel is already
	 * subscribed under this session
	 * @throws nSessionNotConnectedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException
	 * @throws nNameDoesNotExistException 
	 * @throws nSelectorParserException 
	 * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException 
	 */
	public void reSubscribe(nNamedObject obj, String filter)
		throws nSecurityException, nChannelNotFoundException,
				   nChannelAlreadySubscribedException, nSessionPausedException, 
				   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, 
				   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
	{
			try 
			{			    
			    if (!myChannel.mySession.isConnected()) throw new nSessionNotConnectedException();
				// Resubscribes through a named object, with the same local connection check and
				// the same wrapping as the other overloads.
				myChannel.reSubscribe(obj, filter);
			} 
			catch (nSessionPausedException e) 
			{
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			} 
			catch (nSelectorParserException e) 
			{
				throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
			}
	}
	/**
	 * Adds a listener to this channel. No selectors are applied, and the
	 * start position passed on is -1.
	 *
	 * @param listener An object that implements the interface nEventListener
	 *
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @throws nSessionNotConnectedException 
	 * @throws nSecurityException 
     * @throws nIllegalArgumentException 
    * @throws nChannelNotFoundException 
	 */
	public void addSubscriber(nEventListener listener)
		throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionNotConnectedException,
			   nRequestTimedOutException, nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		try
        {
            // No filter and -1 as the start EID. With the filter null, nSelectorParserException is
            // caught here rather than declared.
            addSub(listener, null, -1);
        } catch (nSessionPausedException ex)
        {
            throw new nUnexpectedResponseException(ex.getClass().getName()+" : "+ex.getMessage());
        } catch (nSelectorParserException ex){}
	}
	/**
	 * Adds a listener to this channel. 
	 *
	 * @param listener An object implementing the inteface nEventListener
     * @param eid start eid to subscribe from
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @throws nSessionNotConnectedException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nChannelNotFoundException 
	 * @throws nSecurityException 
     * @throws nIllegalArgumentException 
	 */
	public void addSubscriber(nEventListener listener, long eid)
		throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// -1 is the lowest accepted start EID and the value the overloads without an eid pass. -2
		// or lower is rejected before any subscription is attempted.
		if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
		try
        {
            addSub(listener, null, eid);
        } catch (nSelectorParserException ex){}
	}

	/**
	 * Like <CODE>addSubscriber(nEventListener)</CODE> but with some
	 * additional filtering.
	 *
	 * @param listener An object that implements the listener interface
	 * @param filter A postfix filter to apply to incoming event traffic
	 *
	 * @exception nSecurityException if you don't have permission to create
	 * subscribers or to view events.
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @exception nSelectorParserException if the filter is not valid or usable.
	 *
	 * @see nChannel#addSubscriber(nEventListener)
	 * @throws nSessionNotConnectedException 
	 * @throws nChannelNotFoundException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSelectorParserException 
	 * @throws nSecurityException 
     * @throws nIllegalArgumentException 
	 */
	public void addSubscriber(nEventListener listener, String filter) 
		throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// The filter may be null and is passed on unchecked. This overload declares
		// nSelectorParserException rather than catching it.
		addSub(listener, filter, -1);
	}	

	/**
	 * Like <CODE>addSubscriber(nEventListener)</CODE> but with some
	 * additional filtering.
	 *
	 * @param listener An object that implements the listener interface
	 * @param filter A postfix filter to apply to incoming event traffic
	 * @param eid start subscribing from this eid
	 *
	 * @exception nSecurityException if you don't have permission to create
	 * subscribers or to view events.
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @exception nSelectorParserException if the filter is not valid or usable.
	 *
	 * @see nChannel#addSubscriber(nEventListener)
	 * @throws nSessionNotConnectedException 
	 * @throws nChannelNotFoundException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSelectorParserException 
	 * @throws nSecurityException 
     * @throws nIllegalArgumentException 
	 */
	public void addSubscriber(nEventListener listener, String filter, long eid) 
		throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// Same lower bound of -1 as addSubscriber(nEventListener, long).
		if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
		addSub(listener, filter, eid);
	}	
	private void addSub(nEventListener listener,String filter, long eid) throws nSelectorParserException, nSecurityException,
      nRequestTimedOutException, nSessionPausedException, nChannelAlreadySubscribedException,
      nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException
	{
	    // Only plain listeners added through addSub are multiplexed. Named-object and signed
	    // subscriptions in this class always go directly to myChannel.
	    if (this.enableMultiplexing)
	    {
	        myMultiplexer.addSubscriber(listener, filter, eid);
	    }
	    else
	    {
	        myChannel.addSubscriber(listener, filter, eid);
	    }
	}
    protected void setupSubscription(nEventListener listener) throws nChannelAlreadySubscribedException
    {
        // Goes to the channel directly and skips myMultiplexer, even when multiplexing is enabled.
        myChannel.setupSubscription(listener);
    }

	/**
	 * Subscribes to a durable with a selector; the window size (the events a shared or serial
	 * durable delivers before acknowledgement) is the server's.
	 */
	public void addSubscriber(nEventListener listener, nNamedObject name, String filter, int windowSize) throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
			   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
	{
		addSubscriber(listener, name, filter, false);
	}

    /**
	 * Adds a named object nEventListener
	 * @param listener The nEventListener to use
     * @param name The name of the object to subscribe to
	 * @throws nNameDoesNotExistException 
	 * @throws nSecurityException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionNotConnectedException 
	 * @throws nUnexpectedResponseException 
	 * @throws nSelectorParserException 
     * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException
	 */
	public void addSubscriber(nEventListener listener,nNamedObject name, String filter, boolean interrupt) throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
			   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// The interrupt flag is passed on with no priority listener.
		addSubscriber(listener, name, filter, interrupt, null);
	}	
	

    /**
	 * Adds a named object nEventListener
	 * @param listener The nEventListener to use
     * @param name The name of the object to subscribe to
	 * @throws nNameDoesNotExistException 
	 * @throws nSecurityException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionNotConnectedException 
	 * @throws nUnexpectedResponseException 
	 * @throws nSelectorParserException 
     * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException
	 */
	public void addSubscriber(nEventListener listener,nNamedObject name) throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
			   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
	{
		// The null-listener check is done in the five-argument overload this delegates to, with no
		// filter and interrupt false.
		addSubscriber(listener,name, null, false, null);
	}

	/**
	 * Adds a named object nEventListener
	 * @param listener The signed nEventListener to use
	 * @param nQObj The queue to subscribe from
	 * @param filter Apply a filter to the subscription
	 * @param validator Signature verification implementation
	 * @param interrupt Interrupt any active subscription and just run for that name
	 * @throws nSecurityException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionNotConnectedException 
	 * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException
	 */
	public void addSubscriber(nSignedEventListener listener,nNamedObject nQObj, String filter, nMessageValidator validator, boolean interrupt) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException
	{
		// Delegates with no priority listener.
		addSubscriber(listener, nQObj, filter, validator, interrupt, null);
	}	
	
	
    /**
	 * Adds a named object nEventListener
	 * @param listener The nEventListener to use
	 * @param nQObj The queue to subscribe from
	 * @param filter Apply a filter to the subscription
	 * @param interrupt Interrupt any active subscription and just run for that name
	 * @param pListener nNamedPriorityListener to use as a listener for queues with priority enabled
	 * @throws nNameDoesNotExistException 
	 * @throws nSecurityException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionNotConnectedException 
	 * @throws nUnexpectedResponseException 
	 * @throws nSelectorParserException 
     * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException
	 */
	public void addSubscriber(nEventListener listener,nNamedObject nQObj, String filter, boolean interrupt,nNamedPriorityListener pListener) throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
			   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
    {
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// A priority listener is accepted only when the named object has priority enabled. A null
		// nQObj fails here with a NullPointerException before the channel is called.
		if (nQObj.isPriorityEnabled() == false && pListener != null)
			throw new nIllegalArgumentException("nNamedPriorityListener is only valid if the named object has priority enabled");
		
		// Plain listeners take no message validator, so null is passed in its place.
		myChannel.addSubscriber(listener, nQObj, filter, null, interrupt,pListener);
    }	
	
	/**
	 * Adds a named object nEventListener
	 * @param listener -The nEventListener to use
	 * @param nQObj The queue to subscribe from
	 * @param priorityListener nNamedPriorityListener to use as a listener for queues with priority enabled
	 * @throws nNameDoesNotExistException 
	 * @throws nSecurityException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionNotConnectedException 
	 * @throws nUnexpectedResponseException 
	 * @throws nSelectorParserException 
     * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException
	 */
	public void addSubscriber(nEventListener listener,nNamedObject nQObj, nNamedPriorityListener priorityListener) throws nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
			   nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException
	{
		// No filter and interrupt false. The priority-enabled check runs in the delegate.
		addSubscriber(listener, nQObj, null, false, priorityListener);
	}	
	
    /**
	 * Adds a named object nSignedEventListener
	 * @param listener The signed nEventListener to use
	 * @param nQObj The queue to subscribe from
	 * @param filter Apply a filter to the subscription
	 * @param validator Signature verification implementation
	 * @param interrupt Interrupt any active subscription and just run for that name
	 * @param priorityListener nNamedPriorityListener to use as a listener for queues with priority enabled
	 * @throws nSecurityException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nRequestTimedOutException 
	 * @throws nSessionNotConnectedException 
	 * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
	 * @throws nNameAlreadyBoundException
	 */
	public void addSubscriber(nSignedEventListener listener,nNamedObject nQObj, String filter, nMessageValidator validator, boolean interrupt, nNamedPriorityListener priorityListener) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException, nSessionPausedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// Same priority-listener rule as for plain listeners, checked before the channel is
		// called.
		if (nQObj.isPriorityEnabled() == false && priorityListener != null)
		throw new nIllegalArgumentException("nNamedPriorityListener is only valid if the named object has priority enabled");
		try
		{
			myChannel.addSubscriber(listener, nQObj, filter, validator, interrupt,priorityListener);
		}
		catch (nSelectorParserException | nNameDoesNotExistException e)
		{
			throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
		}
	}

	/**
	 * Delete the named entity in the queue
	 * @param obj The object to fully delete
	 * @throws nSecurityException 
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException 
	 * @throws nNameDoesNotExistException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
	 */
	public void delNamedObject(nNamedObject obj) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, 
											   nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (obj == null) throw new nIllegalArgumentException("Must supply a valid name");
		// The null check runs before the channel is called; the object is passed as given.
		myChannel.delNamedObject(obj);
	}
	
	/**
	 * Delete the named entity in the queue
	 * @param name The name to fully delete
	 * @throws nSecurityException 
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException 
	 * @throws nNameDoesNotExistException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
	 */
	public void delNamedObject(String name) throws nIllegalArgumentException, nSecurityException, nSessionPausedException, nChannelNotFoundException,
			nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
		// The name is resolved first. The delete is then sent for the object the lookup returns.
		nNamedObject obj = getNamedObject(name);
		myChannel.delNamedObject(obj);
	}
	
	/**
	 * Unbind a named entity from the queue
	 * @param obj The object to unbind
	 * @throws nSecurityException 
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException 
	 * @throws nNameDoesNotExistException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
	 */
	public void unbindNamedObject(nNamedObject obj) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, 
											   nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (obj == null) throw new nIllegalArgumentException("Must supply a valid name");
		// The null check runs before the channel is called.
		myChannel.unbindNamedObject(obj);
	}
	
	/**
	 * Unbind a named entity from the queue
	 * @param name The name to unbind
	 * @throws nSecurityException 
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException 
	 * @throws nNameDoesNotExistException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
     * @throws nIllegalArgumentException 
	 */
	public void unbindNamedObject(String name) throws nIllegalArgumentException, nSecurityException, nSessionPausedException, nChannelNotFoundException,
			nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
		// The name is resolved first, then the unbind is sent for the returned object.
		nNamedObject obj = getNamedObject(name);
		myChannel.unbindNamedObject(obj);
	}
	
	/**
	 * Creates a nq queue with the supplied name
	 * @param name Name of the queue to create
	 * @throws nSessionPausedException
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
	 */
	public nNamedObject createNamedObject(String name) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
												   nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Defaults are start id -2L, no priority and no named priority. The -2L reaches the
		// channel unchanged.
		return createNamedObject(name, -2L, false, false);
	}
	
	  /**
     * Creates a shared nq queue with the supplied name
     * @param name Name of the queue to create
     * @param priority Should priority be enabled or disabled
     * @param namePriority Should named priority be enabled or disabled
     * @param startId The start position of the queue
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
     */
	public nNamedObject createSharedNamedObject(String name, boolean priority, boolean namePriority, long startId) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, 
	nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
        // The name is checked first. Then getType() values 5 and 4 are each rejected with their
        // own message, and any other type is passed to the channel. getType() is called once for
        // each check.
        if (myChannel.getType() == nChannelAttributes.TRANSIENT_TYPE) throw new nIllegalArgumentException("Shared named objects not supported on transient channels");
        if (myChannel.getType() == nChannelAttributes.SIMPLE_TYPE) throw new nIllegalArgumentException("Shared named objects not supported on simple channels");
        // startId and both priority flags go to the channel unchanged. No validation of startId
        // happens in this method.
        return myChannel.createSharedNamedObject(name, priority, namePriority, startId);
    }

	
    /**
     * Creates a nq queue with the supplied name
     * @param name Name of the queue to create
     * @param startId The start position of the queue
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
     */
     public nNamedObject createNamedObject(String name, long startId) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
                                                                    nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // priority and namePriority both default to false.
        return createNamedObject(name, startId, false, false);
    }
		
	/**
	 * Creates a nq queue with the supplied name
	 * @param name Name of the queue to create
	 * @param startId The start position of the queue
	 * @param priority Should priority be enabled or disabled
	 * @throws nSessionPausedException
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
	 */
	public nNamedObject createNamedObject(String name, long startId, boolean priority) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
												   nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// namePriority defaults to false.
		return createNamedObject(name, startId, priority, false);
	}

	/**
	 * Creates a nq queue with the supplied name
	 * @param name Name of the queue to create
	 * @param priority Should priority be enabled or disabled
	 * @throws nSessionPausedException
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
	 */
	public nNamedObject createNamedObject(String name, boolean priority) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
												   nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// Uses the same -2L start id as createNamedObject(String).
		return createNamedObject(name, -2L, priority, false);
	}
	
     /**
     * Creates a nq queue with the supplied name.
     * @param name Name of the queue to create
     * @param priority Should priority be enabled or disabled
     * @param namePriority Should named priority be enabled or disabled
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
     */
    public nNamedObject createNamedObject(String name, boolean priority,boolean namePriority) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
                                                                    nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        // Uses the -2L start id. Both flags come from the caller.
        return createNamedObject(name, -2L, priority, namePriority);
    }


		
	/**
	 * Creates a nq queue with the supplied name
	 * @param name Name of the queue to create
	 * @param startId The start position of the queue
	 * @param priority Should priority be enabled or disabled
	 * @param namePriority Should named priority be enabled or disabled
	 * @throws nSessionPausedException
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
	 */
	public nNamedObject createNamedObject(String name, long startId, boolean priority, boolean namePriority) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
												   nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
		// The channel call takes priority and namePriority before startId, which is not the order
		// of this method's parameters, so keep the arguments matched by name when editing.
		// orderedFifo is always false through this overload.
		return myChannel.createNamedObject(name, priority, namePriority, startId, false);
	}
	/**
     * Creates a named object with the supplied name
     * @param name Name of the queue to create
     * @param startId The start position of the queue
     * @param priority Should priority be enabled or disabled
     * @param namePriority Should named priority be enabled or disabled
     * @param orderedFifo Passed on to the channel when creating the named object
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nIllegalArgumentException 
     */
    public nNamedObject createNamedObject(String name, long startId, boolean priority, boolean namePriority,boolean orderedFifo) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
                                                                    nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException
    {
        if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
        // Same reordering as the four-argument overload, with orderedFifo passed through from the
        // caller.
        return myChannel.createNamedObject(name, priority, namePriority, startId, orderedFifo);
    }

	/**
	 * @return the manager of the durable subscriptions of this channel
	 */
	public nDurableManager getDurableManager()
	{
		return new nDurableManager(this);
	}

	/**
	 * Returns a list of name entities held in the channel given this session
	 * @return A list of nNamedObject
	 * @throws nSecurityException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
	 */
	public nNamedObject[] getNamedObjects() throws nSecurityException, nSessionPausedException, nChannelNotFoundException, nSessionNotConnectedException, 
											  nRequestTimedOutException, nUnexpectedResponseException
	{
		// Returns what the channel reports for this session; no filtering happens here.
		return myChannel.getNamedObject();
	}
	/**
	 * Returns a nNamedObject
	 * @param name Name of the object to return
	 * @return the nNamedObject
	 * @throws nSecurityException 
	 * @throws nSessionPausedException 
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
	 * @throws nNameDoesNotExistException 
     * @throws nIllegalArgumentException 
	 */
	public nNamedObject getNamedObject(String name) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, 
												    nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (name == null) throw new nIllegalArgumentException("Must supply a valid name");
		// The null check runs before the lookup reaches the channel.
		return myChannel.getNamedObject(name);
	}

	/**
	 * Adds a listener to this channel.  This listener differs from the
	 * regular nEventListener inasmuch as the callback is a valid SignedEvent with any
	 * additional signature. 
	 *
     * @param listener returned from the subscription
     * @param validator Signature verification implementation
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @throws nSessionNotConnectedException 
     * @throws nIllegalArgumentException 
    * @throws nChannelNotFoundException 
    * @throws nSecurityException 
	 */
	
	public void addSubscriber(nSignedEventListener listener,nMessageValidator validator)
			   throws nIllegalArgumentException, nSessionPausedException,
			   nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException,
			   nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		try
		{
			// Signed subscription with no filter and -1 as the start EID. The last argument is
			// false in every signed channel-wide overload in this class.
			myChannel.addSubscriber(listener, null, -1, validator, false);
		}
		catch (nSelectorParserException e)
		{
			throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
		}
	}
	
	/**
	 * Adds a listener to this channel.  This listener differs from the
	 * regular nEventListener inasmuch as the callback is a valid SignedEvent with any
	 * additional signature. 
	 *
	 * @param listener returned from the subscription
	 * @param eid start eid
	 * @param validator Signature verification implementation
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException 
	 * @throws nSecurityException 
	 * @throws nChannelNotFoundException 
	 * @throws nChannelAlreadySubscribedException 
     * @throws nIllegalArgumentException 
     * @throws nSecurityException 
	 */
	public void addSubscriber(nSignedEventListener listener, long eid, nMessageValidator validator)
			   throws nIllegalArgumentException, nSessionPausedException,
			   nSecurityException, nChannelNotFoundException,
			   nChannelAlreadySubscribedException,
			   nSessionNotConnectedException, nRequestTimedOutException,
			   nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// Same lower bound of -1 as the unsigned overloads.
		if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
		try
		{
			myChannel.addSubscriber(listener, null, eid, validator, false);
		}
		catch (nSelectorParserException e)
		{
			throw new nUnexpectedResponseException(e.getClass().getName()+" : "+e.getMessage());
		}
	}

	/**
	 * Like <CODE>addSubscriber(nEventListener)</CODE> but with some
	 * additional filtering.
	 *
	 * This listener differs from the
	 * regular nEventListener inasmuch as the callback is a valid SignedEvent with any
	 * additional signature. 
	 *
	 * @param listener An object that implements the listener interface
	 * @param filter A postfix filter to apply to incoming event traffic
     * @param validator Signature verification implementation
	 *
	 * @exception nSecurityException if you don't have permission to create
	 * subscribers or to view events.
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @exception nSelectorParserException if the filter is not valid or usable.
	 *
	 * @see nChannel#addSubscriber(nEventListener)
	 * @throws nSessionNotConnectedException 
	 * @throws nChannelNotFoundException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSecurityException 
     * @throws nIllegalArgumentException 
	 */
	public void addSubscriber(nSignedEventListener listener, String filter,nMessageValidator validator) 
								throws nSecurityException, nSessionPausedException,
									   nChannelNotFoundException,
									   nChannelAlreadySubscribedException,
									   nSessionNotConnectedException, nRequestTimedOutException,
									   nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		// nSelectorParserException from the channel reaches the caller here, as it is declared.
		myChannel.addSubscriber(listener, filter, -1, validator, false);
	}	

	/**
	 * Like <CODE>addSubscriber(nEventListener)</CODE> but with some
	 * additional filtering.
	 *
	 * @param listener An object that implements the listener interface
	 * @param filter A postfix filter to apply to incoming event traffic
     * @param validator Signature verification implementation
	 * @param eid start eid
	 *
	 * @exception nSecurityException if you don't have permission to create
	 * subscribers or to view events.
	 * @exception nChannelAlreadySubscribedException is the channel is 
	 * already subscribed to by this listener.
	 * @exception nSelectorParserException if the filter is not valid or usable.
	 *
	 * @see nChannel#addSubscriber(nEventListener)
	 * @throws nSessionNotConnectedException 
	 * @throws nChannelNotFoundException 
	 * @throws nChannelAlreadySubscribedException 
	 * @throws nSecurityException 
     * @throws nIllegalArgumentException 
	 */
	public void addSubscriber(nSignedEventListener listener, String filter, long eid, nMessageValidator validator) 
	throws nSecurityException, nSessionPausedException,
		   nChannelNotFoundException,
		   nChannelAlreadySubscribedException,
		   nSessionNotConnectedException, nRequestTimedOutException,
		   nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException
    {
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nEventListener");
		if (eid < -1) throw new nIllegalArgumentException("EID must be equal or greater than -1");
		// The start EID is range-checked as above. The filter may be null.
		myChannel.addSubscriber(listener, filter, eid, validator, false);
    }	


	/**
	 * Removes you from receiving updates on this channel. 
	 * @param listener the listen object for the subscription. 
     * @throws nIllegalArgumentException 
	 */
	public void removeSubscriber(nEventListener listener) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
    nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a non null nEventListener");
		try
		{
		    // When a multiplexer exists it is asked first. The removal is sent to the channel only
		    // if deleteSubscriber returns false. This is the path that reaches the channel for
		    // listeners that were added through the direct overloads.
		    if (myMultiplexer != null)
            {
                if (!myMultiplexer.deleteSubscriber(listener))
                {
                    myChannel.removeSubscriber(listener);
                }
            }
		    else
            {
                // Without a multiplexer every listener was added directly to the channel, so
                // removal goes straight there.
                myChannel.removeSubscriber(listener);
            }
		}
		catch (nSelectorParserException | nSecurityException |
			   nChannelAlreadySubscribedException | nChannelNotFoundException ex){}
	}	
	
	/**
	 * Removes you from receiving updates on this channel. 
	 * @param listener the listen object for the subscription. 
	 * @param sendCallback send callback if there is outstanding acks
     * @throws nIllegalArgumentException 
	 */
	public void removeSubscriber(nEventListener listener, boolean sendCallback) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
	nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a non null nEventListener");
		try
		{		    
		    // sendCallback is only used on the channel path; the multiplexer's deleteSubscriber
		    // call does not take it.
		    if (myMultiplexer != null)
            {
                if (!myMultiplexer.deleteSubscriber(listener))
                {
                    myChannel.removeSubscriber(listener, sendCallback);
                }
            }
            else
            {
                myChannel.removeSubscriber(listener, sendCallback);
            }
		}
		catch (nSelectorParserException | nSecurityException |
			   nChannelAlreadySubscribedException | nChannelNotFoundException ex){}
	}


	/**
	 * Returns the name of the channel.
	 * @return the name of the channel
	 */
	public String getName()
	{
		return myChannel.getName();
	}

	/**
	 * Adds a nChannelConnectionListener to the channel, it must be on a client session
	 * @param listener A valid nChannelConnectionListener
     * @throws nIllegalArgumentException 
	 */
	public void addConnectionListener(nChannelConnectionListener listener) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
    nUnexpectedResponseException
	{
		// isCSP defaults to false.
		addConnectionListener(listener, false);
	}

	/**
	 * Adds a nChannelConnectionListener to the channel, it must be on a client session
	 * @param listener A valid nChannelConnectionListener
	 * @param isCSP Using a CSP group on the connection
     * @throws nIllegalArgumentException 
	 */
	public void addConnectionListener(nChannelConnectionListener listener, boolean isCSP) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
	nUnexpectedResponseException
	{
		if (listener == null) throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");
		// The null check runs before the listener reaches the channel.
		myChannel.addConnectionListener(listener, isCSP);
	}

	/**
	 * Removes all connection listeners for this channel 
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 */
	public void removeConnectionListener() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
	nUnexpectedResponseException
	{
		// Removes every connection listener on the channel, not just one.
		myChannel.removeAllConnectionListener();
	}
	
	/**
	 * Removes a nChannelConnectionListener from the channel
	 * @param listener A valid nChannelConnectionListener
	 */
	public void removeConnectionListener(nChannelConnectionListener listener) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
	nUnexpectedResponseException
	{
		// The listener is passed to the channel unchecked.
		myChannel.removeConnectionListener(listener);
	}
	
	/**
	 * Returns the nChannel type
	 * @return int
	 */
	public int getType()
	{
		return myChannel.getType();
	}

	/**
	 * Obtains the entire channel list currently known by the session. A client
	 * of this implementation should not modify this list but instead treat
	 * it as read only.
	 */
	protected nClientChannelList getChannelList()
	{
		return myChannel.getChannelList();
	}

	/**
	 * Given an nPublished, converts it to an nConsumeEvent. Internal use only. Do not use.
	 * @param evt The published event to convert
	 * @return the converted nConsumeEvent
	 */
	protected nConsumeEvent nPublishedTonConsumeEvent(nPublished evt)
	{
		// The conversion is static through nConsumeEventConverter and reads no state of this
		// channel.
		return nConsumeEventConverter.nPublishedTonConsumeEvent(evt);
	}

}
