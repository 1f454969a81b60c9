/*
 * Brings a slave's data-group state into line with a recovery snapshot from the master, then
 * acknowledges the event. Streams in the snapshot are added to the default group when missing, and
 * local streams absent from it are queued for closing. Local groups not named in the snapshot's
 * structure are removed, and the rest are created or refreshed by firstPassCreatingGroups before a
 * second pass fills each group with its streams and nested groups. All membership changes run
 * under the cDataGroupManager instance lock, while queued streams are closed after the lock is
 * released. The acknowledgement is sent in finally, so it goes out even when recovery throws.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.conflation.nConflationEngine;
import com.zalvavio.nirvana.server.events.nDataGroupClusterRecovery;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupConflationFanout;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupPublisher;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupSnapshotImpl;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class nClusterDataGroupRecoveryHandler extends nBaseEventHandler
{


  @Override
  public boolean handleSlaveUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    // Slave user requests of this kind get no handling here, and the caller is told false.
    return false;
  }


  @Override
  public void handleSlaveClusterRequest(String realm, nClusterEvent clusterEvent, nEngine engine)
  {
    try
    {
      // The cast assumes a recovery event; a ClassCastException is caught by the outer Throwable
      // handler, and the ack is still sent.
      nDataGroupClusterRecovery recovery = (nDataGroupClusterRecovery) clusterEvent.getEvent();
      nDataStream[] streams = recovery.getStreams();
      if (streams == null)
      {
        // A null stream list counts as empty, so every local default-group stream can end up
        // queued for removal.
        streams = new nDataStream[0];
      }
      ArrayList<nDataStream> streamsToRemove = new ArrayList<nDataStream>();
      // The manager singleton is the lock, so group and stream changes here are not interleaved
      // with other code that locks the same instance.
      synchronized (cDataGroupManager.getInstance())
      {
        nDataGroup ds = cDataGroupManager.getInstance().getDefaultGroup();
        for (int i = 0; i < streams.length; i++)
        {
          // Only streams whose name is not already in the default group are added; existing
          // entries are left as they are.
          if (ds.get(streams[i].getName()) == null)
          {
            try
            {
              ds.addStream(streams[i]);
              if (streams[i].getRealmName() == null)
              {
                // A stream with no realm name is attributed to the current master.
                streams[i].setRealmName(engine.getMaster());
              }
              // Action 1 is the code that nClusterDataGroupUpdateHandler treats as a client
              // connect; listeners of the default group are told about the new stream.
              nStreamStatusUpdate up = new nStreamStatusUpdate(1, ds.getID(),
                  streams[i].getName(), streams[i].getSubject());
              cDataGroupManager.getInstance().sendUpdate(up, ds.getListeners());
            }
            catch (Exception ex)
            {
              // A failure on one stream is logged and the loop goes on with the next.
              fLogger.println(ex);
            }
          }
        }
        // The removal scan only runs when the local count differs from the snapshot count. For
        // example, a snapshot with a and b against a local group with a, b and c gives 2 against
        // 3, and c is queued because no snapshot name matches it.
        if (cDataGroupManager.getInstance().getDefaultGroup().getAllStreams().length != streams.length)
        {
          nDataStream[] localstreams = cDataGroupManager.getInstance().getDefaultGroup().getStreams();
          for (int i = 0; i < localstreams.length; i++)
          {
            boolean found = false;
            for (int j = 0; j < streams.length; j++)
            {
              if (streams[j].getName().equals(localstreams[i].getName()))
              {
                found = true;
                break;
              }
            }
            if (!found)
            {
              streamsToRemove.add(localstreams[i]);
            }
          }
        }
        // The structure maps group names to the master's groups; any local group whose name is not
        // a key is removed here.
        LinkedHashMap<String, nDataGroup> groups = recovery.getStructure();
        for (nDataGroup dataGroup : cDataGroupManager.getInstance().getDataGroups(""))
        {
          if (groups.get(dataGroup.getName()) == null)
          {
            cDataGroupManager.getInstance().removeGroup(dataGroup.getName(), "ClusterRecovery");
          }
        }
        // Groups are created or refreshed before any members are added, so the nested-group
        // lookups by name in the next loop can find them.
        firstPassCreatingGroups(groups, groups.keySet().iterator());
        // Now we are going to populate the groups with streams
        Iterator<Map.Entry<String, nDataGroup>> iter1 = groups.entrySet().iterator();
        while (iter1.hasNext())
        {
          Map.Entry<String, nDataGroup> entry = iter1.next();
          String key = entry.getKey();
          nDataGroup group = entry.getValue();
          // This is the local group that the first pass kept or created under the same key.
          nDataGroup existingGroup = cDataGroupManager.getGroup(key);
          Iterator<nDataStream> iter2 = group.values();
          if (iter2 != null)
          {
            while (iter2.hasNext())
            {
              try
              {
                nDataStream current = iter2.next();
                // Nested groups are resolved through the manager by name. Plain streams are taken
                // from the default group, so they must already be present there, for example from
                // the loop above.
                if (current instanceof nDataGroup)
                {
                  existingGroup.addStream(cDataGroupManager.getGroup(current.getName()));
                }
                else
                {
                  existingGroup.addStream(ds.get(current.getName()));
                }
              }
              catch (Exception ex)
              {
                // A failed member add is logged and skipped, and the remaining members are still
                // processed.
                fLogger.println(ex);
              }
            }
          }
        }
      }

      // Queued streams are drained outside the lock. Only those with a user object are closed, as
      // a cUserRequestHandler, and announced to default-group listeners with action 2; the others
      // are simply dropped from the queue.
      while (streamsToRemove.size() != 0)
      {
        nDataStream ds= streamsToRemove.remove(0);
        nDataGroup dg = cDataGroupManager.getInstance().getDefaultGroup();
        if (ds != null && ds.getUserObject() != null)
        {
          ((cUserRequestHandler) ds.getUserObject()).close();
          nStreamStatusUpdate up = new nStreamStatusUpdate(2, dg.getID(),
              ds.getName(), ds.getSubject());
          cDataGroupManager.getInstance().sendUpdate(up, dg.getListeners());
        }
      }

    }
    catch (Throwable t)
    {
      // Throwable is caught so no failure escapes to the engine before the ack is sent.
      fLogger.println(t);
    }
    finally
    {
      sendAck(realm, clusterEvent, engine);
    }
  }
  /**
   * For each structure key, in the map's insertion order, a matching local group is kept only if
   * compareTo reports it equal to the remote one. Otherwise the local group is removed and rebuilt
   * from the remote group's name, subject, conflation settings and multicast flag. ACLs and the
   * snapshot event are then copied from the remote group.
   */
  private static void firstPassCreatingGroups(LinkedHashMap<String, nDataGroup> groups, Iterator<String> it)
  {
    cDataGroupManager dgm = cDataGroupManager.getInstance();
    while (it.hasNext())
    {
      String nextGroupPath = it.next();
      nDataGroup remoteGroup = groups.get(nextGroupPath);
      nDataGroup localGroup = cDataGroupManager.getGroup(nextGroupPath);
      if (localGroup != null)
      {
        // Any configuration difference leads to remove-and-recreate rather than an in-place
        // update.
        if (localGroup.compareTo(remoteGroup) != 0)
        {
          fLogger.println(fLogger.sFailure,
              "Cluster Recovery detected changes in the configuration for "+localGroup.getName()+" updating local reference");
          cDataGroupManager.getInstance().removeGroup(nextGroupPath, "ClusterRecovery");
          localGroup = null;
        }
      }
      if (localGroup == null)
      {
        try
        {
          localGroup = dgm.addGroup(remoteGroup.getName(), remoteGroup.getSubject());
          // A conflation engine is set up only for a positive interval. A snapshot implementation
          // is built only when events are merged; otherwise null is passed to the engine.
          if (remoteGroup.getConflationInterval() > 0)
          {
            localGroup.setConflationInterval(remoteGroup.getConflationInterval());
            localGroup.setMergeEvents(remoteGroup.isMergeEvents());
            nDataGroupConflationFanout fanout =
                new nDataGroupConflationFanout(localGroup, nDataGroupPublisher.myInstance.getEngine());
            nDataGroupSnapshotImpl impl = null;
            if (remoteGroup.isMergeEvents())
            {
              impl = new nDataGroupSnapshotImpl(localGroup);
            }
            nConflationEngine conflationEngine = new nConflationEngine(localGroup.getConflationInterval(),
                localGroup.isMergeEvents(), fanout, impl, localGroup.isDeleteExpiredEvents());
            localGroup.setConflationEngine(conflationEngine);
          }
          // The multicast flag is read from the newly created local group.
          if (localGroup.isEnableMulticast())
          {
            nDataGroupPublisher.myInstance.getEngine().registerDataGroupForMulticast(localGroup);
          }
        }
        catch (Exception ex)
        {
          // If addGroup itself failed, localGroup stays null, and the ACL and snapshot steps below
          // are skipped for this key.
          fLogger.println(ex);
        }
      }
      if (localGroup != null)
      {
        localGroup.updateACL(remoteGroup);
      }
      // Slot 0 takes precedence. For example, if the remote group has an event only in slot 1,
      // isSimple is false and local slot 1 is replaced with remote slot 1.
      boolean isSimple = remoteGroup.getSnapshotEvent(0) != null ? true : false;
      if (localGroup != null)
      {
        // Update the snapshot if the remote group has one
        if ((remoteGroup.getSnapshotEvent(1) != null || remoteGroup.getSnapshotEvent(0) != null))
        {
          localGroup.replaceSnapshotEvent(isSimple ? 0 : 1, remoteGroup.getSnapshotEvent(isSimple ? 0 : 1));
        }
      }
    }
  }
}
