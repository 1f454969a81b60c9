/*
 * Fans the events of one channel subscription out to several local listeners, each with its own
 * selector and start event id. addSubscriber and deleteSubscriber change an insertion-ordered map
 * under the object lock, then scanForChanges decides whether the single channel subscription must
 * be created, reset with a combined filter, or removed. rebuildArray copies the map into a fresh
 * array, which go and purge read without locking through a local reference. Events are queued on
 * the pool when one is given, otherwise delivered on the calling thread.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.nBaseMultiplexer;

import java.util.LinkedHashMap;

class nSubscriberMultiplexer extends nBaseMultiplexer implements nEventListener
{
    /**
     * Keeps insertion order, so the snapshot delivers in the order listeners were added; re-adding
     * a listener moves it to the end.
     */
    private LinkedHashMap<nEventListener,SubscriberInfo> myList;
    private nChannelImpl myChannelList;
    private boolean hasSubscribed;
    /**
     * Filter last sent to the channel; null means every event is wanted.
     */
    private String myCurrentFilter;
    private SubscriberInfo[] myListeners;
    private fThreadPool myPool;

    public nSubscriberMultiplexer(nChannelImpl aChannelList, fThreadPool aPool)
    {
        myChannelList = aChannelList;
        hasSubscribed = false;
        myList = new LinkedHashMap<nEventListener, SubscriberInfo>();
        myCurrentFilter = null;
        myPool = aPool;
    }

    @Override
    public synchronized void addSubscriber(nEventListener aListener, String aSelector, long aSubscriptionID)
            throws nRequestTimedOutException, nSessionPausedException,
                   nSessionNotConnectedException, nUnexpectedResponseException,
                   nSelectorParserException, nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException
    {
        // Becomes true when requestPurge() reports false for a watcher; scanForChanges then resets
        // the channel subscription even if its filter is unchanged.
        boolean any = false;
        if (aListener instanceof nChannelWatcher)
        {
            if (!requestPurge())
            {
                any = true;
            }
            purgeListeners++;
        }

        // Drops an earlier entry equal to aListener so a re-add replaces its selector and start
        // id; the break stops iteration right after the removal.
        for (nEventListener listener : myList.keySet())
        {
            if (listener.equals(aListener))
            {
                myList.remove(listener);
                break;
            }
        }
        // With the map emptied, scanForChanges takes the first-subscription path and resubscribes
        // the channel with the new listener's filter and start id.
        if (myList.size() == 0)
        {
            hasSubscribed = false;
        }

        SubscriberInfo info = new SubscriberInfo(aListener,aSelector,aSubscriptionID);
        myList.put(info.getListener(), info);

        scanForChanges(info, any);
    }

    @Override
    public synchronized boolean deleteSubscriber(nEventListener aListener) throws nSelectorParserException,
                                                                                  nSecurityException,
                                                                                  nRequestTimedOutException,
                                                                                  nSessionPausedException,
                                                                                  nChannelAlreadySubscribedException,
                                                                                  nSessionNotConnectedException,
                                                                                  nChannelNotFoundException,
                                                                                  nUnexpectedResponseException
    {
        // An unknown listener returns false and leaves the channel untouched.
        SubscriberInfo info = myList.remove(aListener);
        boolean any = false;
        if(info!=null)
        {
            if (aListener instanceof nChannelWatcher)
            {
                purgeListeners--;
                any = !requestPurge();
            }
            // close() runs before any rebuild; go checks isClosed on each entry, so an older
            // snapshot stops delivering to this listener.
            info.close();
            scanForChanges(info, any);
        }
        return (info!=null);
    }

    private synchronized  void scanForChanges(SubscriberInfo info, boolean aPurge) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException, nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException
    {
        boolean matchAll = false;
        String sel = null;

        if(hasSubscribed)
        {
            // Last listener gone: the channel subscription and the snapshot are both dropped.
            if(myList.size()==0)
            {
                myChannelList.removeSubscriber(this);
                hasSubscribed = false;
                this.myListeners = null;
            }
            else
            {
                // Filters are ORed, so "a=1" and "b=2" give "a=1 OR b=2"; any listener with a null
                // filter sets matchAll, which overrides the joined string.
                for ( SubscriberInfo sub : myList.values())
                {
                    if(sub.getFilter()==null)
                    {
                        matchAll=true;
                    }
                    else if(sel == null)
                    {
                        sel = sub.getFilter();
                    }
                    else
                    {
                        sel = sel + " OR " + sub.getFilter();
                    }
                }
                if(matchAll)
                {
                    // The channel is reset only when it was filtering or a purge reset is asked
                    // for; otherwise the snapshot is rebuilt only if it has grown, and after a
                    // deletion the removed entry is skipped through its closed flag.
                    if(myCurrentFilter!=null || aPurge)
                    {
                        rebuildArray();
                        myCurrentFilter = null;
                        myChannelList.resetSubscriber(this,myCurrentFilter,-9);
                    }
                    else if(myList.size()>myListeners.length)
                    {
                        rebuildArray();
                    }
                }
                else if(myCurrentFilter == null || !myCurrentFilter.equalsIgnoreCase(sel) || aPurge)
                {
                    rebuildArray();
                    myCurrentFilter = sel;
                    myChannelList.resetSubscriber(this,myCurrentFilter,-9);
                }
            }
        }
        else
        {
            // The first listener's filter and start id define the channel subscription; an
            // existing one is removed first.
            rebuildArray();
            hasSubscribed = true;
            myCurrentFilter = info.getFilter();
            if(myChannelList.isSubscribed())
            {
                myChannelList.removeSubscriber(this);
            }
            myChannelList.addSubscriber(this,info.getFilter(),info.getStartEID());
        }
    }

    @Override
    public void rebuildArray()
    {
        if(myList.size()==0)
        {
            myListeners = null;
        }
        else
        {
            myListeners = new SubscriberInfo[myList.size()];
            int x=0;
            for ( SubscriberInfo sub : myList.values())
            {
                myListeners[x]=sub;
                x++;
            }
        }
    }

    public void purge(long aFrom, long aTo, String aFilter)
    {
        // The local copy keeps the loop on one array if rebuildArray runs meanwhile; each
        // watcher's failure is caught so the rest still receive the purge.
        SubscriberInfo[] myListeners = this.myListeners;
        if(myListeners == null)
        {
            return;
        }
        for (int x = 0; x < myListeners.length; x++)
        {
            try
            {
                if (myListeners[x].getListener() instanceof nChannelWatcher)
                {
                    ((nChannelWatcher) myListeners[x].getListener()).purge(aFrom, aTo, aFilter);
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    public void go(nConsumeEvent aEvt)
    {
        SubscriberInfo[] myListeners = this.myListeners;
        if(myListeners == null)
        {
            return;
        }
        for (int x = 0; x < myListeners.length; x++)
        {
            try
            {
                boolean shouldGo = true;
                // With one listener the selector is not evaluated, since the channel filter was
                // then built from that listener alone; events without properties reach every
                // listener.
                if (myListeners[x].getSelector() != null)
                {
                    if (myListeners.length > 1 && aEvt.getProperties() !=null)
                    {
                        shouldGo = myListeners[x].getSelector().isMatch(aEvt.getProperties().myDictionary);
                    }
                }
                if(shouldGo && !myListeners[x].isClosed())
                {
                    // A pool makes delivery asynchronous through the listener's own queue; without
                    // it each listener runs in turn, so a slow one delays the rest.
                    if(myPool !=null)
                    {
                        myListeners[x].queue(aEvt, myPool);
                    }
                    else
                    {
                        myListeners[x].getListener().go(aEvt);
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

}
