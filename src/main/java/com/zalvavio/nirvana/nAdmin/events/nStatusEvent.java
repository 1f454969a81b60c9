/*
 * Wraps an existing nPublished event under the STATUS_UPDATE type and marks it asynchronous. It
 * adds no fields, so its wire form is exactly that of nPublished.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;

import java.io.IOException;

public class nStatusEvent extends nPublished {
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $"; //$NON-NLS-1$

    @Override
    public nEvent createInstance() {
        return new nStatusEvent();
    }

    /**
     * Used by createInstance. The state comes from readExternal.
     */
    public nStatusEvent() {}

    public nStatusEvent(nPublished event) {
        super(nEventFactory.STATUS_UPDATE, event);
    }

    @Override
    public boolean isSynchronous() {
        // Overrides the type so that status updates are handled as asynchronous.
        return false;
    }

    @Override
    public void writeExternal(fEventOutputStream eventOut) throws IOException {
        // Only delegates, so the read and write sides stay identical to nPublished.
        super.writeExternal(eventOut);
    }

    @Override
    public void readExternal(fEventInputStream eventIn) throws IOException, ClassNotFoundException {
        super.readExternal(eventIn);
    }
}
