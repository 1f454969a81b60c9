/*
 * A request to pop events from a queue, as event 33. It carries a timeout, an optional single
 * event, a selector, a window size, a delivery id, a batch size and an optional array of events.
 * The infinite-window option is not a separate field on the wire: it travels as the sign of the
 * window size. The connection, filter, priority flag and absolute time are kept only locally and
 * are never serialized.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nPopQueue extends nCachedChannelAttributes
{
    /**
     * Together with myAbsoluteTime, myCon and myFilter, this field is not part of performWrite or
     * performRead.
     */
    private boolean maintainPriority;
    private boolean infiniteWindow = false;
    /**
     * One event per batch unless it is changed.
     */
    private int myBatchSize = 1;
    /**
     * A negative value means an infinite window, both in memory and on the wire.
     */
    private int myWindowSize = 0;
    private long myTimeout;
    private long myAbsoluteTime;
    private String mySelector;
    private nPublished evt;
    private fBaseConnection myCon;
    private fFilter myFilter = null;

    public nPopQueue()
    {
    }

    public nPopQueue(nChannelAttributes myAttributes, String selector)
    {
        this(myAttributes.getUniqueId(), selector);
    }

    public nPopQueue(long myChannelAttributeId, String selector)
    {
        super(33, myChannelAttributeId);
        mySelector = selector;
        evt = null;
    }

    public nEvent createInstance()
    {
        return new nPopQueue();
    }

    public fBaseConnection getConnection()
    {
        return myCon;
    }

    public void setConnection(fBaseConnection myCon)
    {
        this.myCon = myCon;
    }

    public long getTimeout()
    {
        return myTimeout;
    }

    public String getSelector()
    {
        return mySelector;
    }
    
    public void setFilter(fFilter f)
    {
        this.myFilter = f;
    }

    public fFilter getFilter()
    {
        return this.myFilter;
    }

    public void setTimeout(long myTimeout)
    {
        this.myTimeout = myTimeout;
    }
    
    public void setAbsoluteTime(long myAbsoluteTime)
    {
        this.myAbsoluteTime = myAbsoluteTime;
    }
    
    public long getAbsoluteTime()
    {
        return myAbsoluteTime;
    }

    private long myDeliveryId;

    public long getDeliveryId()
    {
        return myDeliveryId;
    }

    public void setDeliveryId(long deliveryId)
    {
        this.myDeliveryId = deliveryId;
    }

    public void setEvent(nPublished event)
    {
        this.evt = event;
    }

    private nPublished evts[];

    public void setEvents(nPublished[] events)
    {
        this.evts = events;
    }

    public nPublished[] getEvents()
    {
        return this.evts;
    }

    public nPublished getEvent()
    {
        return evt;
    }

    public int getWindowSize()
    {
        return myWindowSize;
    }

    /**
     * Stores the value as given, without applying the infinite sign. Set the size before calling
     * setIsInfiniteWindow, or the sign will not match the flag.
     */
    public void setWindowSize(int windowSize)
    {
        this.myWindowSize = windowSize;
    }

    /**
     * Negates the size only when the flag actually changes. Example: a size of 10 becomes -10 when
     * set to true and 10 again when set back to false. A size of 0 stays 0, so performRead on the
     * other side derives false from it.
     */
    public void setIsInfiniteWindow(boolean infiniteWindow)
    {
        if(this.infiniteWindow != infiniteWindow)
        {
            this.infiniteWindow = infiniteWindow;
            this.myWindowSize = -this.myWindowSize;
        }
    }
    
    public boolean isInfiniteWindow()
    {
        return this.infiniteWindow;
    }

    public boolean isMaintainPriority()
    {
        return maintainPriority;
    }

    public void setMaintainPriority(boolean maintainPriority)
    {
        this.maintainPriority = maintainPriority;
    }

    public int getBatchSize()
    {
        return myBatchSize;
    }

    public void setBatchSize(int batchSize)
    {
        this.myBatchSize = batchSize;
    }

    protected void performRead(fEventInputStream dis) throws IOException
    {
        super.performRead(dis);
        myTimeout = dis.readLong();

        // A presence boolean comes before the optional single event.
        if (dis.readBoolean())
            evt = (nPublished) dis.readEvent();

        mySelector = dis.readString();
        myWindowSize = dis.readInt();
        // The infinite flag is derived from the sign of the size, matching how setIsInfiniteWindow
        // encodes it.
        this.infiniteWindow = myWindowSize<0;
        myDeliveryId = dis.readLong();
        myBatchSize = dis.readInt();

        int nevts = dis.readInt();
        // A negative count is rejected before any events are read.
        if (nevts < 0)
        {
            throw new IOException("Invalid event count " + nevts);
        }
        // A zero count leaves evts as it was.
        if (nevts != 0)
        {
            List<nPublished> events = new ArrayList<nPublished>();
            for (int i = 0; i < nevts; i++)
            {
                // The array elements are written with writeExternal rather than writeEvent, so the
                // reader builds each nPublished itself and sets id 10 before reading its fields.
                nPublished p = new nPublished();
                p.setId(10);
                p.readExternal(dis);
                events.add(p);
            }
            evts = events.toArray(new nPublished[events.size()]);
        }
    }

    protected void performWrite(fEventOutputStream dos) throws IOException
    {
        super.performWrite(dos);
        dos.writeLong(myTimeout);
        if (evt == null)
        {
            dos.writeBoolean(false);
        }
        else
        {
            dos.writeBoolean(true);
            dos.writeEvent(evt);
        }
        dos.writeString(mySelector);
        // Written with its sign, which carries the infinite-window flag.
        dos.writeInt(myWindowSize);
        dos.writeLong(myDeliveryId);
        dos.writeInt(myBatchSize);

        if (evts == null)
        {
            dos.writeInt(0);
        }
        else
        {
            dos.writeInt(evts.length);
            for (nPublished d : evts)
            {
                d.writeExternal(dos);
            }
        }
    }
}
