package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Per-protocol codec. It maps events to and from wire ids, reads and writes them on event streams,
 * and supplies keep-alive settings.
 */
public abstract class fBaseEventFactory
{
	public static final int OOB_MULTIPLEX_REQUEST = 120;
	public static final int OOB_MULTICAST_REQUEST = 121;
	public static final int OOB_MULTICAST_MARKER = 0x00000008;
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.14 $";

	/**
	 * Converts an event into its wire equivalent
	 * @param e event for conversion
	 * @return the wire id of the event
	 */
	abstract public int getEventId(fBaseEvent e);

	/**
	 * Converts an event wire id into the object for this event type 
	 * @param id id of the event type
	 * @return instance of the event 
	 */
	abstract public fBaseEvent getEvent(int id);

	/**
	 * Returns the keep alive event for the given connection
	 * @param conn connection object for this connection
	 */
	public fBaseEvent getKeepAlive(fConnection conn)
	{
		// By default the connection is ignored, so subclasses without per-connection keep-alives
		// need only override the no-argument form.
		return getKeepAlive();
	}

	/**
	 * Returns the keep alive event used to keep the connection alive.
	 * 
	 * @return keep alive object, null if none is to be used
	 */
	public fBaseEvent getKeepAlive()
	{
		// Null by default, meaning no keep-alive event is sent.
		return null;
	}
	
	
	/**
	 * Returns the keep alive timer time for this connection
	 * @return the keep alive timer time
	 */
	public long getKeepAliveTime()
	{
		// The default is the shared static timer value, so every connection using it sees the same
		// period.
		return fConnectionKeepAlive.sKeepAliveTimer;
	}

	/**
	 * checks to see if compression is enabled
	 * @return true if compression is enabled for this protocol
	 */
	public boolean enableCompression()
	{
		return false;
	};

	/**
	 * writes an event to an event stream 
	 * @param e the event to send
	 * @param out the stream to write to
	 * @throws IOException when the write fails
	 */
	abstract public void write(fBaseEvent e,fEventOutputStream out) throws IOException;

	/**
	 * reads the next event from a connection
	 * @param conn the connection to read from
	 * @param myOOBHandlers the out of band event handlers
	 * @return the event that was read
	 * @throws Exception if the read fails
	 */
	abstract public fBaseEvent read(fConnection conn, fOutOfBandEventHandler[] myOOBHandlers) throws Exception;	

	/**
	 * get the version id of this event type
	 * @return the version
	 */
	abstract public int getVersion();

	/**
	 * called to tidy up a protocol handler
	 */
	abstract public void close();
	
	
	public abstract boolean isMulticastEnabled();
	
	/**
	 * Sets the maximum buffer size that can be received.
	 * 
	 * @param maxSize The maximum buffer size
	 */
	public void setMaxBufferSize(int maxSize)
	{
		//Do nothing.
	}
	
}
