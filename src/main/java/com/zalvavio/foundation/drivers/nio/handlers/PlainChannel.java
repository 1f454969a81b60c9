/*
 * Plain socket channel: read and write go straight to the SocketChannel, and every interest change
 * goes through change(). When change() runs on the selector thread it applies the change at once;
 * from any other thread it queues one of four prebuilt fModChannel objects with the selector
 * thread instead. Readiness calls from the selector are passed on to the ChannelListener, and
 * anything the listener throws is logged, not rethrown.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * An unencrypted channel: reads and writes go straight to the socket.
 */
public class PlainChannel extends Channel
{
	/**
	 * Built like myReadMod and myWriteMod but with setAdd(false); the unregister methods queue
	 * these when they are called off the selector thread.
	 */
	private final fModChannel myReadUnMod;
	private final fModChannel myWriteUnMod;

	public PlainChannel(SelectorThread aSelectorThread, SocketChannel aSocketChannel, ChannelListener aListener)
	{
		super(aSelectorThread, aSocketChannel, aListener);
		myReadUnMod = new fModChannel(aSocketChannel, SelectionKey.OP_READ, aSelectorThread);
		myReadUnMod.setAdd(false);
		myWriteUnMod = new fModChannel(aSocketChannel, SelectionKey.OP_WRITE, aSelectorThread);
		myWriteUnMod.setAdd(false);
	}

	/**
	 * Registers the socket with the selector with no interest yet; read interest follows once a
	 * reader is there.
	 */
	public void complete() throws IOException
	{
		mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0, this);
	}

	public int read(ByteBuffer aBuffer) throws IOException
	{
		return mySocketChannel.read(aBuffer);
	}

	public int write(ByteBuffer aBuffer) throws IOException
	{
		return mySocketChannel.write(aBuffer);
	}

	private void change(int anOp, fModChannel aDelayed, boolean anAdd) throws IOException
	{
		// A closed socket makes register and unregister calls return without doing anything,
		// including calls made after close().
		if (!mySocketChannel.isOpen())
		{
			return;
		}
		// Only the selector thread changes the key directly; any other thread hands over the
		// prebuilt change object so the selector thread can apply it.
		if (mySelectorThread.isThread(Thread.currentThread()))
		{
			if (anAdd)
			{
				mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, anOp);
			}
			else
			{
				mySelectorThread.UnRegisterImmediateChannelInterest(mySocketChannel, anOp);
			}
		}
		else
		{
			mySelectorThread.RegisterDelayedChannelInterest(aDelayed);
		}
	}

	public void registerForRead() throws IOException
	{
		change(SelectionKey.OP_READ, myReadMod, true);
	}

	public void unregisterForRead() throws IOException
	{
		change(SelectionKey.OP_READ, myReadUnMod, false);
	}

	public void registerForWrite() throws IOException
	{
		change(SelectionKey.OP_WRITE, myWriteMod, true);
	}

	public void unregisterForWrite() throws IOException
	{
		change(SelectionKey.OP_WRITE, myWriteUnMod, false);
	}

	public void handleRead()
	{
		try
		{
			// A closed socket turns the read notification into handleClose, so the listener is not
			// asked to read from it.
			if (mySocketChannel.isOpen())
			{
				myListener.handleRead();
			}
			else
			{
				myListener.handleClose();
			}
		}
		catch (Throwable t)
		{
			// Listener failures are logged and swallowed here, so they do not propagate into the
			// selector thread that called handleRead.
			fLogger.println(fLogger.sSuccess, t);
		}
	}

	public void handleWrite()
	{
		try
		{
			// false marks this as the selector's write-readiness call rather than a synchronous
			// write request.
			myListener.handleWrite(false);
		}
		catch (Throwable t)
		{
			fLogger.println(fLogger.sSuccess, t);
		}
	}

	public void close() throws IOException
	{
		mySocketChannel.close();
	}
}
