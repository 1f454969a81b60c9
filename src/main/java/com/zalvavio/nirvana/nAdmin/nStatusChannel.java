package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * This class wraps a com.zalvavio.nirvana.client.nChannel.
 * This allows the publisher to subscribe to the Nirvana status update
 * system.
 */

public class nStatusChannel extends nChannel
{
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.25 $";   //$NON-NLS-1$


    /**
     * One mapping per subscribed listener; removeSubscriber finds entries by reference identity,
     * not equals().
     */
    private ArrayList<nEventMapping> myListenerList = new ArrayList<com.zalvavio.nirvana.nAdmin.nStatusChannel.nEventMapping>();

    /**
     * Create a new nStatusChannel instance.
     *
     * @param aChannel The channel implementation for the underlying transport
     */
    public nStatusChannel(nChannelImpl aChannel) {
        super(aChannel,false);
    }

    /**
     * Adds a new user to this channel
     *
     * @param aListener The user to add
     * @exception nBaseClientException
     */
    public void addSubscriber(nStatusListener aListener) throws nBaseClientException
    {
     addSubscriber(aListener,(String)null);   
    }

    /**
     * Adds a new user to this channel at a particular sequence number
     *
     * @param aListener The user to add
     * @exception nBaseClientException
     * @param sequenceID A 64 bit long specifying the sequence number to begin consumption from
     */
    public void addSubscriber(nStatusListener aListener,long sequenceID) throws nBaseClientException
    {
      addSubscriber(aListener,(String)null,sequenceID);
    }

    /**
     * Adds a new user to this channel with a specified selector
     *
     * @param aListener The user to add
     * @exception nBaseClientException
     * @param selector A string representing a valid selector over the underlying messages
     */
    public void addSubscriber(nStatusListener aListener,String selector) throws nBaseClientException
    {
      // A start sequence of 0 is passed when the caller gives none.
      addSubscriber(aListener,selector,0);
    }

    /**
     * Removes a user from this channel
     *
     * @param aListener The user to remove
     * @exception nBaseClientException
     */
    public void removeSubscriber(nStatusListener aListener) throws nBaseClientException
    {
      nEventMapping m;
      // Only the first mapping for this listener is removed; a listener with no mapping is ignored
      // without error.
      for (int j=0;j<myListenerList.size();j++)
      {
        m = myListenerList.get(j);
        if ( aListener == m.getStatusListener() )
        {
          // User maps to our pattern

          super.removeSubscriber(m);
          myListenerList.remove(j);
          return;
          
        }
      }
    }

    /**
     * Adds a new user to this channel at a particular sequence number with a specified selector
     *
     * @param aListener The user to add
     * @exception nBaseClientException
     * @param sequenceID A 64 bit long specifying the sequence number to begin consumption from
     * @param selector A string representing a valid selector over the underlying messages
     */
    public void addSubscriber(nStatusListener aListener,String selector,long sequenceID) throws nBaseClientException
    {

    nClientChannelList pList = getChannelList();
      nEventMapping m = new nEventMapping(aListener);
      // The mapping is registered in the local list and the client channel list before the
      // subscribe request is written.
      myListenerList.add(m);
      pList.addSub(m,(String)null,myChannel);

      fBaseEvent event = writeEvent(new nUserSubscribe(
                                    getAttributes(),
                                    sequenceID,
                                    selector,
                                    -1,
                                    -1,
                                    false));
      // A reply that is not an nUserSubscribe means the subscribe was not accepted, and the
      // mapping is dropped from myListenerList and the client channel list; the realm holds no
      // subscription to remove.
      if ( !(event instanceof nUserSubscribe) )
      {
        // Some fubar happened..remove from collection
        myListenerList.remove(m); 
        pList.deleteSub(m);
      }
    }

    /**
     * Returns the current status of the Nirvana server
     * @return always null
     */
    public nServerStatus getFullStatus()
    {
      return null;
    }

    /**
     * Adapts raw channel events to nStatusListener and reassembles status updates that arrive in
     * fragments. The buffer is per mapping, so fragments for one listener are expected in index
     * order.
     */
    protected class nEventMapping implements nEventListener
    {
      private nStatusListener myListener;
      private ByteArrayOutputStream baos;

      protected nEventMapping(nStatusListener aListener) {
          myListener = aListener;
      }

      protected nStatusListener getStatusListener()
      {
        return myListener;
      }

      /**
       * Returns null for an event with no properties, for a fragment other than the last, and for
       * a fragment seen without its index 0. An event with no fragment property is decoded from
       * its own data.
       */
      protected nServerStatus convert(nConsumeEvent subscribe) throws Exception
      {
        // Convert the subscribe to our status current + status change events
        boolean b = false;
        if ( subscribe.getProperties() == null )
          return null;
        if (subscribe.getProperties().containsKey("nirvanaStatusFragment")) 
        {
          // Fragment 0 always starts a fresh buffer and drops any partial data from an earlier
          // sequence.
          if ( subscribe.getProperties().getInt("nirvanaStatusFragment") == 0 )
            baos = new ByteArrayOutputStream();
          if ( baos == null )
            return null;
          baos.write(subscribe.getEventData());

          // last status - go serialize
          if (subscribe.getProperties().getInt("nirvanaStatusFragment") + 1 == 
                subscribe.getProperties().getInt("nirvanaStatusTotal")) 
          {
            // The last fragment is the one whose index plus one equals the total. For example,
            // with a total of 3, fragments 0 and 1 are buffered and fragment 2 triggers decoding.
            b = true;
          } else
          {
            return null;
          }
        }
        ByteArrayInputStream bais;
        if ( b == false )
          bais = new ByteArrayInputStream(subscribe.getEventData());
        else
        {
          baos.flush();
          byte[] data = baos.toByteArray();
          bais = new ByteArrayInputStream(data);
          // The buffer is cleared and nulled, so a later fragment with no new index 0 is ignored
          // instead of being appended to old data.
          baos.reset();
          baos = null;
        }

        fEventInputStream fis = new fEventInputStream(bais);
        nServerStatus end = new nServerStatus();
        end.readExternal(fis);
        return end;
      }

      /**
       * Decoding or listener failures are logged at level 4 and never thrown back to the channel.
       * The listener is called only with a non-null status.
       */
      public void go(nConsumeEvent subscribe)
      {
        try {
            nServerStatus ss = convert(subscribe);
            if ( ss != null )
              myListener.go(ss);
        } catch ( Throwable e)
        {
          fLogger.log.report(fLogger.sFatal,e);
        }
      }
    }
}
