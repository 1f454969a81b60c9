/*
 * Tracks one MQTT client's delivery state: its outstanding published events, its transactional
 * publish requests, and the pausing of its topic subscriptions under flow control. start records
 * each delivered event with the outstanding-request manager. Once the high-water callback has set
 * the paused flag, start also detaches the connection from that topic's channel list and hands the
 * topic to the recovery daemon as a paused recovery. The low-water callback runs resume, which
 * restarts recovery for every paused topic. open must run before the name and subscription
 * managers are used, because those fields stay null until it does.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.threads.fQueueHandler;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.SubscriptionManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.mOutstandingRequestManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.mUMSubscriptionData;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class mClientContext implements fQueueHandler {
   private final mOutstandingRequestManager myOutstandingMessages;
   private final mEventFactory myFactory;
   /**
    * incrementAndGet runs before use, so the first id is the session id plus 2. For example,
    * session id 1000 gives 1002, then 1003.
    */
   private final AtomicInteger myTxId = new AtomicInteger(1);
   private final Long2ObjectOpenAddressingHashMap<nTXPublishRequest> myTXRequests;
   /**
    * Set by reachedHWM and cleared by resume; while it is true, start pauses any topic not yet in
    * myPausedTopics.
    */
   private final AtomicBoolean paused;
   /**
    * Keyed by channel name, so each topic holds at most one reconnect handler. Every access
    * synchronizes on this map itself.
    */
   private final LinkedHashMap<String, mReconnectHandler> myPausedTopics;
   private mCloseAction myCloseAction;
   private SubscriptionManager mySubscriptionManager;
   private mNamedManager myNameManager;
   private String myClientID;

   public mClientContext(mEventFactory aFactory) {
      this.myOutstandingMessages = new mOutstandingRequestManager();
      this.myTXRequests = new Long2ObjectOpenAddressingHashMap<nTXPublishRequest>();
      this.myFactory = aFactory;
      this.paused = new AtomicBoolean(false);
      this.myPausedTopics = new LinkedHashMap<String, mClientContext.mReconnectHandler>();
      // Registers this context as the manager's flow-control target, which is where the reachedHWM
      // and reachedLWM callbacks below apply.
      this.myOutstandingMessages.setFlowControl(this);
   }

   public void open(String aCid) {
      this.myClientID = aCid;
      this.myNameManager = new mNamedManager(this.myFactory);
      this.mySubscriptionManager = new SubscriptionManager(this.myFactory);
   }

   /**
    * The will action is nulled after it runs, so a second close never publishes the will again.
    * The subscription manager is null-checked because close may come before open.
    */
   public void close(boolean notifyWill) {
      if (notifyWill && this.myCloseAction != null) {
         this.myCloseAction.run();
         this.myCloseAction = null;
      }

      if (this.mySubscriptionManager != null) {
         this.mySubscriptionManager.close();
      }

      this.myOutstandingMessages.close();
   }

   public void setCloseAction(mCloseAction anAction) {
      this.myCloseAction = anAction;
   }

   /**
    * begin runs before checkPaused, so the event is recorded even when its topic is paused. The
    * result is always true.
    */
   public boolean start(mPublished evt, long id, mUMSubscriptionData aData) {
      this.myOutstandingMessages.begin(evt, id, aData);
      this.checkPaused(aData.getTopic(), id);
      return true;
   }

   private void checkPaused(cChannelList rb, long id) {
      if (this.paused.get()) {
         synchronized(this.myPausedTopics) {
            if (!this.myPausedTopics.containsKey(rb.getName())) {
               // The paused position is one past the event just recorded; for example, id 41
               // becomes 42.
               this.pauseSubscription(rb, id + 1L);
            }
         }
      }

   }

   /**
    * Holding rb's lock keeps the membership check and the removal together. A connection that is
    * no longer attached leaves nothing to pause, so repeated calls do nothing.
    */
   private void pauseSubscription(cChannelList rb, long id) {
      synchronized(rb) {
         if (rb.containsConnection(this.myFactory.getConnection())) {
            mReconnectHandler crh = new mReconnectHandler(rb, id, this.myFactory.getConnection());
            rb.deleteConnection(this.myFactory.getConnection(), true, true);
            cRecoveryDaemon.getDaemon().startPausedRecovery(id, this.myFactory.getConnection(), rb);
            synchronized(this.myPausedTopics) {
               this.myPausedTopics.put(rb.getName(), crh);
            }
         }
      }

   }

   public void resume() {
      this.paused.set(false);
      List<mReconnectHandler> tlst = new ArrayList();
      synchronized(this.myPausedTopics) {
         Iterator iterator = this.myPausedTopics.values().iterator();

         while(iterator.hasNext()) {
            mReconnectHandler h = (mReconnectHandler)iterator.next();
            tlst.add(h);
         }

         // Clearing under the lock before resuming lets topics paused during resumeRecovery be
         // recorded afresh and picked up by the next pass.
         this.myPausedTopics.clear();
      }

      // Recovery resumes outside the map's lock, so the daemon calls never hold myPausedTopics.
      Iterator iterator = tlst.iterator();

      while(iterator.hasNext()) {
         mReconnectHandler r = (mReconnectHandler)iterator.next();
         cRecoveryDaemon.getDaemon().resumeRecovery(this.myFactory.getConnection(), r.getChannelList());
      }

      boolean passed = false;
      synchronized(this.myPausedTopics) {
         passed = !this.myPausedTopics.isEmpty();
      }

      // topics paused while resuming need another pass
      if (passed) {
         this.resume();
      }

   }

   public void complete(int refNum) {
      this.myOutstandingMessages.complete(this.myFactory, refNum);
   }

   public String getClientID() {
      return this.myClientID;
   }

   public mNamedManager getNameManager() {
      return this.myNameManager;
   }

   public SubscriptionManager getSubscriptionManager() {
      return this.mySubscriptionManager;
   }

   public synchronized void registerTXRequest(long id, nTXPublishRequest rTXR) {
      this.myTXRequests.put(id, rTXR);
   }

   /**
    * Removes the entry, so each registered request is handed out once.
    */
   public synchronized nTXPublishRequest getTXRequest(long id) {
      return this.myTXRequests.remove(id);
   }

   public synchronized long getNextTXId() {
      return this.myFactory.getSessionId() + (long)this.myTxId.incrementAndGet();
   }

   public boolean hasState() {
      return this.mySubscriptionManager.hasState();
   }

   public void restoreState() {
      this.mySubscriptionManager.restoreState();
   }

   public void reset() {
      mSessionStateManager.getInstance().resetSession(this.myClientID);
      this.myNameManager.scanAndCleanNamedObjects();
   }

   public boolean reachedHighWater() {
      return this.myOutstandingMessages.reachedHighWater();
   }

   public void processObject(Object arg0, long id, boolean aProcessLast) throws IOException {
   }

   public void reachedHWM() {
      this.paused.set(true);
   }

   public void reachedLWM() {
      this.resume();
   }

   /**
    * Keeps the channel list, the resume position and the connection for a paused topic until
    * resume passes the channel list back to the recovery daemon.
    */
   public class mReconnectHandler extends cClientReconnectionHandler {
      mReconnectHandler(cChannelList rb, long id, fBaseConnection aConnection) {
         super(rb, id, aConnection);
      }

      public void reconnect(fBaseConnection aConnection) {
         super.reconnect(aConnection);
      }
   }
}
