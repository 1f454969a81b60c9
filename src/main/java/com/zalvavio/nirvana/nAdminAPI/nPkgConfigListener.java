/*
 * Pushes configuration updates into a realm's config groups and keeps the realm's updateInterval
 * in step with the StatusBroadcast value. go passes a vector of config objects to configUpdate.
 * configUpdate finds each object's group by name in the realm's config objects and applies the
 * object to that group. For the "Global Values" group it first reads StatusBroadcast as a long.
 * update does the same for a single changed nConfigEntry by parsing its string value, and the
 * realm reference is cleared once that realm reports it has closed.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.nirvana.nAdmin.nConfigListener;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

final class nPkgConfigListener implements nConfigListener, Observer, nPkgCloseListener
{

    public nPkgConfigListener(nRealmNode realm)
    {
        myRealm = realm;
        // Registers for close notification so closed() can release the realm.
        myRealm.addCloseListener(this);
    }

    public void go(Vector cols)
    {
        configUpdate(cols);
    }

    public void closed(nRealmNode realm)
    {
        if(realm.equals(myRealm))
            myRealm = null;
    }

    private void configUpdate(Vector updates)
    {
        for(int i = 0; i < updates.size(); i++)
        {
            fConfigObject obj = (fConfigObject)updates.elementAt(i);
            nConfigGroup myGroup = (nConfigGroup)myRealm.myConfigObjects.find(obj.getGroupName());
            // If StatusBroadcast cannot be read, the failure is printed and the group is still
            // updated below.
            if(myGroup.getName().equals("Global Values"))
                try
                {
                    myRealm.updateInterval = obj.find("StatusBroadcast").getValueAsLong();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            myGroup.update(obj);
        }

    }

    public void update(Observable o, Object arg)
    {
        if(o instanceof nConfigEntry)
        {
            nConfigEntry entry = (nConfigEntry)o;
            if(entry.getName().equals("StatusBroadcast"))
                try
                {
                    myRealm.updateInterval = Long.parseLong(entry.getValue());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
        }
    }

    private nRealmNode myRealm;
}
