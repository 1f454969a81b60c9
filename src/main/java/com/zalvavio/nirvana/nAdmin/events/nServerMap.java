/*
 * Synchronous SERVER_MAP event that names a host and a realm. Both are sent as two strings in
 * fixed order, and getFQRI joins them into one identifier.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;

public class nServerMap extends nSynchronous {
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.7 $"; //$NON-NLS-1$

	private String myHostName = null;
    private String myRealmName = null;

	@Override
    public nEvent createInstance() {
		return new nServerMap();
	}

	public nServerMap() {
		super(nEventFactory.SERVER_MAP);
	}

	public String getFQRI() {
		// Joins with a colon: host "hostA" and realm "realm1" give "hostA:realm1". An unset field
		// is concatenated as "null".
		return myHostName + ":" + myRealmName; //$NON-NLS-1$
	}

	public void setHostName(String name) {
		myHostName = name;
	}

    public String getHostName() {
		return myHostName;
	}

	public void setRealmName(String name) {
		myRealmName = name;
	}

	public String getRealmName() {
		return myRealmName;
	}

	@Override
    public void readExternal(fEventInputStream eventIn) throws IOException, ClassNotFoundException {
		super.readExternal(eventIn);

		// Host first, then realm, matching writeExternal.
		myHostName = eventIn.readString();
        myRealmName = eventIn.readString();
	}

	@Override
    public void writeExternal(fEventOutputStream eventOut) throws IOException {
		super.writeExternal(eventOut);

		// Neither string has a presence flag, so both are written as they are.
		eventOut.writeString(myHostName);
        eventOut.writeString(myRealmName);
    }
}
