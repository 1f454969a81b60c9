/*
 * Event with id DEL_JOIN that names a destination, either as a string or as a full
 * nChannelAttributes, on top of the cached attributes of the channel passed as inAttributes. Each
 * constructor sets one form of the destination. performWrite always writes the string, then a flag
 * and the attributes when present. performRead restores both and drops the string whenever
 * attributes arrive, so only one form is set afterwards.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nDelJoin extends nCachedChannelAttributes {
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";
    private String myDestination;
    private nChannelAttributes myDestinationAttribs;
    /**
     * Local flag only: performWrite does not send it, so an instance built by reading starts with
     * false.
     */
    private boolean requestedFromInterestManager;

    @Override
    public nEvent createInstance()
    {
        return new nDelJoin();
    }

    /**
     * Blank instance for createInstance and reading; the parent's fields are filled in by
     * super.performRead.
     */
    public nDelJoin()
    {
    }

    public nDelJoin(String header, nChannelAttributes inAttributes)
    {
        // The parent receives the event id and the source channel's unique id from inAttributes;
        // inAttributes itself is not kept in this class.
        super(nEventFactory.DEL_JOIN,inAttributes.getUniqueId());
        myDestination = header;
    }

    public nDelJoin(nChannelAttributes destAttributes, nChannelAttributes inAttributes)
    {
        super(nEventFactory.DEL_JOIN,inAttributes.getUniqueId());
        myDestinationAttribs = destAttributes;
     }

    public String getDestination()
    {
        return myDestination;
    }

    public nChannelAttributes getDestinationAttributes()
    {
        return myDestinationAttribs;
    }

    /**
     * Perform custom read code.
     * @param aIn Stream to read event from
     * @throws IOException Thrown if an IO error occurs.
     */
    protected void performRead(fEventInputStream aIn) throws IOException, ClassNotFoundException
    {
        super.performRead(aIn);
        myDestination = aIn.readString();
        if (aIn.readBoolean())
        {
            myDestinationAttribs = new nChannelAttributes();
            myDestinationAttribs.readExternal(aIn);
            // The attributes take over from the string, so after a read getDestination returns
            // null whenever getDestinationAttributes is set.
            myDestination = null;
        }
    }

    /**
     * Perform custom write code.
     * @param aOut Stream to write event to
     * @throws IOException Thrown if an IO error occurs.
     */

    protected void performWrite(fEventOutputStream aOut) throws IOException
    {
        super.performWrite(aOut);
        aOut.writeString(myDestination);
        // The boolean tells performRead whether an nChannelAttributes record follows.
        if (myDestinationAttribs != null)
        {
            aOut.writeBoolean(true);
            myDestinationAttribs.writeExternal(aOut);
        }
        else
        {
            aOut.writeBoolean(false);
        }
    }

    public void setRequestedFromInterestManager(boolean requestedFromInterestManager)
    {
        this.requestedFromInterestManager = requestedFromInterestManager;
    }

    public boolean isRequestFromInterestManager()
    {
        return requestedFromInterestManager;
    }
}
