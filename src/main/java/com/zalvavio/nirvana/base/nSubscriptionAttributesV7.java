/*
 * Subscription attributes with a compact encoding: channel name, selector and event id, in that
 * order. Only the channel name is checked when read.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nSubscriptionAttributesV7 extends nSubscriptionAttributes
{
    public nSubscriptionAttributesV7() 
    {
        super();
    }
    
    @Override
    public void writeExternal( fEventOutputStream eos )
        throws java.io.IOException
    {
        eos.writeString(myChannelName);
        eos.writeString(mySelector);
        eos.writeLong(myEID);
    }

    @Override
    public void readExternal( fEventInputStream eis )
        throws java.io.IOException, ClassNotFoundException
    {
        try
        {
            // Any failure while reading or validating the name is rethrown as an IOException
            // carrying only the message, so callers see one exception type.
            myChannelName = nConstants.validate(eis.readString());
        }
        catch(Exception ex)
        {
            throw new IOException(ex.getMessage());
        }
        mySelector = eis.readString();
        myEID = eis.readLong();
    }

}
