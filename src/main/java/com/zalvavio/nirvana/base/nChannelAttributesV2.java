/*
 * Reads and writes a channel's attributes in a shorter wire layout than its parent. It carries the
 * same header fields, realm and publish keys, but not the trailing flags byte or the dead-event
 * store id. readExternal consumes fields in exactly the order writeExternal produces them, so a
 * change to one must be mirrored in the other. The constructors only delegate to the parent.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.util.ArrayList;

public class nChannelAttributesV2 extends nChannelAttributesV4 
{

    public nChannelAttributesV2() {
        super();
    }

    public nChannelAttributesV2(nChannelAttributes nca) throws nIllegalArgumentException {
        super(nca);
    }

    @Override
    public void readExternal(fEventInputStream event) throws IOException, ClassNotFoundException
    {
        // The header is read in write order: mode, max events, type, unique id, TTL, then the name
        // bytes, from which the name string is rebuilt.
        myChannelMode = event.readInt();
        MAXEVENTS = event.readInt();
        type = event.readInt();
        uniqueId = event.readLong();
        TTL = event.readLong();
        nameBytes = event.readByteArray();
        name = fStringByteConverter.convert(nameBytes);
        try {
            setName(name);
        } catch (Exception e) {
            // Any failure from setName is reported as this IOException, which ends the read.
            throw new IOException("Read null channel name from event stream");
        }
        // A boolean comes before the realm: true means a realm record follows and is read in
        // place, while false leaves realm as it was.
        boolean mb = event.readBoolean();
        if (mb)
        {
            realm = new nRealm();
            realm.readExternal(event);
        }
        int size = event.readInt();
        if (size < 0)
        {
            throw new IOException("Invalid publish key count read from event stream: " + size);
        }
        // A count of zero leaves myKeys untouched. Otherwise every name/depth pair is consumed
        // even when its key is dropped, so the stream stays aligned; with a count of 3 and one
        // failing key, myKeys ends with 2 entries.
        if (size!=0)
        {
            ArrayList<nChannelPublishKeys> keys = new ArrayList<nChannelPublishKeys>();
            for(int i=0;i<size;i++)
            {
                String keyName = event.readString();
                int keyDepth = event.readInt();
                // If a key cannot be built, it is left out, so writeExternal never meets a null
                // key.
                nChannelPublishKeys key = null;
                try
                {
                    key = new nChannelPublishKeys(keyName,keyDepth);
                }
                catch (Exception e)
                {
                }
                if (key != null) keys.add(key);
            }
            myKeys = keys.toArray(new nChannelPublishKeys[keys.size()]);
        }
    }

    @Override
    public void writeExternal(fEventOutputStream event) throws IOException
    {
        event.writeInt(myChannelMode);
        event.writeInt(MAXEVENTS);
        event.writeInt(type);
        event.writeLong(uniqueId);
        event.writeLong(TTL);
        event.writeByteArray(nameBytes);   
        boolean mb = false;
        if (realm!=null)
        {
            mb = true;
        }
        event.writeBoolean(mb);
        if (mb)
        {
            realm.writeExternal(event);
        }    
        // A null key array is written as a count of zero, which the reader treats as no keys to
        // read.
        if (myKeys != null)
        {
            event.writeInt(myKeys.length);
            for(int i=0;i<myKeys.length;i++)
            {
                event.writeString(myKeys[i].getName());
                event.writeInt(myKeys[i].getDepth());
            }
        }
        else
        {
            event.writeInt(0);
        }
    }
}
