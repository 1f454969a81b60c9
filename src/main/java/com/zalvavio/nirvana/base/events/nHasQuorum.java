/*
 * Carries a synchronous request and its one boolean reply, the quorum flag, which setQuorum fills
 * on the sending side and hasQuorum reads once the event is rebuilt from the stream.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nHasQuorum extends nSynchronous
{
    private boolean hasQuorum = false;

    /**
     * Returns a bare instance under the same factory code, whose flag performRead then fills from
     * the stream.
     */
    public nEvent createInstance()
    {
        return new nHasQuorum();
    }

    public nHasQuorum()
    {
        super(nEventFactory.HASQUORUM);
    }
    
    public boolean hasQuorum()
    {
        return hasQuorum;
    }
    
    public void setQuorum(boolean hasQuorum)
    {
        this.hasQuorum = hasQuorum;
    }

    protected void performRead( fEventInputStream anInput )throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);
        // Defaults to false until set or read. It is the only value after the nSynchronous fields.
        hasQuorum = anInput.readBoolean();
    }

    protected void performWrite( fEventOutputStream anOutput )throws IOException
    {
        // The base fields go first, as in performRead, so the flag lands where the reader expects
        // it.
        super.performWrite(anOutput);
        anOutput.writeBoolean(hasQuorum);
    }
}
