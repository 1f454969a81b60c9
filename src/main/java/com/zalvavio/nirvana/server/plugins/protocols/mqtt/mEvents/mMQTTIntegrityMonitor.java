package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableNameManager;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class will periodically scan through available channels and durable name managers
 * looking for durable subscriptions created by MQTT sessions that no longer exist.
 * 
 * If these are found, they will be removed
 *
 */
public class mMQTTIntegrityMonitor extends fScheduledTask
{
  private AtomicBoolean running = new AtomicBoolean(false);
  
  public long reSchedule()
  {
    return 60000L;
  }

  /**
   * Start up the monitor
   */
  public void start()
  {
    if (running.getAndSet(true) == false)
    {
      fThreadScheduler.getInstance().addTask(this, 30000L);
    }
  }

  /**
   * Stop the monitor
   */
  public void stop()
  {
    if (running.getAndSet(false) == true)
    {
      fThreadScheduler.getInstance().delTask(this);
    }
  }

  /**
   * Looks through the channel looking for durable subscriptions that start with "mqtt" and
   * checks that these are in the list of current sessions. if not then an orphaned 
   * subscription has been detected. 
   * 
   * @param channel Channel to check
   * @param names List of current client names with trailing delimiter attached
   */
  private void validate(cChannelList channel, ArrayList<String> names)
  {
    nDurableNameManager durableManager = channel.getDurableManager();
    ArrayList<nDurableImpl> r = new ArrayList<nDurableImpl>();
    Iterator<nDurableImpl> it = ((Collection<nDurableImpl>) (Collection) durableManager.get()).iterator();
    while(it.hasNext())
    {
      nDurableImpl next = it.next();
      String name = next.getName(); 
      if (name.startsWith("mqtt"))
      {
        boolean found = false;
        name = name.substring(0, name.length() - 1);
        for(String n : names)
        {
          if(name.equals(n))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          // Subscription is orphaned.. 
          r.add(next);
        }
      }
    }
    
    // Delete any orphaned subscriptions
    for(nDurableImpl ns : r)
    {
      nConstants.logger.report(fLogLevel.LOG, "Found orphaned MQTT subscription on "+channel.getName() 
          + " removing " + ns.getName());
    
      nManageNamedSub ev = new nManageNamedSub(channel.getAttributes().getUniqueId(), (byte)1, ns.getName(), false, false, -1L, false, false);
      ev.setNameId(ns.getUniqueId());
      ev.setIgnoreACL(true);
      mSessionStateManager.getInstance().getRequestManager().systemDispatchEvent(ev);
    }
  }

  public void execute()
  {
    if (!ProtocolHelper.isClustered() || ProtocolHelper.isMaster())
    {
      mSessionStateManager ssm = mSessionStateManager.getInstance();
      if (ssm.isReloaded())
      {
        // First get a list of current sessions
        ArrayList<String> currentList = ssm.getCurrentList();
        
        // Add a trailing delimiter to each client id
        ArrayList<String> toCheck = new ArrayList<String>();
        for(String cl : currentList)
        {
          toCheck.add("mqtt_"+cl+"_");
        }
        
        // Check each channel for orphaned subs
        Iterator<nChannelList> it = tlr.getInstance().getChannels();
        while(it.hasNext())
        {
          cChannelList next = (cChannelList) it.next();
          if (next.getName().equals("/com/softwareag/um/mqtt/session_status"))
          {
            // Don't validate the session status channel
          }
          else
          {
            validate(next, toCheck);
          }
        }
      }
    }    
  }
}
