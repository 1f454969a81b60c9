/*
 * Wraps a connected SocketChannel as a non-blocking driver. Incoming data is reported by a
 * PacketChannel through packetArrived, which wakes the registered async listener. Outgoing data is
 * collected by an fPipedOutputStream, which passes its queued buffers to write, and those go on to
 * the PacketChannel; packetSent hands each sent buffer back to the stream. Drivers built from a
 * host and port share one lazily created static SelectorThread, while the other constructor takes
 * its selector and buffer manager from the caller. Closing runs its teardown only once and first
 * flushes pending output unless I/O was aborted.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannel;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * NIO socket channel driver. Writes are performed asynchronously through an
 * object implementing the fNIOOutputStream interface.
 */
public class fChannelDriver extends fDriver implements PacketChannelListener, fBufferDriver
{
    protected final fBufferInputStream myInputProcessor;
    protected final fPipedOutputStream myOutputProcessor;
    protected final fBufferManagement myBufferManager;
    protected final PacketChannel myPacketChannel;
    /**
     * Set by abortAllIO; when true, actualClose skips flushing pending output before tearing down.
     */
    protected boolean isAborted = false;
    /**
     * Set at the start of teardown so notifyListener stops calling the listener; volatile so
     * threads other than the closing one see it.
     */
    protected volatile boolean inClose = false;

    /**
     * Shared by every driver created through the host and port constructor; created on first use
     * under the class lock.
     */
    private static SelectorThread sClientMonitor;

    protected final SocketChannel myChannel;
    protected final SelectorThread myMonitor;

    /**
     * SocketChannel.open with an address connects in blocking mode before any setup runs; if a
     * later step throws, the channel is closed and the exception is rethrown.
     */
    public fChannelDriver(String hostname, int port, fLoginContext loginContext, ChannelFactory chan) throws Exception
    {
        super(loginContext);
        myChannel = SocketChannel.open(new InetSocketAddress(hostname, port));
        try
        {

        // Holding the class lock means constructors running at the same time create only one
        // selector thread.
        synchronized (fChannelDriver.class)
        {
            if (sClientMonitor == null)
            {
                sClientMonitor = new SelectorThread("Client NIO Selector thread");
            }
            myMonitor = sClientMonitor;
        }

        fBufferManagement[] list = fNIOManager.getBufferManager();
        // Only the first buffer manager in the returned array is used.
        myBufferManager = list[0];
        myType = "nsp";
        fJDKHelper.setupSocket(myChannel.socket());
        socketSetup();

        myInputProcessor = new fBufferInputStream(myBufferManager, this);
        myOutputProcessor = new fPipedOutputStream(this, myBufferManager);
        // Created after both streams, since its callbacks packetArrived and packetSent use them.
        myPacketChannel = new PacketChannel(myChannel, myMonitor, myBufferManager, this, chan);
        setLastRead();
        setLastWrite();
        }
        catch (Exception e)
        {
            try
            {
                myChannel.close();
            }
            catch (IOException ioe)
            {
            }
            throw e;
        }
    }

    /**
     * Takes an already connected channel; unlike the other constructor, it doesn't call
     * fJDKHelper.setupSocket.
     */
    public fChannelDriver(SocketChannel myChannel, fLoginContext loginContext, SelectorThread mon, fBufferManagement buff, ChannelFactory chan) throws Exception
    {
        super(loginContext);
        this.myChannel = myChannel;

        myMonitor = mon;
        myBufferManager = buff;
        myType = "nsp";
        socketSetup();

        myInputProcessor = new fBufferInputStream(myBufferManager, this);
        myOutputProcessor = new fPipedOutputStream(this, myBufferManager);
        myPacketChannel = new PacketChannel(myChannel, mon, myBufferManager, this, chan);
        setLastRead();
        setLastWrite();
    }

    public Channel getChannel()
    {
        return myPacketChannel.getChannel();
    }

    protected void socketSetup() throws Exception
    {
        // The channel must be in non-blocking mode before a selector can register it, so blocking
        // is switched off after the connect completes.
        myChannel.finishConnect();
        myChannel.configureBlocking(false);
    }

    public void open() throws IOException, fException
    {
        super.open();
        if (fLogger.getLogLevel() <= fLogger.sSuccess)
        {
            fLogger.log.report(fLogger.sSuccess, 
                    "Protocol: NSP (NIO) : " + getId() + " connected.");
        }
    }

    public InputStream getInputStream() throws IOException
    {
        return myInputProcessor;
    }

    public OutputStream getOutputStream() throws IOException
    {
        return myOutputProcessor;
    }

    /**
     * The two write methods share the object lock, so only one thread at a time hands a queue or
     * buffer to the PacketChannel; fPipedOutputStream passes true for the flag when it has no
     * write callback.
     */
    public synchronized void write(fCircularQueue msg, boolean isDataPacket)
            throws IOException
    {
        myPacketChannel.sendVector(msg, isDataPacket);
    }

    public synchronized void write(ByteBuffer buff, boolean dataPacket) throws IOException
    {
        myPacketChannel.sendBuffer(buff, dataPacket);
    }

    public int read(ByteBuffer buff) throws IOException
    {
        return myPacketChannel.getChannel().read(buff);
    }

    public void setTimeout(int timeout)
    {
        try
        {
            if (myChannel.socket() != null)
            {
                myChannel.socket().setSoTimeout(timeout);
            }
            // The timeout is also passed to the input stream; a failure in either call is ignored.
            myInputProcessor.setTimeOut(timeout);
        }
        catch (Exception e)
        {
        }
    }

    public int getTimeout()
    {
        try
        {
            return myChannel.socket().getSoTimeout();
        }
        catch (Exception e)
        {
        }
        // Reached only when reading the socket timeout throws.
        return -1;
    }

    public String getId()
    {
        // The ID is computed once and cached; if the socket has no remote address at that time,
        // the placeholder text is kept on later calls.
        if (myID == null)
        {
            myID = "NIO:Socket closed";
            if (myChannel != null)
            {
                if (myChannel.socket() != null && myChannel.socket().getInetAddress() != null)
                {
                    myID = myChannel.socket().getInetAddress().getHostAddress() + ":" + myChannel.socket().getPort();
                }
            }
            else
            {
                myID = "NIO:Channel Closed";
            }
        }
        return myID;
    }

    /**
     * The result goes back to the PacketChannel through packetArrived; false means nobody was
     * notified, because no listener is set or a close is in progress.
     */
    protected boolean notifyListener() throws IOException
    {
        if ((myListener == null) || (inClose == true))
        {
            return false;
        }
        myListener.dataReady();
        return true;
    }

    public void registerListener(fAsyncReadListener myListener)
            throws Exception
    {
        registerListener(myListener, true);
    }

    /**
     * Does nothing once closed. With checkForData set, bytes that were buffered before this
     * listener arrived trigger an immediate notification, and reading is then reactivated. A null
     * listener skips both steps.
     */
    public void registerListener(fAsyncReadListener myListener,
            boolean checkForData) throws Exception
    {
        if (isClosed == true)
        {
            return;
        }
        super.registerListener(myListener);
        if (myListener != null)
        {
            if ((checkForData == true)
                    && (myInputProcessor.available() != 0))
            {
                notifyListener();
            }
            myPacketChannel.reactivateReading();
        }
    }

    public String getLocalId()
    {
        if (myLocalID == null)
        {
            // Cached after the first call, like the remote ID.
            myLocalID = myChannel.socket().getLocalAddress().getHostAddress()
                    + ":" + myChannel.socket().getLocalPort();
        }
        return myLocalID;
    }

    public int getLocalPort()
    {
        return myChannel.socket().getLocalPort();
    }

    public boolean supportAsyncReading()
    {
        return true;
    }

    public boolean supportAsyncWriting()
    {
        return true;
    }

    public fConnectionDetails getConnectionDetails()
    {
        String host = "0.0.0.0";
        int localPort = 0;
        int protocol = 0;
        // With reverse lookups on, the host name is looked up, falling back to the numeric address
        // if that throws. Local port and protocol stay 0 if their lookup throws.
        if (fConnectionDetails.sEnableReverseDNSLookups)
        {
            try
            {
                host = myChannel.socket().getInetAddress().getHostName();
            }
            catch (Exception ex)
            {
                host = myChannel.socket().getInetAddress().getHostAddress();
            }
        }
        else
        {
            host = myChannel.socket().getInetAddress().getHostAddress();
        }
        try
        {
            localPort = myChannel.socket().getLocalPort();
            protocol = fConnectionDetails.getProtocolType(myProtocolId);
        }
        catch (Exception e)
        {
        }
        return new fConnectionDetails(protocol, host, localPort, "");
    }

    @Override
    public boolean isSecure()
    {
        return false;
    }

    /**
     * Any exception from the listener closes the driver and reports false.
     */
    public boolean packetArrived(PacketChannel caller, ByteBuffer data)
    {
        boolean result = false;
        try
        {
            result = notifyListener();
        }
        catch (Exception e)
        {
            try
            {
                close();
            }
            catch (Exception e1)
            {
            }
        }

        return result;
    }

    /**
     * Does nothing after close; an IOException while re-arming reading is only logged.
     */
    public void resumeReading()
    {
        if (isClosed == true)
        {
            return;
        }
        try
        {
            if (myPacketChannel != null)
            {
                myPacketChannel.reactivateReading();
            }
        }
        catch (IOException e)
        {
            fLogger.println(e);
        }
    }

    public void packetSent(PacketChannel caller, ByteBuffer buffer)
    {
        // sendComplete recycles the buffer and counts down the batch; when the count reaches zero
        // it either flushes more queued data or calls the write callback.
        myOutputProcessor.sendComplete(buffer);
    }

    public boolean isClosed()
    {
        // Checking the socket first reports a peer-closed or unconnected socket as closed even
        // before close has run.
        if ((myChannel != null) && (myChannel.socket() != null)
                && (myChannel.socket().isClosed() || !myChannel.socket().isConnected()))
        {
            return true;
        }
        return isClosed;
    }

    public void abortAllIO()
    {
        isAborted = true;
    }

    /**
     * Errors from the teardown are swallowed so that super.close always runs.
     */
    public void close() throws IOException, fException
    {
        try
        {
            actualClose();
        }
        catch (Exception e)
        {
            // Not interested
        }
        finally
        {
            super.close();
        }
    }

    private void actualClose() throws Exception
    {
        // This guard keeps repeated or concurrent close requests, such as socketException and
        // channelClosed, from repeating the teardown.
        if ((inClose == false) && (isClosed == false))
        {
            inClose = true;
            if ((isAborted == false) && (myChannel.isOpen() == true))
            {
                // clearForClose sets the stream's closing flag, which stops sendComplete from
                // reporting, and flushes; waitForFlush then waits up to 10000 park cycles. This
                // step is skipped when aborted or when the channel is already closed, since
                // nothing can be sent.
                myOutputProcessor.clearForClose(); // Mark output stream as
                // closed and flush
                                                   // any remaining data
                myOutputProcessor.waitForFlush(10000);

            }
            // The stream and PacketChannel are closed before the socket halves are shut down. Each
            // shutdown ignores its own IOException so the remaining steps still run.
            myOutputProcessor.close();
            myPacketChannel.close();
            try
            {
                try
                {
                    myChannel.socket().shutdownOutput();
                }
                catch (IOException ioe)
                {
                }

                try
                {
                    myChannel.socket().shutdownInput();
                }
                catch (IOException ioe)
                {
                }

                try
                {
                    myPacketChannel.disableReading();
                }
                catch (IOException ioe)
                {
                }

                myInputProcessor.close();
                myChannel.socket().close();
                myChannel.close();

                // The listener is told after the socket has closed and is then dropped.
                if (myListener != null)
                {
                    myListener.close();
                }

                myListener = null;
            }
            catch (Throwable t)
            {
                fLogger.println(t);
            }
            // Set even if a step above threw, because the Throwable handler only logs.
            isClosed = true;
        }
    }

    /**
     * Every socket error reported by the PacketChannel ends the connection, and a failure during
     * close is discarded.
     */
    public void socketException(PacketChannel caller, Exception except)
    {
        try
        {
            close();
        }
        catch (Exception e1)
        {
        }
    }

    public void channelClosed()
    {
        try
        {
            close();
        }
        catch (Throwable t2)
        {
            // not interested
        }
    }

    public String toString()
    {
        return getId();
    }
}
