/*
 * Carries a list of nSecureRealm objects as a synchronous event of type REALM_MAP. Callers append
 * realms with addRealm. writeExternal sends a presence flag, a count and then each realm in its
 * own external form, and readExternal rebuilds new nSecureRealm objects in the same order. The
 * list stays null until the first realm is added or a non-empty payload is read, so getRealms can
 * return null.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.io.IOException;
import java.util.Vector;

public class nRealmMap extends nSynchronous {
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $"; //$NON-NLS-1$

    /**
     * Null means no realms were ever added, and writeExternal then writes only a false flag.
     */
    private Vector myRealmList = null;
    /**
     * Scratch reference reused by the loop in writeExternal. It is transient and is left pointing
     * at the last realm written.
     */
    transient private nSecureRealm myRealm;

    @Override
    public nEvent createInstance() {
        return new nRealmMap();
    }

    public nRealmMap() {
        super(nEventFactory.REALM_MAP);
    }

    public void addRealm(nSecureRealm realm) {
        // Created on first use, so an event with no realms keeps a null list rather than an empty
        // one.
        if (myRealmList == null) { myRealmList = new Vector(); }
        myRealmList.addElement(realm);
    }

    public Vector getRealms() {
        return myRealmList;
    }

    /**
     * Reads the object's data fields from the specified fEventInputStream
     *
     * @param eventIn
     *            the fEventInputStream to read data from
     */
    @Override
    public void readExternal(fEventInputStream eventIn) throws IOException, ClassNotFoundException {
        super.readExternal(eventIn);

        // Mirrors the flag from writeExternal. When it is false the list is not touched, so a
        // fresh instance from createInstance keeps a null list.
        boolean hasData = eventIn.readBoolean();

        if (hasData) {
            myRealmList = new Vector();
            int size = eventIn.readInt();

            for (int i = 0; i < size; i++) {
                nSecureRealm realm = new nSecureRealm();
                realm.readExternal(eventIn);
                myRealmList.addElement(realm);
            }
        }
    }

    /**
     * Writes the object's data fields to the specified fEventOutputStream
     *
     * @param eventOut
     *            the fEventOutputStream to write data to
     */
    @Override
    public void writeExternal(fEventOutputStream eventOut) throws IOException {
        super.writeExternal(eventOut);

        // Null and empty differ on the wire. An empty list writes true and a count of 0, and it
        // reads back as an empty Vector, not null.
        if (myRealmList != null) {
            eventOut.writeBoolean(true);

            eventOut.writeInt(myRealmList.size());

            for (int i = 0; i < myRealmList.size(); i++) {
                myRealm = (nSecureRealm) myRealmList.elementAt(i);
                myRealm.writeExternal(eventOut);
            }
        } else {
            eventOut.writeBoolean(false);
        }

    }
}
