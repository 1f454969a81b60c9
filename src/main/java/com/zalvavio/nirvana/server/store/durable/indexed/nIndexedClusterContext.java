/*
 * A delivery context for a request that arrives from another cluster server rather than from a
 * local client. The constructor reads a window size and a remote consumer id from the
 * index-management event wrapped in the request. writeEvents allocates up to that many event ids
 * from the durable, sends them back in one cluster data event and lowers the window by the number
 * allocated. creditWindow raises the window again, and getUnacknowledgedDepth reports how much of
 * the starting window is in use.
 */
package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.events.nIndexManagementEvent;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nEventAllocationData;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * nIndexedClusterContext class
 * </p>
 *
 *
 */
public class nIndexedClusterContext extends nBaseContext {

  /**
   * The original request event from the remote server
   */
  protected final nEvent myRequestEvent;
  /**
   * Taken from the request payload rather than the connection, so getConsumerId matches the remote
   * consumer and not the link between servers.
   */
  private final String myRemoteConsumerId;

  /**
   * Remaining number of ids this context may allocate; writeEvents lowers it by one per id and
   * creditWindow adds to it.
   */
  protected int myWindowSize;

  /**
   * Window size captured at construction and used as the baseline for getUnacknowledgedDepth.
   */
  protected final int initialWindowSize;

  /**
   * Constructor for nIndexedClusterContext.
   * @param aConnection fBaseConnection
   * @param aRequestEvent nEvent
   * @param aTimeout long
   * @param aRealmName String
   */
  public nIndexedClusterContext(fBaseConnection aConnection,
      nEvent aRequestEvent, long aTimeout, String aRealmName, boolean isAutoAck, boolean isAsync) {

    super(aConnection, aTimeout, aRealmName, isAutoAck, isAsync);

    // If the request is not a cluster event, the consumer id stays empty and the window stays 0,
    // so writeEvents never sends anything.
    String consumerId = "";

    if (aRequestEvent instanceof nClusterEvent) {


      nIndexManagementEvent evt = (nIndexManagementEvent) ((nClusterEvent) aRequestEvent)
          .getEvent();

      myWindowSize = evt.getWindowSize();
      consumerId = evt.getConsumerId();
    }
    myRemoteConsumerId = consumerId;
    // Must be assigned after myWindowSize has been read from the request, or the baseline would be
    // 0.
    initialWindowSize = myWindowSize;
    myRequestEvent = aRequestEvent;
  }

  /**
   * Method writeEvent.
   * @param channel cChannelList
   * @param durable nIndexedDurableImpl
   * @param indexManager fEventIndexManager
   * @param event nPublished
   * @return int
   */
  @Override
  int writeEvents(cChannelList channel, nIndexedDurableImpl durable,
      fEventIndexManager indexManager, nPublished event)
  {
      int sent = 0;
      // With the cluster inactive or the window at 0 this returns 0, so
      // nBlockedEventDelivery.sendEvent leaves the context in the pending list.
      if(nClusterManager.isClusterActive()) {
          if (myWindowSize != 0) {
              nClusterEvent origEvt = ((nClusterEvent) getRequestEvent());
              nIndexManagementEvent evt = (nIndexManagementEvent) origEvt.getEvent();
              // The reply is built from the stored request and the stored request is not changed,
              // so later calls can reuse it.
              nIndexManagementEvent toSend = new nIndexManagementEvent(evt);

              List<Long> events = new ArrayList<Long>();
              boolean sent2 = true;
              // Example: a window of 3 where getNext yields ids 10 and 11 and then -1 gives events
              // [10, 11], leaves the window at 1 and returns 2.
              while ((myWindowSize > 0) && sent2) {
                  // Allocation is keyed by the realm name passed at construction, not by the
                  // remote consumer id.
                  nEventAllocationData nextEvent = durable.getNext(getRealmName());
                  if (nextEvent.getEventId() != -1) {
                      events.add(nextEvent.getEventId());
                      myWindowSize--;
                  } else {
                      sent2 = false;
                  }
              }
              long[] allocatedEvents = new long[events.size()];
              for (int i = 0; i < events.size(); i++) {
                  allocatedEvents[i] = events.get(i);
              }
              toSend.setEvents(allocatedEvents);

              nClusterEvent toSendTo = new nClusterEvent(nClusterEvent.sData, toSend);
              // Addressing the reply to the requesting realm routes it back to the server that
              // asked.
              toSendTo.setSource(origEvt.getRequestingRealm());
              nClusterManager.getInstance().sendToCluster(toSendTo);
              // An event is sent even when nothing was allocated; it carries an empty id array and
              // the method returns 0.
              return events.size();
          }
      }
      return sent;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext#getUnacknowledgedDepth(com.zalvavio.foundation.store.fEventIndexManager)
   */
  @Override
  public long getUnacknowledgedDepth(fEventIndexManager indexManager) {
    // Example: a starting window of 10 with 4 ids allocated and no credit gives 4; the index
    // manager is not consulted.
    return initialWindowSize - myWindowSize;
  }

  /**
   * <p>getConsumerId.</p>
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String getConsumerId() {
    return myRemoteConsumerId;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext#getRequestEvent()
   */
  @Override
  public nEvent getRequestEvent() {
    return myRequestEvent;
  }

  /* (non-Javadoc)
   * @see com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext#isClientConnection()
   */
  @Override
  public boolean isClientConnection() {
    return false;
  }

  /**
   * Called from nIndexedDurableImpl.creditWindow while it holds the pending-list lock; there is no
   * upper bound on the result.
   */
  void creditWindow(int windowsize)
  {
      myWindowSize += windowsize;
  }
}
