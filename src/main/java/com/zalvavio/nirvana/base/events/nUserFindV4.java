/*
 * Reads and writes a user find request as the request id followed by the channel attributes in
 * nChannelAttributesV4 form. Reading always builds an nChannelAttributesV4. Writing first converts
 * attributes of any other type through the nChannelAttributesV4 copy constructor, falling back to
 * the existing attributes when that conversion throws nIllegalArgumentException.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributesV4;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;

public class nUserFindV4 extends nUserFind
{
    @Override
    public nEvent createInstance()
    {
        return new nUserFindV4();
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // The superclass reader is bypassed; only the request id and the attributes make up this
        // layout.
        super.myUniqueRequestId=in.readInt();
        super.myChannelAttributes = new nChannelAttributesV4();
        super.myChannelAttributes.readExternal(in);
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        out.writeInt(super.myUniqueRequestId);
        // The converted object replaces the stored field, so it stays on the event after the
        // write.
        if(!(super.myChannelAttributes instanceof nChannelAttributesV4))
        {
            try
            {
                super.myChannelAttributes = new nChannelAttributesV4(super.myChannelAttributes);
            }
            catch (nIllegalArgumentException e)
            {
                // conversion failed, the existing attributes are written as they are
            }
        }
        super.myChannelAttributes.writeExternal(out);
    }

}
