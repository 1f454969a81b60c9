package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.Vector;

/**
 * Iterates over the events of a channel
 */
public class nChannelIterate extends nCachedChannelAttributes
{
    
    /** the EID - the number of an event, determining the order in which events were received */
    protected long myEID; 
    /** List of events */
    protected Vector<nPublished> myEvents; 
    /** the timeout of the event */
    protected long myTimeout; 
    /** the iterate command */
    protected int myCommand;
    /** absolute time of the event */
    protected long myAbsoluteTime;
    /** fBaseConnection object */
    protected fBaseConnection myCon;
    /** the selector for the channel */
    protected String mySelector;
    /** the filter */
    protected Object myFilter;
    /** Name id of the object */
    protected long myNameId;
    /** session id */
    protected long mySessionId;
    /** whether events are acknowledged automatically */
    protected boolean isAutoAck = true;

    /** The nPublish at the cursor */
    protected nPublished myEvent;
    protected long[] myAckEvents = new long[0];
    protected int myMaxUnackedEvents = 0;
    protected boolean isClientWindowSizeSet = false;

    /** go to the first event */
    public static final int sFirst = 0;
    /** go to the last event */
    public static final int sLast = 1;
    /** go to the next event */
    public static final int sNext = 2;
    /** go to the previous event */
    public static final int sPrev = 3;
    /** open command */
    public static final int sOpen = 5;
    /** close command */
    public static final int sClose = 6;

    /** for acknowledgement */
    public static final int sAck = 7;

    /**
     * creates a nChannelIterate
     * 
     * @return fEvent - a fEvent object
     */
    public nEvent createInstance()
    {
        // Factory hook. It returns an empty instance whose fields are filled in by performRead.
        return new nChannelIterate();
    }

    /**
     * Create an instance
     */
    protected nChannelIterate()
    {
        super();
    }


    /**
     * Create a new instance
     * 
     * @param anId
     *            Channel attributes
     * @param aEID
     *            The EID
     * @param aTimeout
     *            Timeout in milli-seconds
     * @param aCommand
     *            The command to execute
     * @param aSelector
     *            The selector for this request
     * @param aNameId
     *            Name id
     */
    public nChannelIterate(nChannelAttributes anId, long aEID, long aTimeout, int aCommand, String aSelector,
            long aNameId, long aSessionId, boolean aAckMessagesSetting)
    {
        super(nEventFactory.CHANNEL_ITERATE, anId.getUniqueId());
        myTimeout = aTimeout;
        myEID = aEID;
        myCommand = aCommand;
        mySelector = aSelector;
        myNameId = aNameId;
        mySessionId = aSessionId;
        // Unlike the constructor without an ack setting, this one lets the caller turn automatic
        // acknowledgement off.
        this.isAutoAck = aAckMessagesSetting;
    }
    
    public nChannelIterate(long aRID, long aEID, long aTimeout, int aCommand, String aSelector,
            long aNameId, long aSessionId, boolean aAckMessagesSetting)
    {
        // Takes the request id directly instead of taking it from channel attributes. Otherwise it
        // sets the same fields as the constructor above.
        super(nEventFactory.CHANNEL_ITERATE, aRID);
        myTimeout = aTimeout;
        myEID = aEID;
        myCommand = aCommand;
        mySelector = aSelector;
        myNameId = aNameId;
        mySessionId = aSessionId;
        this.isAutoAck = aAckMessagesSetting;
    }

    /**
     * Create a new instance
     * 
     * @param anId
     *            Channel attributes
     * @param aEID
     *            The EID
     * @param aTimeout
     *            Timeout in milli-seconds
     * @param aCommand
     *            The command to execute
     * @param aSelector
     *            The selector for this request
     * @param aNameId
     *            Name id
     */
    public nChannelIterate(nChannelAttributes anId, long aEID, long aTimeout, int aCommand, String aSelector,
            long aNameId, long aSessionId)
    {
        // isAutoAck keeps its default of true here.
        super(nEventFactory.CHANNEL_ITERATE, anId.getUniqueId());
        myTimeout = aTimeout;
        myEID = aEID;
        myCommand = aCommand;
        mySelector = aSelector;
        myNameId = aNameId;
        mySessionId = aSessionId;
    }

    /**
     * gets the command
     * 
     * @return int - command
     */
    public int getCommand()
    {
        return myCommand;
    }

    
    /**
     * Gets the event at the current cursor
     * 
     * @return Returns the event.
     */
    public nPublished getEvent()
    {
        return myEvent;
    }

    
    /**
     * Gets the sessionId
     * 
     * @return sessionId - session id
     */
    public long getSessionId()
    {
        return mySessionId;
    }

    /**
     * gets the timeout
     * 
     * @return long - timeout
     */
    public long getTimeout()
    {
        return myTimeout;
    }

    /**
     * gets the EID
     * 
     * @return long - EID
     */
    public long getEID()
    {
        return myEID;
    }

    /**
     * Sets the iterator event
     * 
     * @param aPub
     *            An event object
     */
    public void setEvent(nPublished aPub)
    {
        myEvent = aPub;
    }

   

    /**
     * Sets an optional absolute time on an event
     * @param aAbsTime
     */
    public void setAbsoluteTime(long aAbsTime){
        myAbsoluteTime = aAbsTime;
    }
    
    /**
     * Gets an optional absolute time assigned to this event
     * @return absolute time
     */
    public long getAbsoluteTime() {
        return myAbsoluteTime;
    }
    
    /**
     * Gets the connection
     * 
     * @return fBaseConnection - the connection
     */
    public fBaseConnection getConnection()
    {
        return myCon;
    }

    /**
     * Sets the raw connection
     * 
     * @param aCon
     *            The raw connection
     */
    public void setConnection(fBaseConnection aCon)
    {
        myCon = aCon;
    }
    
        
    /**
     * get the filter object
     * @return filter object
     */
    public Object getFilter()
    {
        return myFilter;
    }
    
    /**
     * sets the filter object
     * @param filter
     */
    public void setFilter(Object filter)
    {
        myFilter = filter;
    }
   
                    
    /**
     * gets the selector
     * 
     * @return String - the selector
     */
    public String getSelector()
    {
        return mySelector;
    }

    /**
     * gets the name id
     * 
     * @return long - name id
     */
    public long getNameId()
    {
        return myNameId;
    }
    
    /**
     * The same as getEventWindow(), under the name newer callers use.
     */
    public Vector<nPublished> getEvents()
    {
        return myEvents;
    }

    /**
     * The event ids a client asks to acknowledge or roll back in one request; kept on the client.
     */
    public long[] getAckEvents()
    {
        return myAckEvents;
    }

    public void setAckEvents(long[] anEIDs)
    {
        myAckEvents = anEIDs;
    }

    /**
     * The most events that may be delivered unacknowledged; 0 means no limit. Kept on the client.
     */
    public int getMaxUnackedEvents()
    {
        return myMaxUnackedEvents;
    }

    public void setMaxUnackedEvents(int aMax)
    {
        myMaxUnackedEvents = aMax;
        isClientWindowSizeSet = true;
    }

    /**
     * @return true if the client set the most events it takes unacknowledged
     */
    public boolean isClientWindowSizeSet()
    {
        return isClientWindowSizeSet;
    }

    /**
     * @return the id of the consumer session, as the server keys its windows
     */
    public String getSessionIdAsString()
    {
        return Long.toString(mySessionId);
    }

    public void setEID(long anEID)
    {
        myEID = anEID;
    }

    public void setEvents(Vector<nPublished> anEvents)
    {
        myEvents = anEvents;
    }

    public Vector<nPublished> getEventWindow()
    {
        return myEvents;
    }
    
    public void setEventWindow(Vector<nPublished> aEvents)
    {
        myEvents = aEvents;
    }
    
    public boolean isAutoAck() {
      return isAutoAck;
    }
    
    public void setAutoAck(boolean isAutoAck) {
      this.isAutoAck = isAutoAck;
    }

    /**
         * fEvent abstract override
         */
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
    {
        super.performRead(aStream);
        myCommand = aStream.readInt();
        myEID = aStream.readLong();
        myTimeout = aStream.readLong();
        mySelector = aStream.readString();
        myNameId = aStream.readLong();
        mySessionId = aStream.readLong();
        // Bit 0 of this byte says a cursor event follows. Bit 1 says automatic acknowledgement is
        // off.
        byte theFlag = aStream.readByte();
        if ((theFlag & 1) != 0)
        {
            myEvent = (nPublished) aStream.readEvent();
        }
        else
        {
            myEvent = null;
        }

        // A clear bit 1 means auto ack. So a flag of 0 or 1 gives true, and 2 or 3 gives false.
        isAutoAck = ((theFlag & 2) == 0);
            
        // A count of zero leaves myEvents as it was rather than replacing it with an empty vector.
        int theWindowSize = aStream.readInt();
        if(theWindowSize == 0) {
          // nothing to do here....
        } else {
          myEvents = new Vector<nPublished>();
          for(int i=0 ; i<theWindowSize ; i++) {
            nPublished theEvent = (nPublished) aStream.readEvent();
            myEvents.add(theEvent);
          }
        }
    }

    /**
     * fEvent abstract override
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {

        super.performWrite(aStream);
        // Fields go out in the order performRead expects: command, EID, timeout, selector, name
        // id, session id, flag byte, optional event, window count, then the window events.
        aStream.writeInt(myCommand);
        aStream.writeLong(myEID);
        aStream.writeLong(myTimeout);
        aStream.writeString(mySelector);
        aStream.writeLong(myNameId);
        aStream.writeLong(mySessionId);
        byte flag = 0x0;

        if (myEvent != null)
            flag = (byte) (flag | (byte) 1);

        if(!isAutoAck) {
          // Adding 2 acts like setting bit 1, because only bit 0 can be set at this point. An
          // event with manual ack gives a flag of 3.
          flag += (byte) 2;
        }

        aStream.writeByte(flag);
        
        // The event is written only when bit 0 was set, so the reader knows whether to expect one.
        if (myEvent != null)
        {
            aStream.writeEvent(myEvent);
            
        }
        // A null window and an empty window both go out as a count of 0.
        if(myEvents != null) {
          aStream.writeInt(myEvents.size());
          for(int i=0 ; i<myEvents.size() ; i++) {
            aStream.writeEvent(myEvents.elementAt(i));
          }
        } else {
          aStream.writeInt(0);
        }

    }

    /**
     * base abstract override
     * 
     * @return cloned event
     */
    public nChannelIterate getClone()
    {
        try
        {
            // The cursor event alone gets its own copy through getClone. The event window and the
            // connection are not reassigned here.
            nChannelIterate theObject = (nChannelIterate) this.clone();
            theObject.myCommand = this.myCommand;
            theObject.myEID = this.myEID;
            theObject.myTimeout = this.myTimeout;
            theObject.mySelector = this.mySelector;
            theObject.myNameId = this.myNameId;
            if (this.myEvent != null)
                theObject.myEvent = (nPublished) this.myEvent.getClone();

            return theObject;
        }
        catch (Exception e)
        {
            // Any failure is printed and the method then returns null, so callers must handle a
            // null clone.
            e.printStackTrace();
        }
        return null;
    }
}
