package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests a window of events from a channel, starting at a given index.
 */
public class nPeekQueue extends nCachedChannelAttributes {
    /** The version id and build information for this file */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.10 $";
    /**
     * A null window and an empty one are both written as count 0.
     */
    protected nPublished[] myWindow;
    protected int myCurrentIdx;
    protected int myWindowSize;
    protected boolean hasMore;
    protected String myFilter;
    
    /**
     * Never serialized, so the value exists only on the local side.
     */
    protected fBaseConnection mySubConnection;


    /**
     * Instantiates a new n peek queue.
     */
    public nPeekQueue() {}

    /**
     * Instantiates a new n peek queue.
     *
     * @param channelAttrId the channel attribute id
     * @param index the index
     * @param windowSize the window size
     * @param hasMre whether there are more events
     * @param filter the filter
     */
    public nPeekQueue(long channelAttrId, int index, int windowSize, boolean hasMre,
                      String filter) {
        super(nEventFactory.QUEUE_PEEK, channelAttrId);
        myCurrentIdx = index;
        myWindowSize = windowSize;
        hasMore = hasMre;
        myFilter = filter;
    }
    
    /**
     * Instantiates a new n peek queue.
     *
     * @param attrs the attr
     * @param index the index
     * @param windowSize the window size
     * @param hasMre whether there are more events
     * @param filter the filter
     */
    public nPeekQueue(nChannelAttributes attrs, int index, int windowSize, boolean hasMre,
            String filter)
	{
		// attrs is dereferenced, so null throws NullPointerException.
		super(nEventFactory.QUEUE_PEEK, attrs.getUniqueId());
		myCurrentIdx = index;
		myWindowSize = windowSize;
		hasMore = hasMre;
		myFilter = filter;
	}

    /**
	 * createInstance creates an instance of class nPeekQueue.
	 * 
	 * @return a new instance of class nPeekQueue.
	 */
	public nEvent createInstance() { return new nPeekQueue(); }

    /**
     * Checks for more events in the peekQueue
     *
     * @return true, if has more
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Returns the index that we are currently up to on this peek queue
     *
     * @return the index that we are currently up to on this peek queue
     */
    public int getIndex() {
        return myCurrentIdx;
    }

    /**
     * sets the index that we are currently up to on this peek queue
     *
     * @param index int index that we are currently up to on this peek queue
     */
    public void setIndex(int index) {
        myCurrentIdx = index;
    }

    /**
     * Gets the window size.
     *
     * @return the window size
     */
    public int getWindowSize() {
        return myWindowSize;
    }

    /**
     * sets the window size
     *
     * @param windowSize the window size
     */
    public void setWindowSize(int windowSize) {
        myWindowSize = windowSize;
    }


    /**
     * Sets the checks for more.
     *
     * @param hasMre whether there are more events
     */
    public void setHasMore(boolean hasMre) {
        hasMore = hasMre;
    }

    /**
     * Returns the current selector used to filter events
     *
     * @return String representing the current selector
     */
    public String getSelector() {
        return myFilter;
    }
    
    /**
	 * This is the return window for the objects from the peek queue
	 * @return the events in the window
	 */
    public nPublished[] getWindow()
    {
    	return myWindow;
    }
    
    /**
	 * Sets the return window for the objects from the peek queue
	 * @param window the events in the window
	 */
    public void setWindow(nPublished[] window)
    {
        myWindow = window;
    }


    /**
	 * Reads data into the current object from theStream passed in.
	 * @see com.zalvavio.nirvana.base.events.nEvent#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 */
	protected void performRead(fEventInputStream theStream)
		throws java.io.IOException, ClassNotFoundException
	{
		super.performRead(theStream);
		myCurrentIdx	= theStream.readInt();
		myWindowSize	= theStream.readInt();
        hasMore         = theStream.readBoolean();
        myFilter        = theStream.readString();
        // Zero or a negative count is treated as no window rather than an error, and myWindow then
        // keeps its current value, null on a fresh instance.
        int wSize              = theStream.readInt();
        if (wSize>0){
            List<nPublished> window = new ArrayList<nPublished>();
            for (int i=0; i<wSize; i++)
                window.add((nPublished) theStream.readEvent());
            myWindow = window.toArray(new nPublished[window.size()]);
        }
	}

	/**
	 * Writes this objects data to the stream passed in
	 * 
	 * @see com.zalvavio.nirvana.base.events.nEvent#performWrite(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream theStream)
		throws java.io.IOException
	{
		super.performWrite(theStream);
        // Order must match performRead: index, window size, more flag, selector, count, then the
        // events.
        theStream.writeInt(getIndex());
        theStream.writeInt(getWindowSize());
        theStream.writeBoolean(hasMore());
        theStream.writeString(getSelector());
        // A null window is sent as count 0, which the reader treats as no window.
        if (myWindow==null){
            theStream.writeInt(0);
        }
        else {
            theStream.writeInt(myWindow.length);
            for (int i=0; i<myWindow.length; i++)
                theStream.writeEvent(myWindow[i]);
        }
	}
    
    /**
     * @return The connection associated with this peek
     */
    public fBaseConnection getSubConnection()
    {
        return mySubConnection;
    }
    
    /**
     * @see #getSubConnection()
     */
    public void setSubConnection(fBaseConnection connection)
    {
        // performWrite does not include this connection, so it is absent on the receiving side.
        mySubConnection = connection;
    }
}
