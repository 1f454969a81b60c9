/*
 * Sends the index state of a channel's indexed durables between nodes as a self-describing event.
 * The writer emits the channel's unique id, a count, and then each durable's name followed by its
 * index state. The reader finds the channel by that id and, for each name, loads the durable's
 * state and rebuilds its volatile list against the cluster master's name.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;

public class nDurableIndexRecovery extends nEvent
{
  private final ArrayList<nIndexedDurableImpl> myRecoveryList;
  private final long myRecoveryChannelId;

  /**
   * Blank template used by createInstance; its zero id makes performWrite emit a single zero long.
   */
  protected nDurableIndexRecovery()
  {
    super(97);
    myRecoveryList = null;
    myRecoveryChannelId = 0;
  }

  public nDurableIndexRecovery(cChannelList aChannel, ArrayList<nIndexedDurableImpl> aList)
  {
    super(97);
    myRecoveryList = aList;
    myRecoveryChannelId = aChannel.getAttributes().getUniqueId();
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    // A zero id marks an event with no payload, and performRead stops after reading that long.
    if (myRecoveryChannelId != 0)
    {
      aStream.writeLong(myRecoveryChannelId);
      int sz = myRecoveryList.size();
      aStream.writeInt(sz);
      for (nIndexedDurableImpl dur : myRecoveryList)
      {
        // The name must come before the state, because the reader has to look up the durable by
        // name before it can read that durable's state.
        aStream.writeString(dur.getName());
        dur.sendIndexState(aStream);
      }
    } else
      aStream.writeLong(0);
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
  {
    long id = aStream.readLong();
    if (id != 0)
    {
      cChannelList ch = tlr.getInstance().get_nChannel(id);
      if (ch == null) { throw new IOException("Unable to locate store for index recovery"); }
      // Locks the channel so the lookups and index reloads for every listed durable happen under
      // one hold of its monitor.
      synchronized (ch)
      {
        nDurableNameManager nm = ch.getDurableManager();
        int sz = aStream.readInt();
        for (int i = 0; i < sz; i++)
        {
          String n = aStream.readString();
          nDurableImpl dimpl = nm.find(n);
          if (dimpl instanceof nIndexedDurableImpl)
          {
            nIndexedDurableImpl impl = (nIndexedDurableImpl) dimpl;
            impl.readIndexState(aStream);
            impl.rebuildVolatileList(nClusterManager.getInstance().getMasterName());
          } else
          {
            // Durables handled earlier in the loop keep their reloaded state, and the entries
            // after this one stay unread in the stream.
            throw new IOException("Durable found is not a shared durable " + n);
          }
        }
      }
    }
  }

  @Override
  public nEvent createInstance()
  {
    return new nDurableIndexRecovery();
  }

}
