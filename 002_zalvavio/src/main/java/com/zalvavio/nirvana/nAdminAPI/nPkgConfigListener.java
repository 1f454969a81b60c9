/*
 * Applies configuration changes to a realm's config groups and keeps the realm's updateInterval in
 * step with the StatusBroadcast setting. go receives a batch of config objects and matches each
 * one to an existing group by name. update receives a single changed config entry. Both read
 * myRealm once and do nothing if it is null, since closed clears it when the realm reports
 * closing.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.nirvana.nAdmin.nConfigListener;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Internal class used to process configuration updates
 *
 */
final class nPkgConfigListener implements nConfigListener, Observer,nPkgCloseListener {

    private nRealmNode myRealm;

    nPkgConfigListener(nRealmNode realm) {
        myRealm = realm;
        myRealm.addCloseListener(this);
    }

    public void go(Vector vector) {
        configUpdate(vector);
    }

    public void closed(nRealmNode aRealm) {
        if (aRealm.equals(myRealm)) myRealm = null;
    }

    private void configUpdate(Vector configObjects) {
        // The field is read once, so the whole loop works on the same realm even if closed clears
        // the field partway through.
        nRealmNode realm = myRealm;
        if (realm == null) return;

        for (int i = 0; i < configObjects.size(); i++) {
            fConfigObject newObject = (fConfigObject) configObjects.elementAt(i);
            // Objects whose group name has no existing group are skipped without error.
            nConfigGroup oldObject = (nConfigGroup) realm.myConfigObjects.find(newObject.getGroupName());
            if (oldObject != null) {
                // Only the "Global Values" group carries the interval; a missing or unreadable
                // StatusBroadcast item leaves the interval as it was, and the group update below
                // still runs.
                if ("Global Values".equals(oldObject.getName())) {
                    try {
                        fConfigObjectItem item = newObject.find("StatusBroadcast");
                        if (item != null) {
                            realm.updateInterval = item.getValueAsLong();
                        }
                    } catch (Exception e) {
                    }
                }
                oldObject.update(newObject);
            }
        }
    }

    public void update(Observable o, Object arg) {
        if (o instanceof nConfigEntry) {
            nConfigEntry aEntry = (nConfigEntry) o;
            if (aEntry.getName().equals("StatusBroadcast")) {
                try {
                    nRealmNode realm = myRealm;
                    if (realm != null) {
                        // A value that does not parse, such as "abc", throws inside the try and
                        // leaves the interval unchanged.
                        realm.updateInterval = Long.parseLong(aEntry.getValue());
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
