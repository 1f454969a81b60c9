/*
 * Reads and writes a make-channel request as a request id, channel attributes in the
 * nChannelAttributesV2 form and a start event id. It overrides both methods of nMakeChannelV4
 * without calling them, so this layout carries no mask field, and the two methods must keep the
 * same field order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributesV2;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;

public class nMakeChannelV2 extends nMakeChannelV4
{
    public nEvent createInstance()
    {
        return new nMakeChannelV2();
    }

    protected void performRead(fEventInputStream stream) throws IOException, ClassNotFoundException
    {
        myUniqueRequestId = stream.readInt();
        // A fresh nChannelAttributesV2 is always built here so that its readExternal matches the
        // form performWrite writes.
        myChannelAttributes = new nChannelAttributesV2();
        myChannelAttributes.readExternal(stream);
        myStartEID = stream.readLong();
    }

    protected void performWrite(fEventOutputStream stream) throws IOException
    {
        stream.writeInt(myUniqueRequestId);
        // Attributes of any other class are first rebuilt as nChannelAttributesV2 so that the
        // bytes written match what performRead parses. If that constructor throws
        // nIllegalArgumentException, the existing attributes are written unchanged.
        if (!(myChannelAttributes instanceof nChannelAttributesV2)){
            try {
                myChannelAttributes = new nChannelAttributesV2(myChannelAttributes);
            } catch (nIllegalArgumentException e) {
            }
        }
        myChannelAttributes.writeExternal(stream);
        stream.writeLong(myStartEID);
    }
}
