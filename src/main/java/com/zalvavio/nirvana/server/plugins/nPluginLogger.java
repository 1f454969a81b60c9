package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**  
 * A sub class of Writer with added functionality of caching logged data
 * and notifying listeners on newly logged data
 */
public class nPluginLogger extends Writer
{
	private OutputStream myOutput;
	private String myName;
	private Vector myListeners;
	private String[] myHistory;
	private int myHistoryIdx;
	private int myHistorySize;
	private boolean isLoggingEnabled;
	
	private StringBuffer sb; 
	
	/**
	 * Create the cached logger
	 * @param name the name of the logger
	 * @param w an OutputStream to output the logged data to.
	 */
	public nPluginLogger(String name, OutputStream w)
	{
		super();
		isLoggingEnabled = true;
		sb = new StringBuffer();
		myListeners = new Vector();
		// History is a ring of 20 entries. myHistoryIdx is the next slot to fill, and
		// myHistorySize counts filled slots, capped at 20.
		myHistory = new String[20];
		myHistoryIdx=0;
		myHistorySize=0;
		myOutput = w;
		// The name is wrapped in braces, so "core" becomes "{core}". This prefix goes on every
		// message sent to listeners.
		myName = new StringBuffer().append("{").append(name).append("}").toString();
	}
	
	/**
	 * Add a log listener. 
	 * @param fl the log listener to add
	 */
	public void addListener(fLogListener fl)
	{
		addListener(fl,false);
	}
	
	/**
	 * Add a log listener. 
	 * @param fl the log listener to add
	 * @param replayHistory if set to true the logger will replay any cached
	 * log messages to the new listener
	 */
	public void addListener(fLogListener fl, boolean replayHistory)
	{
		synchronized(myListeners)
		{
			myListeners.addElement(fl);
		}
		// Replayed entries come oldest first and carry the same name prefix that flush adds.
		if (replayHistory)
		{
			String[] h = getHistory();
			for (int i = 0;i<h.length;i++)
			{
				if (h[i] != null)
					fl.report(myName+h[i]);
			}
		}
	}
	
	/**
	 * Gets all cached log messages
	 * @return an array of String per log message
	 */
	public String[] getHistory()
	{
		String[] h;
		synchronized(myHistory)
		{
			h = new String[myHistorySize];
			// Once the ring is full, the oldest entry sits at myHistoryIdx. Until then it sits at
			// slot 0. For example, after 23 flushes myHistoryIdx is 3, so slot 3 is returned
			// first.
			int idx = myHistoryIdx;
			if (myHistorySize != myHistory.length)
				idx = 0;
			
			for (int i=0;i<myHistorySize;i++)
			{
				if (idx==myHistory.length)
					idx=0;
				
				h[i]=myHistory[idx];
				idx++;
			}
		}
		return h;
	}
	
	/**
	 * Removes a log listener
	 * @param l the listener to remove
	 */
	public void delListener(fLogListener l)
	{
		synchronized(myListeners)
		{
			myListeners.removeElement(l);
		}
	}
	
	/**
	 * Set to true to enable logging and false to disable logging
	 * @param i true to enable logging false to disable
	 */
	public void setLogging(boolean i)
	{
		// The notice is written before the flag is cleared, because write and flush drop
		// everything once logging is disabled.
		if (i == false && isLoggingEnabled)
		{
			try
			{
				this.write("<<<<< Logging has been disabled >>>>>");
				this.flush();
			}
			catch(IOException e){}
			isLoggingEnabled = i;
		}
		if  (i == true && isLoggingEnabled==false)
		{
			// The flag is set first so the enabled notice is actually recorded.
			isLoggingEnabled = i;
			try
			{
				this.write("<<<<< Logging has been enabled >>>>>");
				this.flush();
			}
			catch(IOException e){}
		}
	}
	
	/**
	 * Returns true if logging is enabled or false if logging is disabled
	 * @return true if logging is enabled false if not
	 */
	public boolean isLogging()
	{
		return(isLoggingEnabled);
	}

	/**
	 * Close the logging system.
	 * @throws IOException if unable to close the underlying
	 * outputstream
	 */
	public void close() throws IOException
	{
		// Only the stream is closed. Text written since the last flush is not output.
		myOutput.close();
	}

	/**
	 * Flush the cached data to the underlying outputstream, also
	 * informs all registered listeners and caches the history.
	 */
	public void flush() throws IOException
	{
		// While disabled, flush does nothing, and the buffer is neither output nor cleared.
		if (isLoggingEnabled==false)
			return;
		String s = sb.toString();
		int count = 0;
		byte[] b = fStringByteConverter.convert(s);
		myOutput.write(b);
		myOutput.flush();
		
		// Every flush takes one history slot, even when the buffer is empty.
		synchronized(myHistory)
		{
			myHistory[myHistoryIdx]=s;
			myHistoryIdx++;
			if (myHistorySize < myHistory.length)
				myHistorySize++;
			if (myHistoryIdx==myHistory.length)
				myHistoryIdx=0;
		}
		
		while(count < myListeners.size())
		{
			((fLogListener)myListeners.elementAt(count)).report(myName+s);
			count++;
		}
		
    // The flushed text is removed only after output and listeners succeed. If the stream write throws,
    // the text is kept for the next flush.
    sb.delete(0, s.length());
	}

	/**
	 * Write a string to the cache
	 * @param s the string to write
	 * @throws IOException declared by Writer
	 */
	public void write(String s)throws IOException
	{
		if (isLoggingEnabled==false)
			return;
		sb.append(s);
	}

	/**
	 * Write characters to the cache
	 * @param cbuf the characters to add
	 * @param off the offset to start at
	 * @param len the number of characters to write
	 * @throws IOException declared by Writer
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		if (isLoggingEnabled==false)
			return;
		sb.append(cbuf,off,len);
	}

}
