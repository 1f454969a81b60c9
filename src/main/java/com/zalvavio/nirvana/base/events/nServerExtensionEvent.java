package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nServerExtensionEvent extends nEvent
{
    private long uniqueId;
    private byte[] payload;

    public nServerExtensionEvent()
    {
        super(nEventFactory.SERVER_EXTENSION);
    }

    /**
     * The payload array and the dictionary are stored by reference, as given.
     */
    public nServerExtensionEvent(long eventTag , byte payLoad[], fEventDictionary dictionary)
    {
        super(nEventFactory.SERVER_EXTENSION);
        uniqueId = eventTag;
        payload= payLoad;
        myDictionary = dictionary;
    }

    /**
     * the unique id which this message belongs to
     *
     * @return  the unique id
     */
    public long getUniqueId()
    {
        return uniqueId;
    }

    /**
     * the unique id which this message belongs to
     *
     * @param uid  the unique id of the control message
     */
    public void setUniqueId(long uid)
    {
        uniqueId = uid ;
    }

    /**
     * the payload data
     *
     * @return  the payload data
     */
    public byte[] getData()
    {
        return payload;
    }

    /**
     * the payload data
     *
     * @param data  the payload data
     */
    public void setData(byte[] data)
    {
        payload = data;
    }

    /**
     * the dictionary data
     *
     * @param data  the dictionary data
     */
    public void setDictionary(fEventDictionary data)
    {
        myDictionary = data;
    }
    
    /**
     * the dictionary data
     *
     * @return  the dictionary data
     */
    public fEventDictionary getDictionary()
    {
        return myDictionary;
    }

    protected void performWrite(fEventOutputStream eos) throws IOException
    {
        // This long holds presence bits: 1 means the payload follows, 2 means the dictionary
        // follows. Both 0 means only the flags and the unique id are written.
        long flags = 0;
        if (payload != null)
        {
            flags += 1;
        }
        if (myDictionary != null)
        {
            flags += 2;
        }
        // The order is flags, unique id, payload, dictionary. performRead reads in exactly this
        // order.
        eos.writeLong(flags);
        eos.writeLong(uniqueId);
        if (payload != null)
        {
            eos.writeByteArray(payload);
        }
        if (myDictionary != null)
        {
            myDictionary.writeExternal(eos);
        }
    }

    protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
    {
        long flags = eis.readLong();
        uniqueId = eis.readLong();
        // Parts whose bit is clear are not touched, so their fields keep their current values.
        if ((flags & 1) != 0)
        {
            payload = eis.readByteArray();
        }
        if ((flags & 2) != 0)
        {
            // A new dictionary replaces any existing one before it is filled from the stream.
            myDictionary = new fEventDictionary();
            myDictionary.readExternal(eis);
        }
    }

    public nEvent createInstance()
    {
        return new nServerExtensionEvent();
    }

}
