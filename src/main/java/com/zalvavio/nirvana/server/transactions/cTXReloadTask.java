/*
 * Scheduled when a handler starts, it walks the delay channel's store from its first to its last
 * key, turning each stored commit record's dictionary back into a scheduled delayed publish
 * through nUserTXEventHandler. The record's ChannelName, NoEvents and PubTime entries give the
 * target channel, event count and remaining delay, and the number scheduled is logged at the end.
 */
package com.zalvavio.nirvana.server.transactions;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nUserTXEventHandler;

import java.util.Date;

final class cTXReloadTask extends fScheduledTask
{
  private final nChannelList myChannel;

  public cTXReloadTask(nChannelList aChannel)
  {
      this.myChannel = aChannel;
  }

  public long reSchedule()
  {
    return -1L;
  }

  public String getName()
  {
    return "Transaction Manager reload manager";
  }

  @Override
  public void execute()
  {
    fEventManager store;
    try
    {
      store = myChannel.getEventManager();
      fLogger.log.report(fLogger.sInformative, "Reloading Delayed publishing channel");
      int counter = 0;

      if (store.getNoEvents() != 0)
      {
        long key = store.getFirstStoredKey();
        Object[] data = new Object[5];

        while (key <= store.getLastStoredKey())
        {
          // Events are read in batches into the five-slot array; a batch of zero ends the scan by
          // moving past the last key.
          int received = store.getEvents(key, data);
          if (received == 0)
          {
            key = store.getLastStoredKey() + 1;
            break;
          }
          // Key of the last commit record seen in this batch
          long txId = -1;
          long batchStart = key;
          fEventDictionary dict = null;
          for (int x = 0; x < received; x++)
          {
            dict = null;
            if (data[x] instanceof nPublished)
            {
              nPublished e = (nPublished) data[x];
              // A published event whose EID equals the last commit key seen ends the batch and
              // moves the scan to the last stored key.
              if (txId == e.getEID())
              {
                key = store.getLastStoredKey();
                txId = e.getEID();
                dict = e.getDictionary();
                break;
              }
            }
            else if (data[x] instanceof nTXIsCommitted)
            {
              nTXIsCommitted e = (nTXIsCommitted) data[x];
              txId = e.getKey();
              dict = e.getDictionary();
            }
            if (dict != null)
            {
              try
              {
                String channelName = dict.getString("ChannelName");
                int noEvents = dict.getInt("NoEvents");
                // Remaining delay is PubTime minus now, so a PubTime 5000 ms ahead gives 5000.
                // Times already past either publish after 1000 ms when sPublishExpiredAtStartup is
                // set or become -1 and are skipped.
                long time = dict.getLong("PubTime") - new Date().getTime();
                if (time <= 0)
                {
                  if (cConstants.sPublishExpiredAtStartup)
                  {
                    time = 1000;
                  }
                  else
                  {
                    time = -1;
                  }
                }
                // Entries without a channel name are not rescheduled, and a dictionary that fails
                // to read is skipped without stopping the scan.
                if (channelName != null && channelName.length() > 0 && time > 0)
                {
                  counter++;
                  nUserTXEventHandler.scheduleDelayedPublishing(myChannel, channelName, txId, noEvents, time);
                }
              }
              catch (Throwable t)
              {
              }

            }
            // The next read starts just after the last commit record seen in the batch, or after
            // the whole batch when none was found; with batchStart 10, five events and no commit
            // record, the next key is 15.
            key = (txId != -1) ? txId + 1 : batchStart + received;
          }
        }
      }
      fLogger.log.report(fLogger.sInformative, "Reloaded Delayed publishing channel, reloaded " + counter + " items");
    }
    catch (Throwable t)
    {
      fLogger.log.report(fLogger.sInformative, t);
    }

  }
}
