/*
 * Synchronous event that carries an index-management command (ack, rollback, allocate or clear)
 * for a topic, durable and consumer, together with a window size, a timeout and a list of long
 * event ids. Both public constructors pass 84 to nSynchronous. performWrite and performRead use
 * the same field order, and the id list goes on the wire as a count followed by that many longs.
 * createInstance supplies an empty instance that performRead then fills.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.Arrays;

public class nIndexManagementEvent extends nSynchronous
{
    private byte myCommand;
    private int myWindowSize;
    private long myTopicId;
    private long myDurableId;
    private long myTimeout;
    private long [] myEvents;
    private String myConsumerId;

    public static final byte sAck       = 1;
    public static final byte sRollback  = 2;
    public static final byte sAllocate  = 3;
    public static final byte sClear     = 4;

    public nIndexManagementEvent(byte aCmd)
    {
        super(84);
        myCommand = aCmd;
    }

    /**
     * The events array is shared with the source event, not cloned, so changes to its elements
     * show in both; getEvents also turns a null list into an empty array.
     */
    public nIndexManagementEvent(nIndexManagementEvent anEvent)
    {
        super(84);
        myCommand = anEvent.getCommand();
        myWindowSize = anEvent.getWindowSize();
        myTopicId = anEvent.getTopicId();
        myDurableId = anEvent.getDurableId();
        myTimeout = anEvent.getTimeOut();
        myEvents = anEvent.getEvents();
        myConsumerId = anEvent.getConsumerId();
    }

    /**
     * Leaves every field at its default value; used by createInstance before performRead fills the
     * fields in.
     */
    protected nIndexManagementEvent()
    {
    }

    public nEvent createInstance()
    {
        return new nIndexManagementEvent();
    }

    public byte getCommand()
    {
        return myCommand;
    }

    public long getTopicId()
    {
        return myTopicId;
    }

    public void setTopicId(long topicId)
    {
        myTopicId = topicId;
    }

    public long getDurableId()
    {
        return myDurableId;
    }

    public void setDurableId(long durableId)
    {
        myDurableId = durableId;
    }

    public String getConsumerId()
    {
        return myConsumerId;
    }

    public void setConsumerId(String id)
    {
        myConsumerId = id;
    }

    public long getTimeOut()
    {
        return myTimeout;
    }

    public void setTimeout(long to)
    {
        myTimeout = to;
    }

    public int getWindowSize()
    {
        return myWindowSize;
    }

    public void setWindowSize(int ws)
    {
        myWindowSize = ws;
    }

    public long [] getEvents()
    {
        // The empty array is stored, so after the first call callers never see null and toString
        // prints an empty list.
        if (myEvents == null)
        {
            myEvents = new long [0];
        }

        return myEvents;
    }

    public void setEvents(long [] anEvents)
    {
        myEvents = anEvents;
    }

    /**
     * The field order must stay in step with performWrite. A count of zero or less leaves myEvents
     * untouched, which is null on an instance from createInstance.
     */
    protected void performRead(fEventInputStream anInput) throws IOException, ClassNotFoundException
    {
        super.performRead(anInput);

        myCommand = anInput.readByte();
        myTopicId = anInput.readLong();
        myDurableId = anInput.readLong();
        myConsumerId = anInput.readString();
        myWindowSize = anInput.readInt();
        myTimeout = anInput.readLong();

        int size = anInput.readInt();
        if (size > 0)
        {
            myEvents = readEvents(anInput, size);
        }
    }

    private static long [] readEvents(fEventInputStream anInput, int size) throws IOException
    {
        // Starts with at most 1024 slots and grows only as longs actually arrive, so a huge
        // claimed count does not allocate its whole array up front; e.g. size 3000 grows 1024 to
        // 2048, then to min(3000, 4096) = 3000.
        long [] events = new long [Math.min(size, 1024)];
        for (int i = 0; i < size; i++)
        {
            if (i == events.length)
            {
                // Doubling is done in long so that a large length cannot overflow int before it is
                // capped at size.
                events = Arrays.copyOf(events, (int) Math.min((long) size, (long) events.length * 2));
            }
            events[i] = anInput.readLong();
        }
        return events;
    }

    protected void performWrite(fEventOutputStream anOut) throws IOException
    {
        super.performWrite(anOut);

        anOut.writeByte(myCommand);
        anOut.writeLong(myTopicId);
        anOut.writeLong(myDurableId);
        anOut.writeString(myConsumerId);
        anOut.writeInt(myWindowSize);
        anOut.writeLong(myTimeout);

        // A null list and an empty list are both written as count 0, so after a read both come
        // back as null.
        if (myEvents != null && myEvents.length > 0)
        {
            anOut.writeInt(myEvents.length);
            for (long e : myEvents)
            {
                anOut.writeLong(e);
            }
        }
        else
        {
            anOut.writeInt(0);
        }
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("nIndexManagementEvent> ");

        // A command outside the four constants gets no tag.
        if (myCommand == sAck)
        {
            builder.append("[ACK] ");
        }
        else if (myCommand == sRollback)
        {
            builder.append("[ROLLBACK]");
        }
        else if (myCommand == sAllocate)
        {
            builder.append("[ALLOCATE]");
        }
        else if (myCommand == sClear)
        {
            builder.append("[CLEAR]");
        }

        builder.append(" Topic:").append(myTopicId);
        builder.append(" Durable:").append(myDurableId);
        builder.append(" Connect:").append(myConsumerId);
        // Each id is followed by a comma, e.g. ids 5 and 7 print as [5,7,].
        builder.append("[");

        if(myEvents != null)
        {
            for (long l : myEvents) {
                builder.append(l).append(",");
            }
        }
        builder.append("]");

        return builder.toString();
    }

}
