/*
 * Reads and writes a make-channel request in the V4 layout: request id, channel attributes in the
 * nChannelAttributesV4 form, start event id, then mask. performRead parses the V4 form and then
 * turns it into a plain nChannelAttributes. performWrite does the reverse and converts any other
 * attributes class to V4 before writing. Read and write must keep the same field order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelAttributesV4;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;

public class nMakeChannelV4 extends nMakeChannel
{
    public nEvent createInstance()
    {
        return new nMakeChannelV4();
    }

    protected void performRead(fEventInputStream stream) throws IOException, ClassNotFoundException
    {
        myUniqueRequestId = stream.readInt();
        // The reader must parse with the V4 class because performWrite always tries to emit that
        // form.
        myChannelAttributes = new nChannelAttributesV4();
        myChannelAttributes.readExternal(stream);
        try {
            // The V4 object is copied into a base nChannelAttributes. If the copy constructor
            // throws, the V4 instance read above is kept.
            myChannelAttributes = new nChannelAttributes(myChannelAttributes);
        } catch (Exception e) {
        }
        myStartEID = stream.readLong();
        myMask = stream.readLong();
    }

    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        stream.writeInt(myUniqueRequestId);
        // Non-V4 attributes are converted so that writeExternal produces the V4 form. If
        // nIllegalArgumentException is thrown, the original object writes itself instead.
        if (!(myChannelAttributes instanceof nChannelAttributesV4)){
            try {
                myChannelAttributes = new nChannelAttributesV4(myChannelAttributes);
            } catch (nIllegalArgumentException e) {
            }
        }
        myChannelAttributes.writeExternal(stream);
        stream.writeLong(myStartEID);
        stream.writeLong(myMask);
    }
}
