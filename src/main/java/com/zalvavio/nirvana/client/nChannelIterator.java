package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides API control over iterating the contents on a channel
 * 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value=
{"TLW_TWO_LOCK_WAIT", "IS2_INCONSISTENT_SYNC"})
public class nChannelIterator
{
    // This maps each session to its open iterators so they can be re-sent on reconnect. All access
    // is under synchronized(myStaticList).
    private static final Map<nSession,List<nChannelIterator>> myStaticList = new HashMap<nSession,List<nChannelIterator>>();
    private static final AtomicLong sUniqueId = new AtomicLong(0);
    
    protected final long myUniqueId;
    protected final nChannel myChannel;
    protected final String mySelector;
    private final long myStartEID;
    protected final nNamedObject myNamedObject;
    protected final nUnAckedEventManager myUnackedEventManager;
    protected final boolean autoAck;
    /** The unique id of the channel, sent with every iterate request */
    protected final long myChannelUniqueIdentifier;
    /** The most events the server may deliver unacknowledged; 0 or less leaves it to the server */
    protected final int myWindowSize;
    private final ChannelIteratorCallback myCB;
    
    protected long currentIdx;
    // This stays -1 when there is no named object.
    protected long myNamedId = -1;
    protected boolean firstReq = true;
    // This is synchronized because handleAsyncResponse fills it on the callback path while getNext
    // drains it on the caller's thread.
    protected final List<nPublished> myWindow = Collections.synchronizedList(new ArrayList<nPublished>());
    private boolean isClosed = false;
    private nSecurity security;
    private nExceptionEvent exception;
    /** Why the open request could not be sent, or null when it was */
    private nBaseClientException myOpenFailure;

    /**
     * Constructor
     * @param aChannel
     * @param aStartEID
     * @param selector
     * @param no
     * @param autoAck
     */
    protected nChannelIterator(nChannel aChannel, long aStartEID, String selector, nNamedObject no, boolean autoAck)
    {
        this(aChannel, aStartEID, selector, no, autoAck, 0);
        // The channel's iterator fails when its open request could not be sent, as the realm never
        // opened it. A multi-connection wrapper (the six argument form) goes on, as a connection
        // that is down only leaves its slot idle.
        if (myOpenFailure != null)
        {
            throw new IllegalStateException(myOpenFailure);
        }
    }

    /**
     * Like the five argument form, with the most events the server may deliver unacknowledged
     * (0 or less leaves it to the server).
     */
    protected nChannelIterator(nChannel aChannel, long aStartEID, String selector, nNamedObject no, boolean autoAck, int windowSize)
    {
        myWindowSize = windowSize;
        // The callback is attached to each getNext request, and its monitor is what getNext waits
        // on.
        myCB = new ChannelIteratorCallback(this, aChannel.getChannelList());
        if(no != null)
            myUnackedEventManager = no.getUnackedEventManager();
        else
            myUnackedEventManager = null;
        
        myStartEID = aStartEID;
        myChannel = aChannel;
        currentIdx = aStartEID;
        mySelector = selector;
        this.autoAck = autoAck;
        // The id is the server session id plus a counter shared by all iterators. For example,
        // session id 100 and the third iterator created gives 103.
        myUniqueId = myChannel.myChannel.mySession.myServerSessionId + sUniqueId.incrementAndGet();
        myNamedObject = no;
        if(no!= null)
        {
            myNamedId = no.myId;
            // This sets the shared flag on the underlying channel to match the named object, or to
            // false when there is none.
            myChannel.myChannel.setSharedNamedObject(no.isShared());
        }
        else
        {
            myChannel.myChannel.setSharedNamedObject(false);
        }
        long id = myChannel.getChannelAttributes().getUniqueId();
        myChannelUniqueIdentifier = id;
        nChannelIterate iter = new nChannelIterate(id,myStartEID,0,nChannelIterate.sOpen,mySelector,myNamedId,myUniqueId,this.autoAck);
        try
        {
            // The iterator is registered for resend on reconnect only if this write succeeds. A
            // caught exception is kept in myOpenFailure, for the five argument form to throw.
            myChannel.myChannel.writeEvent(iter);
            synchronized(myStaticList)
            {
                List<nChannelIterator> list = myStaticList.get(myChannel.myChannel.mySession);
                if (list==null)
                {
                    list = new ArrayList<nChannelIterator>();
                    myStaticList.put(myChannel.myChannel.mySession, list);
                }
                list.add(this);
            }
        }
        catch(nSessionNotConnectedException e)
        {
            myOpenFailure = e;
        } catch (nRequestTimedOutException e) {
            myOpenFailure = e;
        } catch (nSessionPausedException e) {
            myOpenFailure = e;
        }
    }
    
    /**
     * Constructor
     * @param aChannel
     * @param aStartEID
     * @param selector
     * @param no
     */
    protected nChannelIterator(nChannel aChannel,long aStartEID, String selector, nNamedObject no)
    {
        this(aChannel,aStartEID,selector,no,true);
    }
    
    /**
     * Gets up to aMax events: waits up to the timeout for the first, then adds the events already
     * delivered in the same window.
     *
     * @return the events, empty if none came within the timeout
     */
    public List<nConsumeEvent> getNextEvents(int aMax, long aTimeout) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        List<nConsumeEvent> events = new ArrayList<nConsumeEvent>();
        nConsumeEvent first = getNext(aTimeout);
        if (first == null)
        {
            return events;
        }
        events.add(first);
        while (events.size() < aMax && !myWindow.isEmpty())
        {
            events.add(takeFromWindow());
        }
        return events;
    }

    /**
     * @return true if events delivered earlier are waiting to be taken
     */
    public boolean hasEventsCached() throws nIllegalStateException
    {
        if (isClosed)
        {
            throw new nIllegalStateException("The iterator has been closed");
        }
        return !myWindow.isEmpty();
    }

    /**
     * Hands back the events delivered earlier that were not taken yet.
     *
     * @param events the list to move them to, or null to only count them
     * @return the number of events waiting
     */
    public int receiveCacheReturnOutstandingRequests(List<nConsumeEvent> events) throws nIllegalStateException
    {
        if (isClosed)
        {
            throw new nIllegalStateException("The iterator has been closed");
        }
        int count = myWindow.size();
        if (events != null)
        {
            while (!myWindow.isEmpty())
            {
                events.add(takeFromWindow());
            }
        }
        return count;
    }

    private nConsumeEvent takeFromWindow()
    {
        nPublished evt = myWindow.remove(0);
        currentIdx = evt.getEID();
        nConsumeEvent myEvent = myChannel.nPublishedTonConsumeEvent(evt);
        myEvent.setChannel(myChannel.myChannel);
        myEvent.setNameId(this.myNamedId);
        addUnackedEvent(myEvent);
        return myEvent;
    }

    /**
     * Puts the window size of this iterator on an iterate request.
     */
    protected void handleWindowSize(nChannelIterate iterate)
    {
        if (myWindowSize > 0)
        {
            iterate.setMaxUnackedEvents(myWindowSize);
        }
    }

    protected static void closeAll(nSession session)
    {
        // This drops the session's iterators from the resend map only. It sends no close request
        // and wakes no waiting getNext.
        synchronized(myStaticList)
        {
            myStaticList.remove(session);
        }
    }

    protected static void reconnected(nSession session)
    {
        synchronized(myStaticList)
        {
            List<nChannelIterator> list = myStaticList.get(session);
            if (list!=null)
            {
                Iterator<nChannelIterator> it = list.iterator();
                while(it.hasNext())
                {
                    nChannelIterator myCI = it.next();
                    long id = myCI.myChannel.getChannelAttributes().getUniqueId();
                    // On reconnect, a shared named object is addressed by its own myChanID rather
                    // than the channel's unique id. The request starts from 0, with a null
                    // selector and named id 0.
                    if(myCI.myNamedObject!=null && myCI.myNamedObject.isShared)
                    {
                        id=myCI.myNamedObject.myChanID;
                    }
                    nChannelIterate iter = new nChannelIterate(id,0,0,nChannelIterate.sOpen,null,0,myCI.myUniqueId,myCI.autoAck);
                    try
                    {
                        // The resend is asynchronous, and failures are ignored per iterator, so
                        // one failing iterator does not stop the rest while myStaticList is
                        // locked.
                        iter.setSynchronous(false);
                        myCI.myChannel.myChannel.writeEvent(iter);
                    }
                    catch(Exception ex){}
                }
            }
        }
    }
    
    /**
     * Acknowledges the event; for a shared or serial durable only that event, otherwise every
     * event up to it. The flags are those of the durable the iterator reads.
     */
    public void ack(long aID, boolean isSharedOrSerial, boolean ackIndividually) throws nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException,
            nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        ack(aID);
    }

    /**
     * Acknowledge delivery of the specified event 
     * @param aID
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     */
    public void ack(long aID) throws nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException,
            nRealmNotFoundException, nUnexpectedResponseException,
            nSelectorParserException
    {
        // With auto ack there is nothing to send, so this returns without contacting the server.
        if(autoAck)
            return;
        nChannelIterate iter = new nChannelIterate(myChannel.getChannelAttributes().myAttributes,aID,0,nChannelIterate.sAck,mySelector,myNamedId,myUniqueId,autoAck);
        nEvent evt = myChannel.myChannel.writeEvent(iter);
        handleResponse(evt);
    }
    /**
     * Is this a auto ack iterator
     * @return true if the iterator is autoack
     */
    public boolean isAutoAck()
    {
        return autoAck;
    }
    
    /**
     * Get the first event on the channel
     * @return the first event or NULL
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException 
     * @throws nSelectorParserException
     */
    public nConsumeEvent getFirst() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        // Once firstReq is cleared, a later getNext no longer steps currentIdx back.
        if(firstReq)
            firstReq=false;
        // Explicit positioning discards any events still buffered from a previous getNext.
        myWindow.clear();
        nChannelIterate iter = new nChannelIterate(myChannel.getChannelAttributes().myAttributes,myStartEID,0,nChannelIterate.sFirst,mySelector,myNamedId,myUniqueId,autoAck);
        nEvent evt = myChannel.myChannel.writeEvent(iter);
        return handleResponse(evt);
    }
    
    /**
     * Get the last event on the channel
     * @return the last event or NULL
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException 
     * @throws nSelectorParserException
     */
    public nConsumeEvent getLast() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        if(firstReq)
            firstReq=false;
        myWindow.clear();
        nChannelIterate iter = new nChannelIterate(myChannel.getChannelAttributes().myAttributes,myStartEID,0,nChannelIterate.sLast,mySelector,myNamedId,myUniqueId,autoAck);
        nEvent evt = myChannel.myChannel.writeEvent(iter);
        return handleResponse(evt);
    }
    
    /**
     * Get the next event on the channel or NULL if non available
     * @return the next event or NULL
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException 
     * @throws nSelectorParserException
     */
    public nConsumeEvent getNext() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        try
        {
            // A timeout of -1 skips the one-second minimum. A timeout here is reported as null
            // instead of an exception.
            return getNext(-1);
        }catch(nRequestTimedOutException e)
        {
            return null;   
        }
    }
    
    /**
     * Get the previous item in the list
     * @return the previous in the list
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException 
     * @throws nSelectorParserException
     */
    public nConsumeEvent getPrev() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        if(firstReq)
            firstReq=false;
        myWindow.clear();
        // Unlike getFirst and getLast, this request is relative to currentIdx rather than to the
        // start EID.
        nChannelIterate iter = new nChannelIterate(myChannel.getChannelAttributes().myAttributes,currentIdx,-1,nChannelIterate.sPrev,mySelector,myNamedId,myUniqueId,autoAck);
        nEvent evt = myChannel.myChannel.writeEvent(iter);
        return handleResponse(evt);
    }
    
    /**
     * Get the next event on the channel or wait for one if required
     * @param aTimeout
     * @return the next event or NULL
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nRequestTimedOutException
     * @throws nRealmNotFoundException
     * @throws nUnexpectedResponseException 
     * @throws nSelectorParserException
     */
    public nConsumeEvent getNext(long aTimeout) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
    {
        nPublished evt;
        if(firstReq)
        {
            // The first getNext steps currentIdx back by one before the request. For example, a
            // start EID of 10 sends 9.
            currentIdx--;
            firstReq=false;
        }
    
        // Events buffered by an earlier async response are handed out without a server round trip.
        if(myWindow.size()>0)
        {
            evt=myWindow.remove(0);
            // currentIdx follows the last delivered EID, so the next request continues after it.
            currentIdx = evt.getEID();
            nConsumeEvent myEvent = myChannel.nPublishedTonConsumeEvent(evt);
            myEvent.setChannel(myChannel.myChannel);
            myEvent.setNameId(this.myNamedId);
            addUnackedEvent(myEvent);
            return myEvent;
        }
        
        
        // Timeouts under one second are raised to 1000, except -1, which is passed on as is. For
        // example, 200 or 0 both become 1000, so the null return for aTimeout<=0 below is reached
        // only with -1.
        if (aTimeout<1000 && aTimeout!=-1) aTimeout=1000;
        nChannelIterate iter = new nChannelIterate(myChannel.getChannelAttributes().myAttributes,currentIdx,aTimeout,nChannelIterate.sNext,mySelector,myNamedId,myUniqueId,autoAck);
        iter.setCallback(myCB);
        // The lock on myCB is taken before the request is written, so a notify from
        // handleAsyncResponse cannot land before this thread waits. handleAsyncResponse fills
        // myWindow before notifying, and the size check below runs under the same lock.
        synchronized(myCB)
        {
            //Send request to the server
            myChannel.myChannel.writeEvent(iter,Long.MAX_VALUE);
          //Wait for an event
            if(myWindow.size()==0)
            {
                try
                {
                    nSession sess = myChannel.getSession();
                    if(!isClosed && sess != null && sess.isConnected())
                    {
                        // The wait is unbounded. Only the notify in handleAsyncResponse or close
                        // wakes it, and an interrupt is swallowed, so the checks below run either
                        // way.
                        myCB.wait(Long.MAX_VALUE);
                    }
                    }catch(InterruptedException e){}
                    
                    // An empty window after waking is an error only if the iterator was closed or
                    // the session dropped. Otherwise the code falls through to the security and
                    // exception checks, or to the timeout.
                    if(myWindow.size()==0)  //session disconnected
                    {
                        nSession sess = myChannel.getSession();
                        if(isClosed || sess == null || !sess.isConnected())
                            throw new nSessionNotConnectedException("ChannelIterator closed="+isClosed);
                    }
                    // security and exception are set by handleAsyncResponse and cleared here
                    // before throwing, so each server error is reported to only one getNext call.
                    if(security!=null)
                    {
                        nSecurity oix = security;
                        security=null;
                        throw new nSecurityException(oix.getMessage());
                    }
                    if(exception != null)
                    {
                        nBaseClientException thrown = nExceptionFactory.getException(exception.getExceptionId(),exception.getMessage());
                        exception=null;
                        if(thrown instanceof nChannelNotFoundException)
                        {
                            fLogger.log.report(fLogger.sSecurity,"Can not locate channel : "+myChannel.getName());
                            throw (nChannelNotFoundException)thrown;
                        }
                        else if(thrown instanceof nRealmNotFoundException)
                        {
                            throw (nRealmNotFoundException)thrown;
                        }
                        else if(thrown instanceof nSelectorParserException)
                        {
                            throw (nSelectorParserException)thrown;
                        }
                        throw new nUnexpectedResponseException(thrown.toString());
                    }
            }
        }
        if(myWindow.size()>0)
        {
            evt=myWindow.remove(0);
            // A null entry in the window is returned to the caller as null, and currentIdx is left
            // unchanged.
            if(evt==null) return null;
            currentIdx = evt.getEID();
            nConsumeEvent myEvent = myChannel.nPublishedTonConsumeEvent(evt);
            myEvent.setChannel(myChannel.myChannel);
            myEvent.setNameId(this.myNamedId);
            addUnackedEvent(myEvent);
            return myEvent;
        }
        else if(aTimeout<=0) return null;

        throw new nRequestTimedOutException("Time out exceeded : "+aTimeout);
    }
    

    /**
     * Close the iterator, tell the realm and roll back any unacked events
     */
    public synchronized void close()
    {
        // isClosed is set first so that async responses arriving during close are rolled back
        // rather than buffered.
        isClosed=true;
        nChannelIterate iter = new nChannelIterate(myChannel.getChannelAttributes().myAttributes,0,0,nChannelIterate.sClose,null,0,myUniqueId,autoAck);
        try
        {
            myChannel.myChannel.writeEvent(iter);
        }
        catch(Exception ex){}
        synchronized(myStaticList)
        {
            List<nChannelIterator> list = myStaticList.get(myChannel.myChannel.mySession);
            if (list!=null)
            {
                list.remove(this);
                // The session entry is removed when its last iterator closes, so empty lists do
                // not remain in the map.
                if (list.size()==0)
                {
                    myStaticList.remove(myChannel.myChannel.mySession);
                }
            }
        }
        try
        {
        rollback();
        }catch(Exception ex){}
        // This wakes a getNext blocked on myCB. That call then sees isClosed and throws
        // nSessionNotConnectedException.
        synchronized(myCB)
        {
            myCB.notify();
        }
    }
    
    /**
    * handle the response from the realm server
    * @param evt
    * @return a nConsumeEvent or NULL
    * @throws nSecurityException
    * @throws nChannelNotFoundException
    * @throws nUnexpectedResponseException 
    * @throws nRealmNotFoundException
    * @throws nSelectorParserException
    */
    protected nConsumeEvent handleResponse(nEvent evt) throws nSecurityException, nChannelNotFoundException, nUnexpectedResponseException, nRealmNotFoundException, nSelectorParserException
    {
        
        // A null response yields null rather than an exception.
        if(evt == null)
            return null;
        else if(evt instanceof nChannelIterate)
        {
            nChannelIterate iter= (nChannelIterate)evt;
            nPublished underlyingEvent =  iter.getEvent();
            if(underlyingEvent!=null)
            {
                currentIdx = underlyingEvent.getEID();

                nConsumeEvent myEvent = myChannel.nPublishedTonConsumeEvent(underlyingEvent);
                addUnackedEvent(myEvent);
                myEvent.setChannel(myChannel.myChannel);
                myEvent.setNameId(this.myNamedId);
                return myEvent;
            }
            return null;
        }
        else if(evt instanceof nPopQueue)
        {
            nPopQueue iter= (nPopQueue)evt;
            nPublished underlyingEvent =  iter.getEvent();
            if(underlyingEvent!=null)
            {
                currentIdx = underlyingEvent.getEID();
                
                nConsumeEvent myEvent = myChannel.nPublishedTonConsumeEvent(underlyingEvent);
                addUnackedEvent(myEvent);
                myEvent.setChannel(myChannel.myChannel);
                myEvent.setNameId(this.myNamedId);
                return myEvent;
            }
            return null;
        }
        else if(evt instanceof nSecurity)
        {
            nSecurity oix = (nSecurity)evt;
            throw new nSecurityException(oix.getMessage());
        }
        else if(evt instanceof nExceptionEvent)
        {
            
            nExceptionEvent evte = (nExceptionEvent)evt;
            nBaseClientException thrown = nExceptionFactory.getException(evte.getExceptionId(),evte.getMessage());
            if(thrown instanceof nChannelNotFoundException)
            {
                fLogger.log.report(fLogger.sSecurity,"Can not locate channel : "+myChannel.getName());
                throw (nChannelNotFoundException)thrown;
            }
            else if(thrown instanceof nRealmNotFoundException)
            {
                throw (nRealmNotFoundException)thrown;
            }
            else if(thrown instanceof nSelectorParserException)
            {
                throw (nSelectorParserException)thrown;
            }
        }

        // This is also reached by an nExceptionEvent whose mapped exception is none of the three
        // types above.
        throw new nUnexpectedResponseException("channelIterator - "+evt.getClass().getName());
    }
    
    /**
    * handle the response from the realm server
    * @param evt
    */
    protected synchronized void handleAsyncResponse(nEvent evt) 
    {
        if(evt == null)
            return;
        
        // Once closed, arriving events are not buffered. Each one is rolled back up to its EID,
        // and events with EID -1 are skipped.
        if(isClosed)
        {
            try
            {
                nPublished e = null;
            if(evt instanceof nChannelIterate)
                {e = ((nChannelIterate)evt).getEvent();}
            else if(evt instanceof nPopQueue)
                {e= ((nPopQueue)evt).getEvent();}
            if(e!=null && e.getEID()!=-1)
                    rollbackTo(e.getEID());
            
            }catch(nRequestTimedOutException ex){
                ex.printStackTrace();
            } catch (nSessionNotConnectedException e1) {
            } catch (nSessionPausedException e2) {
                    e2.printStackTrace();
            }
        }
        else if(evt instanceof nChannelIterate)
        {
            nChannelIterate iter= (nChannelIterate)evt;
            // When a response carries a whole event window, its single event field is ignored.
            if(iter.getEventWindow()!=null)
            {
                myWindow.addAll(iter.getEventWindow());
            }    
            else
            {
                nPublished underlyingEvent =  iter.getEvent();
                if(underlyingEvent!=null)
                {
                    myWindow.add(underlyingEvent);
                }
            }
        }
        else if(evt instanceof nPopQueue)
        {
            nPopQueue iter= (nPopQueue)evt;
            nPublished underlyingEvent =  iter.getEvent();
            if(underlyingEvent!=null)
            {
                myWindow.add(underlyingEvent);
            }
        }
        else if(evt instanceof nSecurity)
        {
            security=(nSecurity)evt;
        }
        else if(evt instanceof nExceptionEvent)
        {
            exception = ((nExceptionEvent)evt);
        }
        synchronized(myCB)
        {
            myCB.notify();
        }
    }

    private void addUnackedEvent(nConsumeEvent evt)
    {
        // Unacked events are tracked only for shared named objects. myUnackedEventManager is set
        // whenever myNamedObject is non-null.
        if((myNamedObject != null) && (myNamedObject.isShared()))
        {
            myUnackedEventManager.receivedEvent(evt);
        }
    }
    
    /** 
     * Rollback all received and unacked events to the listener on this iterator
     * @throws nRequestTimedOutException 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     */
    public void rollback() throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException
    {
        if((myNamedObject != null) && (myNamedObject.isShared()))
        {
            // Long.MAX_VALUE takes every tracked EID. If there are none, the server is not called.
            long[] eids = myUnackedEventManager.getEIDs(Long.MAX_VALUE, true);
            if(eids.length == 0)
            {
                return;
            }
            
            myChannel.getChannel().rollback(eids, myNamedObject.myId,true);
            // The same EIDs are committed to the manager only after the server rollback returns.
            // If the rollback throws, they stay tracked.
            myUnackedEventManager.commit(eids);
        }
    }
            
    /**
     * Rolls back the events this iterator delivered, up to and including upTo (called by the
     * connection managers, with the exceptions of ack).
     */
    public void rollback(long upTo) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nRealmNotFoundException, nSelectorParserException
    {
        rollbackTo(upTo);
    }

    private void rollbackTo(long upTo) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException
    {
        if((myNamedObject != null) && (myNamedObject.isShared()))
        {
            // Only EIDs up to upTo are taken, as given by the EID of the event that arrived after
            // close.
            long[] eids = myUnackedEventManager.getEIDs(upTo, true);
            if(eids.length == 0)
            {
                return;
            }
            
            myChannel.getChannel().rollback(eids, myNamedObject.myId,true);
            myUnackedEventManager.commit(eids);
        }
    }
}
