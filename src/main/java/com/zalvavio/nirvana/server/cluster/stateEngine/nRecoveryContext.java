/*
 * Tracks a server's recovery of cluster-wide channels from the cluster master through one shared
 * instance. init records every local cluster-wide channel as locally known. restore then handles
 * the master's messages. Status events (type 0) reuse or recreate each channel and compare its
 * events with the master's. An end-of-list event (type 1) applies buffered join data, deletes
 * channels the master never named and starts queued store recoveries, and recovery-completed
 * events (type 3) recheck a channel. When no locally known or recovering channels remain, the
 * engine set through getInstance(engine) is moved to slave state.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.recovery.nStoreRecovery;
import com.zalvavio.nirvana.server.cluster.recovery.nStoreRecoveryHelper;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.events.nStoreStatus;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.join.cRemoteJoinInfo;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class nRecoveryContext
{
  /**
   * Created eagerly, so the constructor's init runs once when the class loads, against whatever
   * channels are registered at that moment.
   */
  private static final nRecoveryContext myInstance = new nRecoveryContext();
  /**
   * Cluster-wide channels found by init that the master has not yet reported; entries are struck
   * off as status events name them, and whatever is left at end of list is deleted.
   */
  private final SortedVector myLocallyKnownChannels = new SortedVector();
  /**
   * Status events received before end of list, kept so that their joins are applied only once
   * every reported channel exists.
   */
  private final LinkedList<nStoreStatus> myProcessedStatuses = new LinkedList();
  /**
   * Store recoveries created for channels whose events differ from the master's; when this and the
   * locally-known list are both empty, the engine can leave recovery.
   */
  private final Vector<nStoreRecovery> myRecoveryChannels = new Vector();
  private nEngine myEngine;
  private long lastUpdate;
  /**
   * Set when the master's end of list arrives; until then statuses are buffered and new recoveries
   * are queued rather than started.
   */
  private boolean serverSentEOL;
  
  public static nRecoveryContext getInstance()
  {
    return myInstance;
  }
  
  /**
   * Sets the engine on the one shared instance, replacing any engine set before, so every later
   * caller of getInstance() sees it.
   */
  public static nRecoveryContext getInstance(nEngine engine)
  {
    myInstance.myEngine = engine;
    return myInstance;
  }
  
  private nRecoveryContext()
  {
    init();
  }
  
  long getLastUpdate()
  {
    return lastUpdate;
  }
  
  void setLastUpdate()
  {
    lastUpdate = System.currentTimeMillis();
  }
  
  /**
   * Logs each pending store recovery by index, then each cluster-wide channel not yet recovered;
   * an exception from one channel's check skips only that channel.
   */
  public void dump()
  {
    fLogger.println(fLogger.sAudit, "Waiting for " + myRecoveryChannels.size() + " channels to be recovered from master");
    for (int i = 0; i < myRecoveryChannels.size(); i++) {
      fLogger.println(fLogger.sAudit, "\t" + i + ") " + myRecoveryChannels.elementAt(i).getChannel().getName());
    }
    Iterator i = tlr.getInstance().getChannels();
    while (i.hasNext())
    {
      cChannelList ch = (cChannelList)i.next();
      if (ch.getAttributes().isClusterWide()) {
        try
        {
          if (!ch.isRecovered()) {
            fLogger.println(fLogger.sAudit, "Channel " + ch.getName() + " not recovered");
          }
        }
        catch (Exception e) {}
      }
    }
  }
  
  /**
   * Must run before the master's statuses arrive, since restore strikes channels off the
   * locally-known list built here and processEndOfList deletes the rest.
   */
  public void init()
  {
    lastUpdate = System.currentTimeMillis();
    serverSentEOL = false;
    
    nStoreRecovery.resetRecovery();
    
    myLocallyKnownChannels.removeAllElements();
    myProcessedStatuses.clear();
    Iterator i = tlr.getInstance().getChannels();
    while (i.hasNext())
    {
      cChannelList ch = (cChannelList)i.next();
      if (ch.getAttributes().isClusterWide()) {
        try
        {
          // Flags are changed under the channel's write lock, which is released in finally; any
          // exception is dropped and the loop moves on to the next channel.
          ch.requestWriteLock();
          myLocallyKnownChannels.add(ch);
          ch.setClusterOverride(true, false);
          ch.setRecoveryStarted(false);
        }
        catch (Exception e) {}finally
        {
          ch.releaseWriteLock();
        }
      }
    }
    myRecoveryChannels.removeAllElements();
  }
  
  protected void restore(nStoreStatus theStatus)
  {
    restore(theStatus, false);
  }
  
  /**
   * Synchronized so that status events, end of list and startStoreRecovery cannot interleave over
   * the shared lists and the end-of-list flag; a request type other than 0, 1 or 3 is ignored.
   */
  protected synchronized void restore(nStoreStatus theStatus, boolean force)
  {
    // End of list: buffered statuses are replayed first, so their join data reaches the channels
    // that earlier status events created, and only then are leftover local channels deleted.
    if (theStatus.getReqType() == 1)
    {
      for (nStoreStatus status : myProcessedStatuses) {
        processStoreStatus(status);
      }
      myProcessedStatuses.clear();
      
      nClusterLogger.println(fLogger.sLog, "Master sent end of channel list");
      processEndOfList();
      
      nClusterLogger.println(fLogger.sAudit, "Recovery complete for channel list");
    }
    else if (theStatus.getReqType() == 0)
    {
      String name = theStatus.getAttributes().getName();
      if (fLogger.canLog(fLogger.sInformative)) {
        nClusterLogger.println(fLogger.sInformative, "Received channel status event from master for " + name);
      }
      // Before end of list the join data is deferred; after it, joins are applied at once.
      if (!serverSentEOL) {
        myProcessedStatuses.add(theStatus);
      } else {
        processStoreStatus(theStatus);
      }
      // A local channel with the same name is dropped when it is not cluster-wide, a forced
      // restore was asked for, its attributes don't match or its metadata differs; it is then
      // recreated from the master's attributes below.
      cChannelList ch = tlr.getInstance().get_nChannel(name);
      if ((ch != null) && ((!ch.getAttributes().isClusterWide()) || (force) || 
        (!ch.isMatch(theStatus.getAttributes())) || 
        (!theStatus.getAttributes().getMetaData().compareTo(ch.getAttributes().getMetaData()))))
      {
        tlr.getInstance().remove_nChannel(name);
        ch = null;
        nClusterLogger.println(fLogger.sAudit, "Recovery started for local channel " + name);
        nClusterLogger.println(fLogger.sAudit, "Removing local channel " + name + " as it conflicts with cluster state");
      }
      if (ch == null)
      {
        // A unique id of -1 and the cluster-wide flag are set on the master's attributes before
        // the channel is created from them.
        theStatus.getAttributes().setUniqueId(-1L);
        theStatus.getAttributes().setClusterWide(true);
        
        nClusterLogger.println(fLogger.sAudit, "Creating cluster channel " + name + " on recovered server");
        ch = nChannelMgntEventHandler.createClusterChannel(theStatus.getAttributes());
        nClusterLogger.println(fLogger.sAudit, "Recovery added local channel " + name + " to channel list");
      }
      // A reported channel that init did not find is validated with force true; a found one is
      // struck off so processEndOfList won't delete it.
      boolean notKnownLocally = true;
      for (int x = 0; x < myLocallyKnownChannels.size(); x++) {
        if (((nChannelList)myLocallyKnownChannels.elementAt(x)).getName().equals(ch.getName()))
        {
          notKnownLocally = false;
          myLocallyKnownChannels.remove(x);
          break;
        }
      }
      validateRecoveryState(theStatus, ch, notKnownLocally);
    }
    else if (theStatus.getReqType() == 3)
    {
      // Recovery completed: the finished store recovery is dropped and the channel rechecked, so
      // if its events still differ a retry can be started.
      String name = theStatus.getAttributes().getName();
      nClusterLogger.println(fLogger.sAudit, "Received recovery completed event from master for " + name);
      cChannelList ch = tlr.getInstance().get_nChannel(name);
      
      nStoreRecovery.remove(ch);
      validateRecoveryState(theStatus, ch, false);
    }
  }
  
  /**
   * Applies the master's state through testForRecoveryRequired, then either starts a store
   * recovery or marks the channel enabled and recovered, passing force on to setRecovered.
   * Afterwards, if both the locally-known and recovery lists are empty, the engine moves to slave
   * state and a failure there is logged as fatal; otherwise the counts and pending channels are
   * logged when success-level logging is on.
   */
  private void validateRecoveryState(nStoreStatus theStatus, cChannelList ch, boolean force)
  {
    if (testForRecoveryRequired(theStatus, ch))
    {
      ch.setRecovered(false);
      startChannelRecovery(theStatus, ch);
    }
    else
    {
      nClusterLogger.println(fLogger.sAudit, "Recovery complete for " + 
        ch.getName() + ". Events recovered: " + ch.getNumberOfEvents() + " Event ID: " + ch.getLastEID() + " Joins recovered: " + 
        ch.getJoins().size());
      ch.setEnabled(true);
      ch.setRecoveryStarted(true);
      ch.setRecovered(true, force);
    }
    if ((myLocallyKnownChannels.size() == 0) && (myRecoveryChannels.size() == 0)) {
      try
      {
        fLogger.println(fLogger.sAudit, "Moving to slave state since we have no recovery channels");
        myEngine.setState(nState.sSlaveState);
      }
      catch (Exception e)
      {
        nClusterLogger.println(fLogger.sFatal, e);
      }
    } else if (fLogger.canLog(fLogger.sSuccess)) {
      fLogger.println(fLogger.sSuccess, "Waiting for KnownChannels:" + myLocallyKnownChannels.size() + " Recovery:" + myRecoveryChannels.size());
      dump();
    }
  }
  
  /**
   * Replaces the channel's clustered joins with the status's local and remote joins; either list
   * may be null and is then skipped, and a channel not found locally only draws a warning.
   */
  private void processStoreStatus(nStoreStatus theStatus)
  {
    cChannelList ch = tlr.getInstance().get_nChannel(theStatus.getAttributes().getName());
    if (ch == null)
    {
      nClusterLogger.println(fLogger.sWarning, "Trying to recover joins for channel " + theStatus.getAttributes().getName() + " but the channel could not be found.");
      return;
    }
    nStoreRecoveryHelper.removeClusteredJoins(ch);
    if (theStatus.getJoins() != null) {
      nStoreRecoveryHelper.addJoinsToChannel(theStatus.getJoins(), ch);
    }
    if (theStatus.getRemoteJoins() != null) {
      nStoreRecoveryHelper.addJoinsToChannel(theStatus.getRemoteJoins(), ch);
    }
  }
  
  /**
   * Channels still locally known were never named by the master, so each is deleted with its joins
   * before the list is cleared.
   */
  private void processEndOfList()
  {
    if (myLocallyKnownChannels.size() != 0)
    {
      for (int x = 0; x < myLocallyKnownChannels.size(); x++)
      {
        cChannelList ch = (cChannelList)myLocallyKnownChannels.elementAt(x);
        nClusterLogger.println(fLogger.sLog, "Cluster Recovery: Removing channel " + ch.getName());
        deleteChannel(ch);
      }
      myLocallyKnownChannels.removeAllElements();
    }
    // From here on, later statuses are processed at once rather than buffered, and new
    // recoveries start as soon as they are created.
    serverSentEOL = true;
    // With no store recovery pending, slave state is entered only if every registered channel
    // reports recovered, checked under the channel-list read lock; otherwise the server stays in
    // recovery until a later status check finds both lists empty.
    if (myRecoveryChannels.size() == 0) {
      try
      {
        boolean isfull = true;
        try
        {
          tlr.getInstance().getChannelLock().allocateReadAccess();
          for (Iterator it = tlr.getInstance().getChannels(); it.hasNext();)
          {
            cChannelList c = (cChannelList)it.next();
            if (!c.isRecovered())
            {
              isfull = false;
              break;
            }
          }
        }
        finally
        {
          tlr.getInstance().getChannelLock().deallocateReadAccess();
        }
        if (isfull)
        {
          if (cConstants.clusterDebug) {
            fLogger.println(fLogger.sAudit, "Entering Slave mode since all stores are recovered");
          }
          myEngine.setState(nState.sSlaveState);
        }
      }
      catch (Exception e)
      {
        nClusterLogger.println(fLogger.sFatal, e);
      }
      return;
    } else {
      // Recoveries queued before end of list are started now, in the order they were added.
      for (int x = 0; x < myRecoveryChannels.size(); x++) {
        myRecoveryChannels.elementAt(x).start();
      }
    }
    if (cConstants.clusterDebug) {
      fLogger.println(fLogger.sAudit, "Starting recovery");
    }
  }
  
  /**
   * Copies the master's ACL, named objects and interest and store flags onto the channel and
   * closes any recovery already listed for it. It then decides whether a store recovery is needed
   * by comparing last EID, event count and first EID with the master's.
   */
  private boolean testForRecoveryRequired(nStoreStatus theStatus, cChannelList ch)
  {
    if (theStatus.getACL() != null)
    {
      ch.setACL(theStatus.getACL());
      ch.updateGroupReferences();
    }
    if (theStatus.getNamedObjects() != null) {
      nStoreRecoveryHelper.processNamedObjects(theStatus.getNamedObjects(), ch);
    }
    ch.setClusterOverride(theStatus.isHasInterest(), theStatus.isNeedToStore());
    // A recovery for this channel already in the list is removed and closed, so that a new one can
    // take its place.
    for (int x = 0; x < myRecoveryChannels.size(); x++)
    {
      nStoreRecovery r = myRecoveryChannels.elementAt(x);
      if (r.getChannel().getName().equals(ch.getName())) {
        try
        {
          myRecoveryChannels.remove(x);
          r.close();
        }
        catch (Exception e)
        {
          nClusterLogger.println(fLogger.sFatal, e);
        }
      }
    }
    // The master reports this channel's recovery as finished. With retry disabled that is
    // accepted; otherwise any mismatch in last EID, count or first EID returns true so recovery
    // runs again.
    if (theStatus.isRecoveryComplete())
    {
      if ((!nClusterConfig.sEnableRecoveryRetry) || 
        ((ch.getLastEID() == theStatus.getLastEID()) && 
        (ch.getNumberOfEvents() == theStatus.getNumberOfEvents()) && 
        (ch.getFirstEID() == theStatus.getStartEID())))
      {
        fLogger.println(fLogger.sLog, "Cluster store recovered from master : " + 
          ch.getName() + " First EID:" + ch.getFirstEID() + 
          " Last EID:" + ch.getLastEID() + " with " + ch.getNumberOfEvents() + " events");
        
        return false;
      }
      fLogger.println(fLogger.sLog, "Cluster recovery failed... retrying: " + 
        ch.getName() + " First EID:" + ch.getFirstEID() + 
        " Last EID:" + ch.getLastEID() + " with " + ch.getNumberOfEvents() + " events" + 
        "  First EID:" + theStatus.getStartEID() + 
        " Last EID:" + theStatus.getLastEID() + " with " + theStatus.getNumberOfEvents() + " events");
      return true;
    }
    try
    {
      // Local events beyond the master's last EID are purged; for a local last key of 120 and a
      // master last EID of 100, events 101 to 120 are removed. A failure is logged and the
      // comparison below still runs.
      if ((ch.getEventManager() != null) && (ch.getEventManager().getLastKey() > theStatus.getLastEID()))
      {
        if (cConstants.clusterDebug) {
          fLogger.println(fLogger.sAudit, "Purged events from " + (theStatus.getLastEID() + 1L) + " to " + ch
            .getEventManager().getLastKey());
        }
        ch.purgeEvents(theStatus.getLastEID() + 1L, ch.getEventManager().getLastKey(), null);
      }
    }
    catch (Throwable t)
    {
      nClusterLogger.println(fLogger.sFatal, t);
    }
    // When neither side holds events, only the last EID can differ, so the master's value is
    // adopted: local 0 and master 57 gives 57. If setLastEID succeeds, that difference alone no
    // longer triggers recovery.
    if ((ch.getNumberOfEvents() == 0L) && (theStatus.getNumberOfEvents() == 0L) && (theStatus.getLastEID() != ch.getLastEID()))
    {
      if (cConstants.clusterDebug) {
        fLogger.println(fLogger.sAudit, "Setting local last eid to match master since there are no events to recover EID:" + theStatus
          .getLastEID());
      }
      try
      {
        ch.setLastEID(theStatus.getLastEID());
      }
      catch (IOException e)
      {
        nClusterLogger.println(fLogger.sFatal, e);
      }
    }
    ch.getFanoutEngine().removeSnapshots();
    // Any difference in last EID, event count, or first EID against the master's start EID
    // requires recovery.
    boolean recoveryRequired = (ch.getLastEID() != theStatus.getLastEID()) || (ch
      .getNumberOfEvents() != theStatus.getNumberOfEvents()) || (ch.getFirstEID() != theStatus.getStartEID());
    if (cConstants.clusterDebug) {
      fLogger.println(fLogger.sAudit, "Local EID:" + ch.getLastEID() + " Master EID:" + theStatus.getLastEID() + 
        " Local Events:" + ch.getNumberOfEvents() + " Master Events:" + theStatus.getNumberOfEvents() + 
        " results " + recoveryRequired);
    }
    return recoveryRequired;
  }
  
  /**
   * Creates and records an nStoreRecovery unless one is already running for the channel; it starts
   * at once only after end of list, otherwise processEndOfList starts it.
   */
  private void startChannelRecovery(nStoreStatus theStatus, cChannelList ch)
  {
    fLogger.println(fLogger.sLog, "Going into recovery for channel [" + ch.getName() + "] because eid " + ch
      .getLastEID() + " Status EID " + theStatus.getLastEID() + " Channel Events: " + ch.getNumberOfEvents() + " Status Events:" + theStatus
      
      .getNumberOfEvents());
    if ((theStatus.getLastEID() < ch.getLastEID()) && 
      (cConstants.clusterDebug)) {
      fLogger.println(fLogger.sAudit, ">>>>> Would set last EID to " + theStatus.getLastEID() + " for channel " + ch
        .getName() + " currently is " + ch.getLastEID());
    }
    fLogger.println(fLogger.sLog, "Starting restore for " + ch.getName());
    if (!nStoreRecovery.isInRecovery(ch))
    {
      nStoreRecovery recovery = new nStoreRecovery(myEngine, ch);
      myRecoveryChannels.add(recovery);
      if (serverSentEOL)
      {
        fLogger.println(fLogger.sLog, "Auto starting restore for " + ch.getName());
        recovery.start();
      }
    }
    else
    {
      fLogger.println(fLogger.sLog, "Already in recovery for " + ch.getName());
    }
  }
  
  /**
   * Does nothing before end of list or when the channel is already in recovery; otherwise it adds
   * a new store recovery and starts it at once.
   */
  public synchronized void startStoreRecovery(cChannelList ch)
  {
    if ((serverSentEOL) && (!nStoreRecovery.isInRecovery(ch)))
    {
      nStoreRecovery recovery = new nStoreRecovery(myEngine, ch);
      myRecoveryChannels.add(recovery);
      
      fLogger.println(fLogger.sLog, "Restarting restore for " + ch.getName());
      recovery.start();
    }
  }
  
  /**
   * Removes the channel from the registry, destroys its joins and any remote joins aimed at it by
   * name, then destroys the channel itself.
   */
  private static void deleteChannel(cChannelList ch)
  {
    tlr ourRLR = tlr.getInstance();
    ourRLR.remove_nChannel(ch.getName());
    
    Vector clusterJoins = ch.getJoins();
    if (clusterJoins != null) {
      // The head join is always taken; it is removed explicitly only if destroy left it at the
      // head, so the loop ends whether or not destroy removes the entry itself.
      while (clusterJoins.size() != 0)
      {
        nJoinHandler jh = (nJoinHandler)clusterJoins.elementAt(0);
        ourRLR.removeJoin(jh.getKey());
        jh.destroy();
        if ((clusterJoins.size() != 0) && (jh == clusterJoins.elementAt(0))) {
          clusterJoins.remove(0);
        }
      }
    }
    ArrayList rJoins = ourRLR.getRJoins();
    if (rJoins != null) {
      for (int x = 0; x < rJoins.size(); x++)
      {
        cRemoteJoinInfo rj = (cRemoteJoinInfo)rJoins.get(x);
        // Remote joins are matched to the channel by destination name, ignoring case.
        if (rj.getDestination().equalsIgnoreCase(ch.getName())) {
          ourRLR.removeRJoin(rj.getKey());
        }
      }
    }
    ch.destroy(true);
  }
}
