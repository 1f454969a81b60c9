/*
 * Abstract base for synchronous admin events that adds a versioned serialization step after
 * nSynchronous's own, chosen from a static table by the ordinal of the stream's release
 * identifier. The only protocol loaded reads and writes nothing, so it adds no bytes. Subclasses
 * such as nSecurityEvent call super first, so their fields follow nSynchronous's directly on the
 * wire. Support is reported only for R10_15_0_0 and later.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.Collections;

public abstract class nSynchronousAdmin extends nSynchronous
{
    private static final nEventSerialization<nSynchronousAdmin> [] serialization = EventShim.loadProtocol(Collections.<nSynchronousAdminSerialization>singletonList(new Version20BaseProtocol()));
    protected nSynchronousAdmin(int id) 
    {
        super(id);
    }

    /**
     * Package-private, so only classes in this package can pass a request id.
     */
    nSynchronousAdmin(int id, int requestId)
    {
        super(id, requestId);
    }
    @Override
    public boolean isSupported(ReleaseIdentifiers version)
    {
        return version.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_15_0_0);
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
    }
    
    private static class Version20BaseProtocol implements nSynchronousAdminSerialization
    {

        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        /**
         * Writes nothing, and performRead likewise reads nothing, which keeps both sides in step.
         */
        public void performWrite(fEventOutputStream out, nSynchronousAdmin event) throws IOException
        {
            
        }

        public void performRead(fEventInputStream in, nSynchronousAdmin event) throws IOException
        {
            
        }        
    }
    
    private static interface nSynchronousAdminSerialization extends nEventSerialization<nSynchronousAdmin>
    {
        
    }
}
