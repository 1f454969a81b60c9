/*
 * Serializes channel attributes in a layout that extends the shorter form with one flags byte and
 * a dead-event store id after the publish keys. readExternal must consume exactly the fields
 * writeExternal emits, in the same order, or every later field on the stream is misread. Both
 * directions also set useJMSEngine to false. The constructors only delegate to nChannelAttributes.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.util.ArrayList;

public class nChannelAttributesV4 extends nChannelAttributes 
{
    public nChannelAttributesV4() {
        super();
    }

    public nChannelAttributesV4(nChannelAttributes nca) throws nIllegalArgumentException {
        super(nca);
    }

    public nChannelAttributesV4(String cname, int maxevents, long TTL, int mode) throws nIllegalArgumentException                             
    {
        super(cname, maxevents, TTL, mode);
    }   

    public nChannelAttributesV4(String cname, int maxevents, long TTL, int mode, nRealm realm) throws nIllegalArgumentException                             
    {
        super(cname, maxevents, TTL, mode, realm);
    }

    @Override
    public void readExternal(fEventInputStream event) throws IOException, ClassNotFoundException
    {
        // Header fields come in write order. The channel name is decoded from its byte form and
        // checked through setName, and a failure there surfaces as an IOException.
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
            throw new IOException("Read null channel name from event stream");
        }
        // true means a realm record follows, while false leaves realm unchanged.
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
        // A count of zero keeps the existing myKeys. Every name/depth pair is read even when its
        // key is dropped, so the flags byte that follows stays aligned.
        if (size!=0)
        {
            ArrayList<nChannelPublishKeys> keys = new ArrayList<nChannelPublishKeys>();
            for(int i=0;i<size;i++)
            {
                String keyName = event.readString();
                int keyDepth = event.readInt();
                nChannelPublishKeys key = null;
                try
                {
                    // If a key cannot be built, it is left out, so writeExternal never meets a null
                    // key.
                    key = new nChannelPublishKeys(keyName,keyDepth);
                }
                catch (Exception e)
                {
                }
                if (key != null) keys.add(key);
            }
            myKeys = keys.toArray(new nChannelPublishKeys[keys.size()]);
        }
        // Only bit 0x01 is inspected, meaning cluster-wide. A clear bit leaves isClusterWide at
        // whatever value it already had.
        byte flags = event.readByte();
        if ((flags&0x01)!=0)
            isClusterWide = true;
      
        myDeadEventStoreId = event.readLong();
        useJMSEngine = false;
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
        // A null key array goes out as a count of zero, so the reader skips the key loop.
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
        // Incrementing from zero sets exactly bit 0x01 when the channel is cluster-wide, which is
        // the only bit readExternal tests.
        byte flags = 0;
        if (isClusterWide)
            flags++;
        event.writeByte(flags);
        event.writeLong(myDeadEventStoreId);
        
        useJMSEngine = false;
    }
}
