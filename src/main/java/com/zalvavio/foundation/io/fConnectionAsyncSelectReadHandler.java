/*
 * Extends each read run by watching the connection's socket channel with a private Selector. After
 * reading, it re-registers for OP_READ, reads, and selects for up to spinTime, looping while the
 * select reports the channel ready. It then clears the interest. Without an fChannelDriver, or if
 * the selector cannot be opened, mySelector stays null and each run is a single readStream. Live
 * instances are counted in the spin-lock handler's InstanceCount.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.nio.fChannelDriver;
import com.zalvavio.foundation.threads.fLongLivedTask;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class fConnectionAsyncSelectReadHandler extends fConnectionAsyncReadHandler implements fLongLivedTask
{
	private Selector mySelector;
	private SocketChannel mySocket;
	
	public fConnectionAsyncSelectReadHandler(fConnection conn)
	{
		super(conn);
		fDriver driver = myConnection.getDriver();
		if (driver instanceof fChannelDriver)
		{
			fChannelDriver cDriver = (fChannelDriver) driver;
			try
			{						
				mySelector = Selector.open();
				mySocket = cDriver.getChannel().getSocketChannel();
			} catch (IOException e)
			{
			}
		}
		fConnectionAsyncSpinLockReadHandler.InstanceCount.incrementAndGet();
	}

	public void close()
	{
		// Decrement once: when isClosed is set, a failed read in execute or an earlier close did it.
		if (!isClosed)
		{
			fConnectionAsyncSpinLockReadHandler.InstanceCount.decrementAndGet();
		}
		try
		{
			if (mySelector != null)
			{
				mySelector.close();
			}
		} catch (IOException e)
		{
		}
		super.close();
	}	
	public void execute()
	{
		if (isClosed)
		{
			myConnection.close(false);
			return;
		}
		try
		{
			readStream();
			if (mySelector != null)
			{
				do 
				{
					mySocket.register(mySelector, SelectionKey.OP_READ);
					readStream();
					mySelector.selectedKeys().clear();
					mySelector.select(fConnectionAsyncSpinLockReadHandler.spinTime);
				}
				while (mySelector.selectedKeys().size() != 0);
				// An interest set of 0 keeps the channel registered but unselected until the next
				// run.
				mySocket.register(mySelector, 0);
			}
		}
		catch (Throwable e)
		{
			myConnection.close(false);
			myConnection.myHandler.closeHandler();
			if (!isClosed)
			{
				isClosed=true;
				fConnectionAsyncSpinLockReadHandler.InstanceCount.decrementAndGet();
			}
		}
	}
}
