/*
 * Keeps the client-side state of one channel or queue: its attributes, at most one event
 * subscriber, a list of connection listeners, and a priority queue of pending deliveries drained
 * by a pooled push task. Consume events, purges, connection updates and iterator responses enter
 * through the push methods. With no thread pool they go straight to their callbacks; otherwise
 * addToQueue enqueues them and schedules nPushTask, whose handleEvent dispatches each item by
 * type. Delivery goes through pushCallback, which may merge the event through a registered-event
 * manager and handles signature validation and auto-acknowledgement, while queue size drives
 * stopFlow and startFlow on the subscribed store. The queue and the isQueued flag are guarded by
 * the queue's monitor, listener and subscriber state by the list's own monitor, and push drops
 * events until addSub has run.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.ChannelIteratorCallback;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelWatcher;
import com.zalvavio.nirvana.client.nConsumeEventFactory;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nMessageValidator;
import com.zalvavio.nirvana.client.nNamedPriorityListener;
import com.zalvavio.nirvana.client.nRegisteredEventListener;
import com.zalvavio.nirvana.client.nRegisteredEventUpdateListener;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSignedEventListener;

import java.util.ArrayList;

public class nClientChannelList
  implements SortedObject
{
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.140 $";
  /**
   * The single registered event subscriber; null when none, which hasSubscribers reports and
   * addSub uses to reject a second subscription.
   */
  private nEventListener channelSub = null;
  /**
   * Volatile so a flag set on one thread is seen by readers on other threads without taking a
   * lock.
   */
  private volatile boolean isDeleted = false;
  private nMessageValidator messageValidator = null;
  private nChannelAttributes ca;
  /**
   * Pending deliveries ordered by each item's getPriority; every access is synchronized on this
   * queue object, which also guards isQueued.
   */
  private final fQueue<fPrioritized> myEventQueue;
  /**
   * Created lazily on first enqueue and reused for every later scheduling.
   */
  private nPushTask myTask;
  private String myName = null;
  /**
   * True when the attributes say queue mode; in that mode the last delivered event ID is not
   * recorded on the subscribed store.
   */
  private boolean isQueue = false;
  /**
   * The store the current subscription delivers through; it receives stopFlow and startFlow, the
   * auto-ack flag and the last EID, and is null after deleteSub.
   */
  private nChannelQueue mySubChannelImpl;
  private final nChannelQueue myBaseImpl;
  /**
   * Set at most once, since setThreadPool keeps the first non-null pool; while it is null every
   * push delivers synchronously on the caller's thread.
   */
  private fThreadPool sMyThreadPool;
  /**
   * True while nPushTask is scheduled or draining, so addToQueue hands the task to the pool only
   * once per drain.
   */
  private boolean isQueued = false;
  private boolean isSubscribed = false;
  /**
   * Created on the first addConnectionListener and never set back to null, so null means no
   * listener was ever added.
   */
  private ArrayList<nChannelConnectionListener> myConListeners;
  private xmlHelper subHelper = null;
  private nNamedPriorityListener myPriorityListener;
  /**
   * Present only when setAttributes found an event-update engine with exactly one publish key.
   */
  private nRegisteredEventManager myRegisteredEventMgr;
  private nUnAckedEventManager myUnackedEventManager;

  public nClientChannelList(nChannelQueue baseStore, fThreadPool aPool)
  {
    // Routed through setThreadPool so its once-only rule applies; a null pool here leaves a later
    // call free to set one.
    setThreadPool(aPool);
    myBaseImpl = baseStore;
    myEventQueue = fPriorityQueueFactory.createPriorityQueue();
  }

  public nChannelQueue getBaseStore()
  {
    return myBaseImpl;
  }

  public boolean hasSubscribers()
  {
    return channelSub != null;
  }

  public boolean hasListeners()
  {
    synchronized (this)
    {
      return (myConListeners != null) && (myConListeners.size() != 0);
    }
  }

  public final synchronized void setThreadPool(fThreadPool aPool)
  {
    // Later calls are ignored once a pool is set, so tasks are never moved to a second pool.
    if (sMyThreadPool == null) {
      sMyThreadPool = aPool;
    }
  }

  protected fThreadPool getThreadPool()
  {
    return sMyThreadPool;
  }

  public void setAttributes(nChannelAttributes attr)
  {
    ca = attr;
    isQueue = (ca.getChannelMode() == nConstants.CHAN_MODE_QUEUE);
    // The manager is keyed by the name of the sole publish key; with zero or several keys no
    // manager is created and events are delivered unmerged.
    if ((ca.isEventUpdateEngine()) && (ca.getPublishKeys() != null) && (ca.getPublishKeys().length == 1)) {
      myRegisteredEventMgr = new nRegisteredEventManager(ca.getPublishKeys()[0].getName());
    }
  }

  /**
   * Marks the store as deleted on the server; the client may keep the object, but no longer uses it.
   */
  public void setDeleted() {
    isDeleted = true;
  }

  public boolean isDeleted() {
    return isDeleted;
  }

  public nChannelAttributes getAttributes() {
    return ca;
  }

  public String getName()
  {
    return ca.getName();
  }

  public int getQueueSize()
  {
    return myEventQueue.size();
  }

  public void disconnected()
  {
    // Only Notifiers survive a disconnect: consume events are logged in debug mode and dropped,
    // and purges, connection updates and iterator responses are dropped silently. Notifiers are
    // put back so threads blocked in clearAsyncQueue can still be woken by the push task or by
    // reconnect.
    synchronized (myEventQueue)
    {
      Queue tempQueue = new Queue();
      fPrioritized event;
      while (myEventQueue.size() != 0)
      {
        event = myEventQueue.pop();

        if ((event instanceof WrappedConsumeEvent))
        {
          com.zalvavio.nirvana.client.nConsumeEvent ev = ((WrappedConsumeEvent)event).event;
          if (nConstants.debug) {
            fLogger.println(fLogger.sLog, "Dropping event EID:" + ev.getEventID() + " on queue " + getName() + " " + ev.getProperties().toString());
          }
        }

        if ((event instanceof Notifier))
          tempQueue.put(event);
      }
      while (tempQueue.size() != 0)
        myEventQueue.put((fPrioritized)tempQueue.pop());
    }
  }

  public void reconnect()
  {
    // The reverse filter of disconnected: consume events received while offline are kept and
    // re-queued, Notifiers are woken and discarded, and every other item is dropped.
    synchronized (myEventQueue)
    {
      Queue tempQueue = new Queue();
      fPrioritized event;
      while (myEventQueue.size() != 0)
      {
        event = myEventQueue.pop();

        if ((event instanceof WrappedConsumeEvent)) {
          tempQueue.put(event);
          com.zalvavio.nirvana.client.nConsumeEvent ev = ((WrappedConsumeEvent)event).event;
          if (nConstants.debug) {
            fLogger.println(fLogger.sLog, "Received event while offline EID:" + ev.getEventID() + " on queue " + getName() + " " + ev.getProperties().toString());
          }

        }

        if ((event instanceof Notifier)) {
          synchronized (event) {
            event.notify();
          }
        }

      }

      while (tempQueue.size() != 0)
        myEventQueue.put((fPrioritized)tempQueue.pop());
    }
    // After the queue is rebuilt, the subscription is re-established only if a subscribed store
    // and a subscriber both exist, and connection listeners only if at least one is registered;
    // failures are logged, not thrown.
    try
    {
      if ((mySubChannelImpl != null) && (hasSubscribers())) {
        mySubChannelImpl.reconnectSub();
      }
      if (hasListeners())
        myBaseImpl.reconnectListeners();
    }
    catch (nSessionNotConnectedException se)
    {
      fLogger.log.report(fLogger.sFailure, "Failed to reconnect listeners - " + se);
      fLogger.log.report(fLogger.sSuccess, se);
    }
    catch (Exception e)
    {
      fLogger.log.report(fLogger.sFailure, e);
    }
  }

  public boolean containsListener(nChannelConnectionListener lis)
  {
    synchronized (this)
    {
      return (myConListeners != null) && (myConListeners.contains(lis));
    }
  }

  /**
   * Duplicates are allowed: adding the same listener twice makes it receive each update twice, and
   * delConnectionListener removes one occurrence.
   */
  public void addConnectionListener(nChannelConnectionListener lis) {
    synchronized (this)
    {
      if (myConListeners == null)
        myConListeners = new ArrayList();
      myConListeners.add(lis);
    }
  }

  public void delConnectionListener(nChannelConnectionListener lis) {
    synchronized (this)
    {
      if (myConListeners == null) {
        return;
      }
      myConListeners.remove(lis);
    }
  }

  public void delAllConnectionListener()
  {
    synchronized (this)
    {
      if (myConListeners == null) {
        return;
      }
      myConListeners.clear();
    }
  }

  public String getSubscribeName() {
    return myName;
  }

  public nMessageValidator getValidator() {
    return messageValidator;
  }

  /**
   * Blocks the caller until the push task reaches a marker placed in the queue. The marker's
   * monitor is taken before it is enqueued, so the task cannot notify it before wait releases the
   * monitor; in any other order the wake-up could be lost and the caller would hang. With no pool
   * nothing is queued and it returns at once.
   */
  public void clearAsyncQueue()
  {
    if (getThreadPool() != null)
    {
      Notifier temp = new Notifier();
      synchronized (temp)
      {
        addToQueue(temp);
        try
        {
          temp.wait();
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt status instead of swallowing it, and returns without waiting
          // further.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * A list that was never created means no listener was ever added; an emptied list still proceeds
   * and callbackListeners skips it by size.
   */
  public void push(nConnectionUpdate con) {
    synchronized (this)
    {
      if (myConListeners == null) {
        return;
      }
    }

    if (getThreadPool() == null)
    {
      callbackListeners(con);
    }
    else addToQueue(con);

  }

  /**
   * State 0 means a new connection: the principal names are built once from the update's subject
   * and passed to each listener's newConnection; any other state calls delConnection with the
   * connection ID. The whole callback runs under this object's monitor, so listener add and remove
   * calls wait until it finishes.
   */
  private void callbackListeners(nConnectionUpdate con)
  {
    synchronized (this)
    {
      if (myConListeners.size() != 0)
      {
        String[] names = new String[0];

        if (con.getState() == 0) {
          fSubject subject = con.getSubject();
          names = new String[subject.getPrincipals().size()];
          for (int x = 0; x < names.length; x++) {
            names[x] = subject.getPrincipals().elementAt(x).toString();
          }

        }

        for (int x = 0; x < myConListeners.size(); x++) {
          nChannelConnectionListener con2Callback = myConListeners.get(x);

          if (con.getState() == 0)
            con2Callback.newConnection(con.getConnectionId(), names, con.getSelector(), con.getProtocol(), con.getName(), con.getJavaVersion(), con.getOSVersion(), con.getOSName(), con.getBuildName(), con.getBuildDate(), con.isMulticastEnabled(), con.requirePriorityConnection());
          else
            con2Callback.delConnection(con.getConnectionId());
        }
      }
    }
  }

  /**
   * Purges are ignored while nothing is subscribed; otherwise they are handled like connection
   * updates, inline without a pool and queued with one.
   */
  public void push(nPurge purge)
  {
    if (!isSubscribed) {
      return;
    }
    if (getThreadPool() == null)
      pushPurgeCallback(purge);
    else
      addToQueue(purge);
  }

  protected void addToQueue(fPrioritized event)
  {
    synchronized (myEventQueue)
    {
      if ((nConstants.debug) && ((event instanceof com.zalvavio.nirvana.client.nConsumeEvent))) {
        fLogger.println(fLogger.sLog, "Adding event to queue " + ((com.zalvavio.nirvana.client.nConsumeEvent)event).getEventID() + " " + getName());
      }
      // The put and the isQueued test happen under the queue lock, which reQueue also takes, so
      // reQueue reports true for any item added before it runs.
      myEventQueue.put(event);
      if (!isQueued)
      {
        isQueued = true;
        if (myTask == null)
          myTask = new nPushTask(this);
        getThreadPool().addTask(myTask);
      }
    }
  }

  /**
   * Events arriving with no subscription are dropped and only logged in debug mode.
   */
  public void push(com.zalvavio.nirvana.client.nConsumeEvent e, byte[] signature)
  {
    if (!isSubscribed)
    {
      if (nConstants.debug) {
        fLogger.println(fLogger.sLog, "****************** received : EID:" + e.getEventID() + " but no subscriptions " + (e.getProperties() != null ? e.getProperties().toString() : "") + " " + getName());
      }
      return;
    }

    ((nConsumeEvent) e).setChannel((nChannelImpl)mySubChannelImpl);
    ((nConsumeEvent) e).setNameId(mySubChannelImpl.myNamedSubId);
    // Inline delivery happens when there is no pool or the subscriber is a multiplexer; the EID is
    // recorded unless in queue mode, and with auto-ack the event is acknowledged here, with errors
    // logged only in debug mode.
    if ((getThreadPool() == null) || ((channelSub instanceof nBaseMultiplexer)))
    {
      long eid = e.getEventID();
      pushCallback(e, signature);
      if (!isQueue)
        mySubChannelImpl.myLastEID = eid;
      if ((mySubChannelImpl != null) && (mySubChannelImpl.myAutoAck))
        try {
          if (nConstants.debug) {
            fLogger.println(fLogger.sLog, "Push: Sending ACK : EID:" + e.getEventID() + " but no subscriptions " + (e.getProperties() != null ? e.getProperties().toString() : "") + " " + getName());
          }

          e.ack();
        }
        catch (Exception e1)
        {
          if (nConstants.debug)
            fLogger.println(fLogger.sLog, e1);
        }
    }
    else if (signature != null)
    {
      // Signed events are queued as an event and signature pair so pushCallback can validate them
      // later on the task thread.
      nEventSignaturePair pair = new nEventSignaturePair();
      pair.event = e;
      pair.signature = signature;
      addToQueue(pair);
    }
    else
    {
      // A priority outside 0 to 9 is replaced before wrapping, because the wrapper's getPriority
      // orders the queue: priority 12 with no "Priority" metadata becomes 4, and with metadata
      // Priority=7 it becomes 7.
      if (e.hasAttributes())
      {
        byte p = e.getAttributes().getPriority();
        if ((p < 0) || (p > 9))
        {
          byte priority = 4;
          if (ca.getMetaData().containsKey("Priority"))
            priority = (byte)ca.getMetaData().getInt("Priority");
          e.getAttributes().setPriority(priority);
        }
      }
      addToQueue(new WrappedConsumeEvent(e));
    }

    // Exact equality with the high-water mark, so stopFlow fires as the size reaches that value;
    // the push task's matching startFlow check uses the low-water mark.
    synchronized (this)
    {
      if (myEventQueue.size() == nConstants.getSubHighWater()) {
        if (nConstants.debug) {
          fLogger.println(fLogger.sLog, "Push: Stop Flow : EID:" + e.getEventID() + " but no subscriptions " + e.getProperties().toString() + " " + getName());
        }

        mySubChannelImpl.stopFlow();
      }
    }
  }

  public void pushAsyncResponse(ChannelIteratorCallback iteratorCB, nEvent response)
  {
    // Without a pool (threading not enabled) the response is handed over at once, as purges are.
    if (getThreadPool() == null)
      iteratorCB.execute(response);
    else
      addToQueue(new nChannelIteratorResponse(iteratorCB, response));
  }

  /**
   * A multiplexer that requests purges gets the EID range and selector, else a channel watcher
   * gets them; otherwise, when a registered-event manager exists and the subscriber is not an
   * update listener, the manager applies the purge. Other subscribers get nothing, and exceptions
   * are logged as fatal.
   */
  private void pushPurgeCallback(nPurge purge)
  {
    try
    {
      if (((channelSub instanceof nBaseMultiplexer)) && (((nBaseMultiplexer)channelSub).requestPurge()))
        ((nBaseMultiplexer)channelSub).purge(purge.getStartEID(), purge.getEndEID(), purge.getSelector());
      else if ((channelSub instanceof nChannelWatcher))
        ((nChannelWatcher)channelSub).purge(purge.getStartEID(), purge.getEndEID(), purge.getSelector());
      else if ((myRegisteredEventMgr != null) && (!(channelSub instanceof nRegisteredEventUpdateListener))) {
        myRegisteredEventMgr.purge(purge);
      }
    }
    catch (Exception e)
    {
      fLogger.println(fLogger.sFatal, e);
    }
  }

  /**
   * Delivers one event to the subscriber, then acknowledges it when auto-ack is on. When a
   * registered-event manager applies, update(e) may return a merged event, which is used on the
   * signed path, as the snapshot for a registered listener, and elsewhere only with the old merge
   * behaviour flag.
   */
  private void pushCallback(com.zalvavio.nirvana.client.nConsumeEvent e, byte[] signature)
  {
    try
    {
      com.zalvavio.nirvana.client.nConsumeEvent mergedEvent = null;
      if ((myRegisteredEventMgr != null) && (!(channelSub instanceof nRegisteredEventUpdateListener))) {
        mergedEvent = myRegisteredEventMgr.update(e);
      }
      if (myName != null) {
        ((nConsumeEvent) e).setChannel((nChannelImpl)mySubChannelImpl);
      }
      // Validation runs only when both a signature and a validator exist; a signed listener gets
      // the key returned by validate, or error with the signature and exception when validation
      // throws, and any other subscriber gets the event unvalidated.
      if ((signature != null) && (messageValidator != null)) {
        if (mergedEvent != null) {
          e = mergedEvent;
        }
        if ((channelSub instanceof nSignedEventListener)) {
          try {
            Object key = e.validate(messageValidator);
            ((nSignedEventListener)channelSub).go(e, key);
          } catch (Exception ex) {
            ((nSignedEventListener)channelSub).error(e, e.getSignature(), ex);
          }

        }
        else
        {
          channelSub.go(e);
        }
      }
      else {
        try {
          // A registered listener sees the merged snapshot through go and then the raw event
          // through update; without a merge result it just gets the raw event.
          if ((channelSub instanceof nRegisteredEventListener)) {
            nRegisteredEventListener evL = (nRegisteredEventListener)channelSub;
            if (mergedEvent != null) {
              evL.go(mergedEvent);
              evL.update(e);
            } else {
              evL.go(e);
            }
          } else if ((channelSub instanceof nRegisteredEventUpdateListener)) {
            channelSub.go(e);
          } else {
            if ((mergedEvent != null) && (nConstants.isOldMergeBehaviour())) {
              e = mergedEvent;
            }
            if (channelSub != null) {
              // The unacked-event manager records the event before the subscriber sees it.
              if (myUnackedEventManager != null) {
                myUnackedEventManager.receivedEvent(e);
              }
              channelSub.go(e);
            }
            else {
              if (nConstants.debug) {
                fLogger.println(fLogger.sLog, "Processing event EID will be dropped as no subscriber set :" + e.getEventID() + " " + (e.getProperties() != null ? e.getProperties().toString() : ""));
              }

            }

          }

        }
        catch (Throwable t)
        {
          // Exceptions thrown by the subscriber are swallowed and logged only in debug mode, so
          // one failing callback does not stop the push task.
          if(nConstants.debug)
            fLogger.println(fLogger.sLog, t);
        }
      }
    }
    catch (Throwable t)
    {
      fLogger.log.report(fLogger.sFatal, t);
    }
    // The ack runs after delivery whatever happened in the callback; a failing ack is ignored.
    try
    {
      if (mySubChannelImpl.myAutoAck)
        e.ack();
    }
    catch (Exception e1)
    {
    }
  }

  public boolean isSubscribed() {
    return isSubscribed;
  }

  /**
   * The aSub argument is not compared with the registered subscriber; whichever subscriber is set
   * is removed, and false is returned when nothing is subscribed.
   */
  public synchronized boolean deleteSub(nEventListener aSub)
  {
    if (nConstants.debug) {
      fLogger.println(fLogger.sLog, "DeleteSub: on channel " + getName());
    }

    if (!isSubscribed) {
      return false;
    }

    // Subscriber state is cleared under the queue lock, so addToQueue and the push task see a
    // consistent state. Pending iterator responses are still executed and queued Notifiers are
    // notified, so their callers are not left waiting; all other queued items are discarded.
    synchronized (myEventQueue)
    {
      channelSub = null;
      myName = null;
      isSubscribed = false;
      while (myEventQueue.size() != 0)
      {
        fPrioritized element = myEventQueue.pop();
        if ((element instanceof com.zalvavio.nirvana.client.nConsumeEvent))
        {
          com.zalvavio.nirvana.client.nConsumeEvent event = (com.zalvavio.nirvana.client.nConsumeEvent)element;
          if (nConstants.debug)
            fLogger.println(fLogger.sLog, "Deleting event during delete EID:" + event.getEventID() + " on queue " + getName() + " " + (event.getProperties() != null ? new StringBuilder().append(event.getProperties().toString()).append("").toString() : ""));
        } else if ((element instanceof nChannelIteratorResponse))
        {
          ((nChannelIteratorResponse)element).iteratorCB.execute(((nChannelIteratorResponse)element).response);
        } else if ((element instanceof Notifier))
        {
          synchronized (element) {
            element.notify();
          }
        }
      }
    }
    // Auto-ack is switched off on the store before it is released, so the store no longer carries
    // this subscription's setting.
    if (mySubChannelImpl != null)
      mySubChannelImpl.myAutoAck = false;
    mySubChannelImpl = null;

    return true;
  }

  public synchronized void addSub(nEventListener aSub, nMessageValidator val, boolean autoAck, String subName, nChannelQueue base) throws nChannelAlreadySubscribedException
  {
    // The three-argument addSub forces auto-ack off, so the requested value is set afterwards; a
    // non-null name makes pushCallback attach the channel to each event.
    addSub(aSub, val, base);
    mySubChannelImpl.myAutoAck = autoAck;
    myName = subName;
  }

  /**
   * Registers a subscriber whose selector the realm applies (it goes in the subscribe request),
   * so events are delivered here unfiltered and without signature validation.
   */
  public synchronized void addSub(nEventListener aSub, String aSelector, nChannelQueue base) throws nChannelAlreadySubscribedException
  {
    addSub(aSub, (nMessageValidator) null, base);
  }

  /**
   * Throws nChannelAlreadySubscribedException if any subscriber is registered, even the same one.
   * The unacked-event manager is taken from the store passed in, before startSubscribers points
   * mySubChannelImpl at the base store.
   */
  public synchronized void addSub(nEventListener aSub, nMessageValidator val, nChannelQueue base) throws nChannelAlreadySubscribedException {
    if (nConstants.debug) {
      fLogger.println(fLogger.sLog, "AddSub: on channel " + getName());
    }
    if (channelSub != null) {
      throw new nChannelAlreadySubscribedException();
    }
    channelSub = aSub;
    messageValidator = val;

    mySubChannelImpl = base;
    mySubChannelImpl.myAutoAck = false;
    myUnackedEventManager = mySubChannelImpl.getUnackedEventManager();
    startSubscribers();
  }

  /**
   * Marks the list subscribed and points mySubChannelImpl at the base store given to the
   * constructor.
   */
  public synchronized void startSubscribers() {
    isSubscribed = true;
    mySubChannelImpl = myBaseImpl;
  }

  /**
   * @deprecated
   */
  @Override
  @Deprecated
  public boolean equals(Object obj)
  {
    // Equality and hashCode delegate to the channel attributes, so two lists compare equal when
    // their attributes match.
    return isMatch(obj);
  }

  @Override
  public int hashCode()
  {
    return ca.hashCode();
  }

  public boolean isMatch(Object obj)
  {
    return ca.isMatch(obj);
  }

  public boolean lessThan(Object obj)
  {
    // Ordering for SortedObject is delegated to the same attributes that equality and hashing use.
    return ca.lessThan(obj);
  }

  public boolean equals(long value)
  {
    return ca.equals(value);
  }

  public boolean lessThan(long value)
  {
    return ca.lessThan(value);
  }

  public nEventListener getSubscriber() {
    return channelSub;
  }

  public void setNamedPriorityListener(nNamedPriorityListener lis) {
    myPriorityListener = lis;
  }

  public nNamedPriorityListener getNamedPriorityListener()
  {
    return myPriorityListener;
  }

  /**
   * Runs on the pool and drains the shared queue: execute pops one item at a time under the queue
   * lock and handles it outside, so producers are not blocked by a slow callback. close stops the
   * drain after the item in hand and makes reQueue return false.
   */
  public class nPushTask
    implements fTask
  {
    final nClientChannelList myChannel;
    private boolean isClosed = false;

    public nPushTask(nClientChannelList list) {
      myChannel = list; }

    /**
     * Clears isQueued when the queue is empty so the next addToQueue schedules the task again; a
     * closed task returns false and leaves isQueued as it is.
     */
    public boolean reQueue() {
      synchronized (myEventQueue) {
        if (isClosed)
          return false;
        isQueued = (myEventQueue.size() != 0);
        return isQueued;
      }
    }

    /**
     * Items are dispatched by type: connection updates go to the listeners and return; purges,
     * Notifiers and iterator responses are handled directly; only wrapped events and signed pairs
     * set e and go on to delivery.
     */
    public void handleEvent(Object o) {
      if ((o instanceof nConnectionUpdate)) {
        nClientChannelList.this.callbackListeners((nConnectionUpdate)o);
        return;
      }
      com.zalvavio.nirvana.client.nConsumeEvent e = null;
      byte[] signature = null;
      if ((o instanceof WrappedConsumeEvent))
      {
        e = ((WrappedConsumeEvent)o).event;
      }
      else if ((o instanceof nEventSignaturePair)) {
        nEventSignaturePair pair = (nEventSignaturePair)o;
        e = pair.event;
        signature = pair.signature;
      }
      else if ((o instanceof nPurge)) {
        myChannel.pushPurgeCallback((nPurge)o);
      } else if ((o instanceof nClientChannelList.Notifier)) {
        synchronized (o) {
          o.notify();
        }
      }
      else if ((o instanceof nClientChannelList.nChannelIteratorResponse)) {
        ((nClientChannelList.nChannelIteratorResponse)o).iteratorCB.execute(((nClientChannelList.nChannelIteratorResponse)o).response);
      }

      if (e != null)
      {
        // Priority is normalized again here because signed pairs were queued without it; the rule
        // matches push.
        if (e.hasAttributes()) {
          byte p = e.getAttributes().getPriority();
          if ((p < 0) || (p > 9))
          {
            byte priority = 4;
            if (nClientChannelList.this.ca.getMetaData().containsKey("Priority"))
              priority = (byte)nClientChannelList.this.ca.getMetaData().getInt("Priority");
            e.getAttributes().setPriority(priority);
          }
        }
        if (nConstants.debug) {
          fLogger.println(fLogger.sLog, "Processing event EID:" + e.getEventID() + " " + nClientChannelList.this.getName() + " " + (e.getProperties() != null ? new StringBuilder().append(e.getProperties().toString()).append("").toString() : ""));
        }

        try
        {
          myChannel.pushCallback(e, signature);
        }
        catch (Throwable t)
        {
          fLogger.log.report(fLogger.sLog, t);
        }
        // The EID is recorded even when the callback threw, since that exception is caught above.
        long eid = e.getEventID();
        nChannelQueue subImpl = myChannel.mySubChannelImpl;
        if ((!nClientChannelList.this.isQueue) && (subImpl != null)) {
          subImpl.myLastEID = eid;
        }
        // Locks the task object, not the list; startFlow fires only when the size read after
        // delivery equals the low-water mark, so with a mark of 10 it runs once exactly 10 items
        // remain.
        synchronized (this) {
          if ((subImpl != null) && (nClientChannelList.this.myEventQueue.size() == nConstants.getSubLowWater()))
            subImpl.startFlow();
        }
      }
    }

    public void execute() {
      Object o = null;
      boolean inLoop = true;
      for (; (inLoop) && (!isClosed); ) {
        synchronized (myEventQueue) {
          if (myEventQueue.size() != 0)
            o = myEventQueue.pop();
          else
            inLoop = false;
        }
        if (o != null)
        {
          handleEvent(o);
        }
        else inLoop = false;

        o = null;
      }
    }

    public void close()
    {
      isClosed = true;
    }
  }

  /**
   * Queue entry for an unsigned event; its priority is read from the event attributes whenever the
   * queue asks, so it must be valid before put.
   */
  public static final class WrappedConsumeEvent
    implements fPrioritized
  {
    private final com.zalvavio.nirvana.client.nConsumeEvent event;

    public WrappedConsumeEvent(com.zalvavio.nirvana.client.nConsumeEvent aEvent)
    {
      event = aEvent;
    }

    public final int getPriority()
    {
      return event.getAttributes().getPriority();
    }
  }

  /**
   * Wake-up marker used by clearAsyncQueue; its fixed priority 4 matches the default given to
   * events with an invalid priority.
   */
  public static class Notifier
    implements fPrioritized
  {
    public int getPriority()
    {
      return 4;
    }
  }

  /**
   * Queue entry carrying an event with its signature bytes for validation at delivery.
   */
  public static class nEventSignaturePair
    implements fPrioritized
  {
    public com.zalvavio.nirvana.client.nConsumeEvent event;
    public byte[] signature;

    public int getPriority()
    {
      return event.getAttributes().getPriority();
    }
  }

  /**
   * Builds a consume event from a published message: DOM payloads are decoded into a document,
   * with the tag converted to bytes when there is no dictionary; otherwise the data stays raw and
   * a dictionary, if present, becomes the event properties. The EID, transient flag and
   * end-of-channel flag are then copied across.
   */
  protected com.zalvavio.nirvana.client.nConsumeEvent nPublishedTonConsumeEvent(nPublished in) {
    com.zalvavio.nirvana.client.nConsumeEvent out;
    if (in.isDom()) {
      if (subHelper == null) {
        subHelper = new xmlHelper();
      }
      // The helper is shared and holds the decoded document until getDoc is called, so decode and
      // getDoc must run under one lock.
      synchronized (subHelper) {
        subHelper.decode(in.getData());
        if (in.getDictionary() == null)
          out = nConsumeEventFactory.create(fStringByteConverter.convert(in.getTag()), subHelper.getDoc(), in.getTTL(), in.isPersistant());
        else
          out = nConsumeEventFactory.create(new nEventProperties(in.getDictionary()), subHelper.getDoc(), in.getTTL(), in.isPersistant());
      }
    }
    else if (in.getDictionary() != null) {
      out = nConsumeEventFactory.create(new nEventProperties(in.getDictionary()), in.getData(), in.getTTL(), in.isPersistant());
    } else {
      out = nConsumeEventFactory.create(in.getTag(), in.getData(), in.getTTL(), in.isPersistant());
    }
    out.setEventID(in.getEID());
    out.setTransient(in.isTransient());
    ((nConsumeEvent) out).setEndOfChannel(in.isEndOfChannel());
    return out;
  }

  /**
   * Queue entry that runs an iterator callback on the task thread; published responses keep their
   * own priority, and anything else gets 4.
   */
  public static class nChannelIteratorResponse
    implements fPrioritized
  {
    public final ChannelIteratorCallback iteratorCB;
    public final nEvent response;

    public nChannelIteratorResponse(ChannelIteratorCallback aIteratorCB, nEvent aResponse)
    {
      iteratorCB = aIteratorCB;
      response = aResponse;
    }

    public int getPriority()
    {
      if ((response instanceof nPublished)) {
        return response.getPriority();
      }
      return 4;
    }
  }
}
