/*
 * An indexed durable subscription: it keeps an event index (myIndex) over its channel's store and
 * a synchronized list of pending consumer contexts. Consumers join through registerConnection or
 * addPendingRequests, which add a context, start the timeout monitor and schedule the event
 * dispatcher. Acknowledge, rollback and clear calls change the index and then reschedule the
 * dispatcher. Events reach consumers through myDelivery.sendEvent, either from writeEvent when an
 * event is the first in the index or from sendNextEvent, which takes the next available id and
 * loads the event from the channel. Most methods use myIndex directly, so init or a subclass must
 * have created it before they run.
 */
package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.nAdmin.nDurableStatus;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.handler.channelIterator.IndexedDurableHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.DurableSubscriberFilterRule;
import com.zalvavio.nirvana.server.store.durable.EventDispatcher;
import com.zalvavio.nirvana.server.store.durable.nBaseDelivery;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nEventAllocationData;
import com.zalvavio.nirvana.server.store.durable.nRequestTimeoutMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>nIndexedDurableImpl class</p>
 *
 *
 */
public abstract class nIndexedDurableImpl extends nDurableImpl{

  /**
   * Constant <code>WINDOW_SIZE_EXCEEDED_MSG="Need to acknowledge/rollback outstanding events ID  : "</code>
   */
  public static final String WINDOW_SIZE_EXCEEDED_MSG = "Need to acknowledge/rollback outstanding events ID  : ";

  /**
   * Decides which pending contexts receive each event. Neither constructor here assigns it, so it
   * must be set before writeEvent or sendNextEvent is called.
   */
  protected nBaseDelivery myDelivery;

  private final cChannelList myChannel;

  /**
   * Constant <code>NO_EVENT_AVAILABLE=-1</code>
   */
  public static final int NO_EVENT_AVAILABLE = -1;

  /**
   * Shared with the timeout monitor and the delivery strategy. Any iteration must hold the list's
   * own lock, as removeContext, getConnections, getContext and creditWindow do.
   */
  protected final List<nBaseContext> pendingRequests;

  protected final nIndexedContextFactory contextFactory;
  
  protected nRequestTimeoutMonitor myTimeoutMonitor;

  protected final EventDispatcher myEventDispatcher;

  /**
   * Stays null until init creates it; the null checks in clearConnection, toString, close, delete,
   * setFilter and getLastAck cover an instance that has no index yet.
   */
  protected fEventIndexManager myIndex;

  /**
   * Hide 0 arg constructor
   */
  protected nIndexedDurableImpl(){
     // Every final field is set to null, so an instance built this way has no channel, dispatcher,
     // context factory or pending list.
     myChannel=null;
     myDelivery=null;
     myEventDispatcher = null;
     myIteratorHandler = null;
     pendingRequests = null;
     contextFactory = null;
     myTimeoutMonitor = null;
  }

  /**
   * <p>Constructor for nIndexedDurableImpl.</p>
   *
   * @param realm a {@link java.lang.String} object.
   * @param durableID a long.
   * @param manager a {@link com.zalvavio.nirvana.nAdmin.nCommitManager} object.
   * @param startEID a long.
   * @param isPers a boolean.
   * @param dummyDVal a long.
   * @param isLocal a boolean.
   * @param timeout a long.
   * @param channel a {@link com.zalvavio.nirvana.server.store.cChannelList} object.
   */
  protected nIndexedDurableImpl(String realm, long durableID,
      nCommitManager manager, long startEID, boolean isPers, long dummyDVal,
      boolean isLocal, long timeout, cChannelList channel) {
    super(realm, durableID, manager, startEID, isPers, dummyDVal, isLocal,
        timeout);
    myChannel = channel;
    contextFactory = new nIndexedContextFactory();
    myEventDispatcher = new EventDispatcher(this);
    // A synchronized wrapper makes single add and remove calls atomic, but iteration still needs
    // an explicit lock on the list.
    pendingRequests = Collections.synchronizedList(new ArrayList());
    // The monitor gets the same list instance, so contexts it removes on timeout disappear from
    // delivery as well.
    myTimeoutMonitor = new nRequestTimeoutMonitor(this,pendingRequests, fThreadPool.getWritePool());
  }

  /**
   * Method writeEvent.
   * @param context nBaseContext
   * @param event Vector<nPublished>
   * @return int
   */
  public int writeEvent(nBaseContext context, Vector<nPublished> event) {
    // A null context writes nothing and returns 0. Iterate requests batch all events into one
    // cloned request; other requests write each event on its own. Either way each event is first
    // allocated in the index, and any write failure closes the connection and returns 0.
    if (context != null){
      fBaseConnection con = context.getConnection();
      long id = -1;
      nEvent reqEvent = context.getRequestEvent();
      if(reqEvent instanceof nChannelIterate){
          // Cloning keeps setEvents from changing the request the context keeps and reuses for
          // later batches.
          reqEvent = ((nChannelIterate)reqEvent).getClone();
          nChannelIterate iterateEvent = ((nChannelIterate)reqEvent);
          Vector<nPublished> events = new Vector<nPublished>();
          for (nPublished evt : event) {
              // Iterator events are allocated against the session id, which matches the id
              // registerConnection used for that iterator in the index.
              id = allocateEvent(iterateEvent.getSessionIdAsString(), evt.getEID());
              // A positive value from allocateEvent is treated as the redelivery count: 2 yields a
              // copy whose header has a redelivered count of 2 and the redelivered flag set.
              if((int)id>0){
                  evt = handleRedeliveredCount((int)id, evt);
              }
              events.add(evt);
          }
          iterateEvent.setEvents(events);
          try {
            con.write(reqEvent);
          } catch (Exception e1) {
            con.close();
            return 0;
          }
      }else{
          for (nPublished evt : event) {
              id = allocateEvent(context.getConnection().getID(),evt.getEID());
              if((int)id>0){
                  evt = handleRedeliveredCount((int)id, evt);
              }
              try {
                  con.write(evt);
              } catch (Exception e1) {
                  con.close();
                  return 0;
              }
          }
      }
      // Returns the input size; the loops above return 0 as soon as any write fails, so reaching
      // here means every write succeeded.
      return event.size();
    }else
      return 0;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.nDurableImpl#clearConnection(java.lang.String)
   */
  @Override
  public synchronized long[] clearConnection(String realmName) {
    // The result array is sized from the summed unacknowledged depth before clearing. Example: two
    // consumers with 2 and 3 outstanding events give an array of 5 that is filled from each
    // clearConsumer result in turn.
    long[] clearedEvents;
    if(myIndex != null){
      List<String> consumerIds = ((IndexedDurableHandler)myIteratorHandler).getConsumerIdsForConnection(realmName);
      long count = 0;
      for(String consumerId:consumerIds){
        count += myIndex.getUnAcknowledgeDepth(consumerId);
      }
      clearedEvents = new long[(int)count];
      int i=0;
      long[] temp;
      for(String consumerId:consumerIds){
        temp = myIndex.clearConsumer(consumerId);
        for(long l:temp){
          clearedEvents[i++] = l;
        }
        // Each cleared consumer's context is dropped as well, so delivery stops targeting it.
        removeContext(consumerId);
      }
      ((IndexedDurableHandler)myIteratorHandler).clearIteratorsForConnection(realmName);
    }else{
      clearedEvents = new long[0];
    }
    // Rescheduling lets the events freed here go to the remaining consumers.
    myEventDispatcher.schedule();
    return clearedEvents;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.nDurableImpl#clearConsumer(java.lang.String)
   */
  @Override
  public synchronized long[] clearConsumer(String consumerId) {
    // The context is removed before the index is cleared, so the dispatcher does not pick it up
    // again.
    removeContext(consumerId);
    long[] ret = myIndex.clearConsumer(consumerId);
    myEventDispatcher.schedule();
    return ret;
  }

  /**
   * Removes only the first context with a matching consumer id.
   */
  private void removeContext(String consumerId){
    // Iterators of a synchronized list are not themselves synchronized, so the lock must be held
    // for the whole walk.
    synchronized(pendingRequests){
      Iterator<nBaseContext> conIt = pendingRequests.iterator();
      nBaseContext temp;
      while(conIt.hasNext()){
        temp = conIt.next();
        if(temp.getConsumerId().equals(consumerId)){
          conIt.remove();
          break;
        }
      }
    }
  }

  /**
   * Method writeExternal.
   * @param stream fEventOutputStream
   * @throws IOException
   */
  @Override
  public void writeExternal(fEventOutputStream stream) throws IOException
  {
    // Only the parent's state is written here; the index state goes through sendIndexState
    // separately.
    super.writeExternal(stream);
  }

  /**
   * Method readExternal.
   * @param input fEventInputStream
   * @throws IOException
   */
  @Override
  public void readExternal(fEventInputStream input) throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }

  /**
   * Method getConnections.
   * @return fBaseConnection[]
   */
  public fBaseConnection[] getConnections(){
    // Returns a snapshot copied under the lock, so callers can use it without holding the list.
    ArrayList<fBaseConnection> conList = new ArrayList<fBaseConnection>();
    synchronized (pendingRequests){
      for (nBaseContext context : pendingRequests) {
        conList.add(context.getConnection());
      }
    }
    return conList.toArray(new fBaseConnection[conList.size()]);
  }

  /**
   * <p>getAsyncClientConnections.</p>
   *
   * @return an array of {@link com.zalvavio.foundation.io.fBaseConnection} objects.
   */
  public fBaseConnection[] getAsyncClientConnections(){
	    ArrayList<fBaseConnection> conList = new ArrayList<fBaseConnection>();
	    synchronized (pendingRequests){
	      for (nBaseContext context : pendingRequests) {
	        // Only contexts that are both async and marked as client connections are included.
	        if(context.isAsync()&&context.isClientConnection()){
	            conList.add(context.getConnection());
	        }
	      }
	    }
	    return conList.toArray(new fBaseConnection[conList.size()]);
  }

  /**
   * Method getContext.
   * @param consumerId String
   * @return nBaseContext
   */
  public nBaseContext getContext(String consumerId){
    // Returns the first context whose consumer id matches, or null. As a side effect it removes
    // that context from the list; async contexts are added back at the end to rotate them, and
    // other contexts stay removed.
    nBaseContext toReturn = null;
    synchronized (pendingRequests){
      boolean found=false;
      nBaseContext temp; int i=0;
      while(!found && i<pendingRequests.size()){
        temp=pendingRequests.get(i);
        if(temp.getConsumerId().equals(consumerId)){
          toReturn = temp;
          found = true;
          pendingRequests.remove(i);
          if(toReturn.isAsync())pendingRequests.add(toReturn);
        }else{
          i++;
        }
      }
    }
    return toReturn;
  }

  /**
   * Method writeEvent.
   * @param event nPublished
   * @return int
   * @throws Exception
   */
  @Override
  public int writeEvent(nPublished event) throws Exception {
    int result = 0;
   // Only a depth of exactly 1 triggers immediate delivery, meaning the queue was empty before
   // this event. With a depth of 3 this returns 0 and leaves the events for the dispatcher path
   // through sendNextEvent.
   if (myIndex.getEventDepth() == 1){// first event we need to send it off..
      result = myDelivery.sendEvent(event, pendingRequests, myIndex, myChannel);
   }
   return result;
  }

  /**
   * <p>sendNextEvent.</p>
   *
   * @return a int.
   * @throws java.lang.Exception if any.
   */
  public int sendNextEvent() throws Exception{
    int result = 0;
    // Locking the channel keeps the index lookup, the store read and the delivery together against
    // other users of the same channel lock.
    synchronized(myChannel)
    {
        long nextID = myIndex.getNextAvailable();
        if(nextID !=NO_EVENT_AVAILABLE)
        {
            nEvent event = myChannel.getEvent(nextID);
            // If the index holds an id whose event is not in the store, the id is removed from the
            // index and the call returns 0, so the next call can move on.
            if(event == null)
            {
                myIndex.remove(nextID);
                nConstants.logger.info(getTypeString()+"> Event ID in index but event not in store, skipping "+nextID);
            }
            else{
                result = myDelivery.sendEvent((nPublished)event, pendingRequests, myIndex, myChannel);
            }
        }
    }
    // Runs outside the lock and is also called when result is 0.
    myChannel.updateEventsConsumed(result);
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    if(myIndex!=null){
      return getTypeString()+">"+super.toString()+" QueueSize:"+myIndex.getLength();
    }else{
      return getTypeString()+">"+super.toString()+" Recovery Object";
    }
  }

  /**
   * Method getPendingIndex.
   * @param identifier String
   * @return fLongOrderedQueue
   */
  public fLongOrderedQueue getPendingIndex(String identifier){
    return myIndex.getPendingIndex(identifier);
  }

  /**
   * <p>rollbackAllEvents.</p>
   */
  public void rollbackAllEvents(){
    myIndex.rollbackAllEvents();
  }

  /**
   * <p>getNextEvent.</p>
   *
   * @return a {@link com.zalvavio.nirvana.base.events.nPublished} object.
   */
  public nPublished getNextEvent() {
    // Looks at the next available id without a lock and returns null when there is none.
    // nBlockedEventDelivery calls it after each successful send to get the event for the next
    // context.
    nPublished result = null;
    long nextID = myIndex.getNextAvailable();
    if(nextID !=NO_EVENT_AVAILABLE){
        result = (nPublished) myChannel.getEvent(nextID);
    }
    return result;
  }

  /**
   * Method close.
   */
  @Override
  public void close()
  {
    if(myIndex!=null){
      myIndex.close();
    }

  }

  /**
   * Method delete.
   */
  @Override
  public void delete()
  {
    // The index is closed before it is destroyed.
    close();
    if(myIndex!=null){
      myIndex.destroy();
    }
  }

  /**
   * <p>setRecovering.</p>
   *
   * @param recover a boolean.
   */
  @Override
  public void setRecovering(boolean recover)
  {
    // Pausing the index while the channel recovers stops it serving events; resuming restores it.
    if (recover)
    {
      myIndex.pause();
      nConstants.logger.info("Paused indexed durable " + this.getName() + " as channel has gone into recovery");
    }
    else
    {
      myIndex.resume();
      nConstants.logger.info("Resumed indexed durable " + this.getName() + " as channel has completed recovery");
    }
  }


  /**
   * Method init.
   * @param channel cChannelList
   * @return boolean
   */
  public boolean init(cChannelList channel)
  {
    boolean toReturn = false;
    try
    {
      // Builds the index path as <data dir>/<channel name>_durable/<unique id>.
      StringBuilder buf = new StringBuilder(fEnvironment.getDataDir());
      buf.append(File.separator);
      buf.append(channel.getName());
      buf.append("_durable");
      buf.append(File.separator);
      buf.append(myUniqueId);

      String path = buf.toString();
      // The index is created only once; the durable's own filter rule is appended to any existing
      // filter before the index is built with it.
      if(myIndex==null)
      {
        this.myFilter = new DurableSubscriberFilterRule(getName()).appendTo(myFilter);
        // The store comes from myChannel, while the path uses the channel passed in.
        myIndex = myChannel.getStore().createIndex(path, myCurrentEID, this.myFilter, myStatus.getIndexStatus(),isPersistent);
      }
    } catch (Exception e)
    {
      // Failures are logged and reported to the application as a file descriptor error rather than
      // thrown; the method returns false on both paths.
      nConstants.logger.warn(e);
      fBaseApplication.getApplication().fileDescriptorError(e.getMessage());
    }
    return toReturn;
  }

  /**
   * Method sendIndexState.
   * @param stream fEventOutputStream
   * @throws IOException
   */
  public void sendIndexState(fEventOutputStream stream) throws IOException
  {
        myIndex.writeExternal(stream);
  }
  /**
   * Method readIndexState.
   * @param stream fEventInputStream
   * @throws IOException
   */
  public void readIndexState(fEventInputStream stream) throws IOException, ClassNotFoundException
  {
      myIndex.readExternal(stream);
  }

  /**
   * Method getStatus.
   * @return nDurableStatus
   */
  @Override
  public synchronized nDurableStatus getStatus()
  {
      myIndex.getStatus();
      // The index's getStatus is called before the parent status is returned; its return value is
      // not used here.
      return super.getStatus();
  }

  /**
   * Method isBound.
   * @return boolean
   */
  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.nDurableImpl#isBound()
   */
  @Override
  public boolean isBound(){
      return false;
  }
  /**
   * Method setFilter.
   * @param aFilter fFilter
   * @param aSelector String
   * @param chan cChannelList
   * @param sender fBaseConnection
   * @see com.zalvavio.nirvana.server.store.durable.nDurableImpl#setFilter(fFilter, String, cChannelList, fBaseConnection)
   */
  @Override
  public void setFilter(fFilter aFilter, String aSelector, cChannelList chan, fBaseConnection sender)
  {
    // Once an index exists, the new filter is applied to the index directly; before that, the
    // parent's filter handling is used.
    if (myIndex != null)
    {
        this.myFilter = aFilter;
      this.mySelector = aSelector;
        myIndex.setFilter(aFilter);
    }
    else
    {
      super.setFilter(aFilter,aSelector, chan, sender);
    }
  }

  /**
   * <p>getNext.</p>
   *
   * @param consumerId a {@link java.lang.String} object.
   * @return a {@link com.zalvavio.nirvana.server.store.durable.nEventAllocationData} object.
   */
  public nEventAllocationData getNext(String consumerId)
  {
      // Returns the index key and the id allocated for consumerId together. When nothing is
      // available the key is -1 and the id stays -1 without touching the index.
      long nextKey = myIndex.getNextAvailable();
      long nextID = -1;
      if (nextKey != NO_EVENT_AVAILABLE){
          nextID = myIndex.get(consumerId, nextKey);
      }

      return new nEventAllocationData(nextKey, nextID);
  }

  /**
   * Method allocateEvent.
   * @param id String
   * @param eid long
   * @return long
   */
  public long allocateEvent(String id, long eid){
      return myIndex.allocateEvent(id, eid);
  }

  /**
   * <p>getEventDepth.</p>
   *
   * @return a long.
   */
  public long getEventDepth() {
      return myIndex.getEventDepth();
  }

  /**
   * <p>getUnAcknowledgeDepth.</p>
   *
   * @return a long.
   */
  @Override
  public long getUnAcknowledgeDepth(){
      return myIndex.getUnAcknowledgeDepth();
  }
  /**
   * <p>getLastAck.</p>
   *
   * @return a long.
   */
  public synchronized long getLastAck()
  {
    if (myIndex != null){
      return myIndex.getLastAck();
    }else{
      return 0;
    }
  }

  /**
   * Method registerConnection.
   * @param con fBaseConnection
   * @param request nEvent
   */
  public void registerConnection(fBaseConnection con, nEvent request){
    //get ack time out window size etc...
    //determine if it is a subscribe
    long ackTimeout = Long.MAX_VALUE;
    // A window of 0 or less on either request type falls back to the configured client queue
    // window.
    int windowSize = 0;
    boolean isSubscribe = false;
    boolean isIteratorCancel=false;

    nBaseContext ret = null;
    String conId = con.getID();
    // For a subscribe, the EID field carries the window size, and isClusterWide() is passed as the
    // context's async flag.
    if (request instanceof nUserSubscribe) {
      isSubscribe=true;
      nUserSubscribe subEvent = (nUserSubscribe) request;
       windowSize = (int) subEvent.getEID();
      if(windowSize <=0){
          windowSize = nClusterConfig.sClientQueueWindow;
      }
      ret = contextFactory.createSubscribeContext(con,request,ackTimeout,isClusterWide());
    }else if(request instanceof nChannelIterate){
      nChannelIterate iterateEvent = (nChannelIterate) request;
      // Iterators are tracked in the index by session id rather than by connection id.
      conId = iterateEvent.getSessionIdAsString();
      // Command 5 sets isIteratorCancel, which skips creating a context but still registers the id
      // in the index below.
      isIteratorCancel=iterateEvent.getCommand() == 5;
      windowSize = iterateEvent.getMaxUnackedEvents();
      if(windowSize <=0){
          windowSize = nClusterConfig.sClientQueueWindow;
      }
      if(!isIteratorCancel){
        boolean isAutoAck = iterateEvent.isAutoAck();
        if(iterateEvent.getTimeout()>0){
          // The timeout becomes an absolute deadline: ticks of 1000 plus a timeout of 500 give
          // 1500. Without a timeout the deadline stays Long.MAX_VALUE.
          ackTimeout = fTimer.getTicks() + iterateEvent.getTimeout();
        }

        ret = contextFactory.createIteratorContext(con, iterateEvent, ackTimeout, isAutoAck, isClusterWide());
      }
    }
    // Request types other than subscribe and iterate leave ret null, so for them only the index
    // registration and dispatch run.
    if(!isIteratorCancel && ret!=null){
      pendingRequests.add(ret);
      myTimeoutMonitor.start(ret.getTimeout());
    }
    // Registration runs for every request, cancels included, with the window size found above.
    myIndex.register(conId, false, isSubscribe, windowSize);
    myEventDispatcher.schedule();
  }

  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.nDurableImpl#getLength(com.zalvavio.nirvana.server.store.cChannelList)
   */
  @Override
  public long getLength(cChannelList chan){
     return myIndex.getLength();
  }

  /**
   * <p>Getter for the field <code>myChannel</code>.</p>
   *
   * @return a {@link com.zalvavio.nirvana.server.store.cChannelList} object.
   */
  public cChannelList getChannel() {
    return myChannel;
  }

  /**
   * Method get.
   * @param id String
   * @param key long
   * @return long
   */
  public long get(String id,long key){
    return myIndex.get(id, key);
  }

  /**
   * Method getRemainingWindowSize.
   * @param id String
   * @return int
   */
  public int getRemainingWindowSize(String id) {
    // Free slots left in this consumer's window, as counted by the index.
    return myIndex.getFreeEventSize(id);
  }

  /**
   * Method acknowledgeEvent.
   * @param id String
   * @param eventId long
   * @return int
   */
  public int acknowledgeEvent(String id, long eventId) {
    // Acknowledging frees window space, so the dispatcher is scheduled to deliver more; the
    // rollback and batch variants below follow the same pattern.
    int result = myIndex.acknowledgeEvent(id, eventId);
    myEventDispatcher.schedule();
    return result;
  }
  /**
   * Method rollbackEvent.
   * @param id String
   * @param eventId long
   * @return int
   */
  public int rollbackEvent(String id, long eventId) {
    int result = myIndex.rollbackEvent(id, eventId);
    myEventDispatcher.schedule();
    return result;
  }
  /**
   * Method rollbackEvents.
   * @param id String
   * @param eventId long[]
   * @return int
   */
  public int rollbackEvents(String id, long[] eventId) {
      int result = myIndex.rollbackEvents(id, eventId);
      myEventDispatcher.schedule();
      return result;
  }
  /**
   * Method acknowledgeEvents.
   * @param id String
   * @param eventIds long[]
   * @return int
   */
  public int acknowledgeEvents(String id, long[] eventIds) {
      int result = myIndex.acknowledgeEvents(id, eventIds);
      myEventDispatcher.schedule();
      return result;
  }

  /**
   * Method getNextAfter.
   * @param id long
   * @return long
   */
  public long getNextAfter(long id){
    return myIndex.getNextAfter(id);
  }

  /**
   * Method removeEvent.
   * @param id long
   */
  public void removeEvent(long id) {
    // Clears the one-element range from id to id.
    myIndex.clear(id,id);
  }

  /**
   * <p>removeAllEvents.</p>
   */
  public void removeAllEvents(){
    myIndex.clearAll();
  }

  /**
   * <p>getLast.</p>
   *
   * @return a long.
   */
  public long getLast() {
    return myIndex.getLastKey();
  }

  /**
   * Method getRedeliveryCount.
   * @param key long
   * @return long
   */
  public long getRedeliveryCount(long key) {
    return myIndex.getRedeliveryCount(key);
  }

  /**
   * Method rebuildVolatileList.
   * @param id String
   */
  public void rebuildVolatileList(String id) {
    myIndex.rebuildVolatileList(id);

  }

  /**
   * Method creditWindow.
   * @param consumerId String
   * @param windowSize int
   */
  public void creditWindow(String consumerId, int windowSize)
  {
      // Only cluster contexts have a window to credit; the first one matching consumerId gets the
      // credit, and other context types are skipped.
      synchronized (pendingRequests)
      {
        for (nBaseContext context : pendingRequests)
        {
            if(context instanceof nIndexedClusterContext){
                nIndexedClusterContext clusterContext = (nIndexedClusterContext) context;
                if(clusterContext.getConsumerId().equals(consumerId))
                {
                    clusterContext.creditWindow(windowSize);
                    break;
                }
            }
        }
      }

  }

  /**
   * Method addPendingRequests.
   * @param requestContext nBaseContext
   */
  public void addPendingRequests(nBaseContext requestContext)
  {
      // Same steps as the end of registerConnection, without registering the consumer in the
      // index.
      pendingRequests.add(requestContext);
      this.myTimeoutMonitor.start(requestContext.getTimeout());
      myEventDispatcher.schedule();
  }

  /**
   * <p>handleRedeliveredCount.</p>
   *
   * @param redeliverCount a int.
   * @param evt a {@link com.zalvavio.nirvana.base.events.nPublished} object.
   * @return a {@link com.zalvavio.nirvana.base.events.nPublished} object.
   */
  public static nPublished handleRedeliveredCount(int redeliverCount, nPublished evt)
  {
      // The change is made on a clone so the stored event is left unmarked; the EID is set on the
      // copy from the original, and a header is created when the event has none.
      nPublished toReturn = (nPublished) evt.getClone();
      toReturn.setEID(evt.getEID());
      nHeader header;
      if(toReturn.getHeader() == null){
          header = new nHeader();
          toReturn.setHeader(header);
      }else{
          header = toReturn.getHeader();
      }
      header.setRedeliveredCount(redeliverCount);
      header.setRedelivered(true);
      return toReturn;

  }
}
