/*
 * Reacts to service updates from an Observable by scheduling a one-off task on the shared thread
 * scheduler with a delay of 100. That task locks the realm's namespace and looks up the service
 * node by name. When the node is missing, it lists channel stats under the realm's services path.
 * It then builds and indexes a node for each matching channel not yet indexed. When the node
 * exists and updates are enabled, it marks the node changed and notifies its observers.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.client.p2p.nServiceInfo;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

final class nPkgServiceObserver extends fScheduledTask implements Observer,nPkgCloseListener {
    private Object myObj;
    private Observable myObs;
    private nRealmNode myRealm;
    
    nPkgServiceObserver(nRealmNode realm)
    {
      myRealm = realm;
        realm.addCloseListener(this);
    }
    
    /**
     * Task instance: holds one update and schedules itself at once. Unlike the public constructor,
     * it does not register as a close listener.
     */
    private nPkgServiceObserver(nRealmNode realm,Observable obs,Object obj)
    {
       super();
       myObj=obj;
       myObs=obs;
       myRealm = realm;
      fThreadScheduler.getInstance().addTask(this,100);
    }
    
    /**
     * Clears the realm reference when that realm closes.
     */
    public void closed(nRealmNode realm){
        if(realm.equals(myRealm))
            myRealm  = null;
    }
   
    public void update(Observable obs,Object obj)
    {
      // Each update gets its own task, so the observer's caller does not wait for the namespace
      // lock.
      new nPkgServiceObserver(myRealm,obs,obj);
    }
    
    public long reSchedule()
    {
        return -1;
    }

    public void execute()
    {
       try{ serviceUpdate(myObs,myObj);}catch(Throwable e){e.printStackTrace();}
    }
   
    private void serviceUpdate(Observable obs, Object object)
    {
        
        nServiceInfo newInfo = (nServiceInfo) object;
        synchronized (myRealm.myNamespaceLock)
        {
            try
            {
                nServiceNode node = (nServiceNode)(myRealm.findNode(newInfo.getName()));
                if (node == null)
                {
                    // No session means the channel stats cannot be read, so no node is built.
                    if(myRealm.mySession==null)
                        return;
                    Vector v = myRealm.mySession.getChannelStats("/" +nRealmNode.p2p+ "/services/" + newInfo.getName());
                    for (int i = 0; i < v.size(); i++)
                    {
                        nSecureChannel chan = (nSecureChannel) v.elementAt(i);
                        
                        // Channels already in the service index are skipped, so a second update
                        // for the same channel adds no duplicate.
                        if (myRealm.myServiceNodeIndex.find(chan.getAttributes().getUniqueId()) != null)
                        {
                            continue;
                        }

                        // Accepts only channels whose name contains the p2p segment and ends with
                        // the service name.
                        if ((chan.getName().indexOf(nRealmNode.p2p) != -1) &&
                            (chan.getName().endsWith(newInfo.getName())))
                        {
                            node = (nServiceNode)(myRealm.parseName(newInfo.getName(),newInfo,myRealm.myFactory,chan));
                            if (node != null)
                            {
                                // Indexed by the channel's unique ID, which is the key the skip
                                // check above looks up.
                                nPkgServiceNodeIndex serviceNodeIndex = new nPkgServiceNodeIndex(chan.getAttributes().getUniqueId(), node, node.getName());
                                myRealm.myServiceNodeIndex.add(serviceNodeIndex);
                            }
                        }
                    }
                } else if(nRealmNode.enabledUpdates())
                {
                  node.setHasChanged();
                  try{ node.notifyObservers();}catch(Exception e){e.printStackTrace();}
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
   }
