/*
 * Writes events on the calling thread rather than queueing them. It first reports a blocked queue
 * as unblocked to the connection's listener. Then, while holding the eventOut lock, it writes one
 * fBaseEvent, or each element of an Object[], through actualWrite and flushes.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

public class fConnectionDirectWriteHandler extends fConnectionWriteHandler
{
	public fConnectionDirectWriteHandler(fConnection conn)
	{
		super(conn);
	}

	public void processObject(Object obj, long writeTimer, boolean doClose) throws IOException
	{
		try
		{
			if (myConnection.listener != null)
			{
				if (myConnection.isBlocked == true)
				{
					myConnection.listener.queueUnBlocked(myConnection.blockedFor,myConnection.queue.length(),myConnection.myEventTxCount,myConnection.myEventRxCount);
					myConnection.isBlocked = false;
				}
			}
			synchronized (myConnection.eventOut)
			{
				myConnection.inWrite = true;
				if (obj != null)
				{
					if (obj instanceof Object[])
					{
						Object events[] = (Object[]) obj;
						for (int i = 0; i < events.length; i++)
						{
							myConnection.actualWrite((fBaseEvent) events[i]);
						}
					}
					else
					{
						myConnection.actualWrite((fBaseEvent) obj);
					}
				}
				myConnection.eventOut.flush();
			}
		}
		catch (Throwable e)
		{
			// doClose chooses between two outcomes: close the connection and log, or clear inWrite
			// and rethrow as an IOException that keeps only the message.
			if (doClose)
			{
				myConnection.close();
				fLogger.println(fLogger.sSuccess, "IO exception : " + e.getMessage());
				fLogger.println(fLogger.sSuccess, e);
			}
			else
			{
				myConnection.inWrite = false;
				throw new IOException(e.getMessage());
			}
		}
		myConnection.inWrite = false;
	}

	public boolean directWriteEnabled()
	{
		return true;
	}
}
