/*
 * Runs a daemon thread that owns one NIO Selector and passes read and write readiness of
 * registered channels to the Channel handler attached to each key. Other threads queue
 * registrations and interest changes as Runnables in a shared list and wake the selector. The loop
 * runs those queued tasks before each select, so the delayed path changes keys only on this
 * thread. Before a handler is called, the key's ready ops are removed from its interest set, so
 * interest must be registered again to get later events. Unexplained empty selects cause the
 * selector to be rebuilt, and signalClose ends the loop by closing every channel and the selector.
 */
package com.zalvavio.foundation.drivers.nio.io;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fStatsManager;
import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handles all reading and writing of NIO channels in a worker thread.
 */
public class SelectorThread extends fThread
{
    /**
     * Toggle between the use of array method select or iterator. Set to true for array method to be used.
     */
    public static boolean sUseArray = false;
    /**
     * Opened in the constructor and swapped for a new selector by recreateSelector; every
     * registration, key lookup and select goes through this field.
     */
    protected Selector mySelector;
    /**
     * Set by signalClose; checked at the top of each loop pass, and in addToDelayedList, where it
     * causes new requests to be dropped.
     */
    protected boolean isClosingFlag = false;
    /**
     * Filled by other threads through addToDelayedList and drained only by the selector loop; both
     * sides lock on the list itself.
     */
    private final List<Runnable> myDelayedSelectList = new ArrayList<>(100);
    /**
     * Select timeout in milliseconds, read once when the class loads, so a later change to the
     * system property has no effect.
     */
    public static long SelectorMaxWait = getSelectorWait();

    /**
     * Reads the SelectorWait system property.<br>
     * Values below 10 are raised to 10; a very low value makes the selector loop spin at a high rate.<br>
     * The default is 60000 milliseconds (1 minute).
     *
     * @return the SelectorMaxWait that will be used in the selector loops in milliseconds.
     */
    protected static long getSelectorWait()
    {
        String str = System.getProperty("SelectorWait");
        if (str != null)
        {
            try
            {
                // Example: SelectorWait=5 gives 10 and SelectorWait=250 gives 250. A non-numeric
                // value throws, the error is swallowed, and the 60000 default is used.
                long lSelectorWait = Long.parseLong(str);
                if (lSelectorWait < 10)
                    lSelectorWait = 10;
                return lSelectorWait;
            }
            catch (Throwable t) {}
        }
        return 60000;
    }

    public SelectorThread(String name) throws IOException
    {
        // Delegates with autostart true, so the thread is running when this constructor returns.
        this(name, true);
    }

    /**
     * Constructor
     *
     * @param name
     *            the SelectorThread name to be used
     * @param autostart
     *            true to start the thread immediately.
     *
     * @throws IOException
     *             on a Selector.open() IOException
     */
    protected SelectorThread(String name, boolean autostart) throws IOException
    {
        super();

        // The selector is opened before start, so run never sees a null selector.
        mySelector = Selector.open();

        // update name of thread
        this.setName(name);
        // As a daemon the thread does not keep the JVM alive, and it runs at maximum priority.
        this.setDaemon(true);
        this.setPriority(Thread.MAX_PRIORITY);
        if (autostart)
            start();
    }

    public void signalClose()
    {
        // Wakes a blocking select so the loop sees the flag at once instead of after up to
        // SelectorMaxWait.
        isClosingFlag = true;
        mySelector.wakeup();
    }

    public void RegisterDelayedChannelInterest(fModChannel FModChannel)
    {
        // Registering and unregistering an fModChannel both only queue it; what changes is decided
        // by that object's run method on the selector thread.
        this.addToDelayedList(FModChannel);
    }

    public void RegisterDelayedChannelInterest(SelectableChannel channel, int ops, Channel ch)
    {
        // Wraps the request so the private three-argument registration runs later on the selector
        // thread.
        fRegisterChannel frc = new fRegisterChannel(channel, ops, ch);
        this.addToDelayedList(frc);
    }

    public void UnRegisterDelayedChannelInterest(fModChannel FModChannel)
    {
        this.addToDelayedList(FModChannel);
    }

    private class fRegisterChannel implements Runnable
    {
        private final SelectableChannel channel;
        private final int selectionKeys;
        private final Channel handlerInfo;

        public fRegisterChannel(SelectableChannel c, int keys, Channel info)
        {
            channel = c;
            selectionKeys = keys;
            handlerInfo = info;
        }

        @Override
        public void run()
        {
            try
            {
                // An IOException is only logged here, so the thread that queued the request never
                // sees a failed registration.
                RegisterImmediateChannelInterest(channel, selectionKeys, handlerInfo);
            }
            catch (IOException e)
            {
                fLogger.println(e);
            }
        }
    }

    private void addToDelayedList(Runnable r)
    {
        synchronized (myDelayedSelectList)
        {
            // Once closing, pending requests are discarded and this one is never run.
            if (isClosingFlag)
            {
                myDelayedSelectList.clear();
                return;
            }
            myDelayedSelectList.add(r);
            // Wakes a blocked select so the new task runs on the next pass rather than after up to
            // SelectorMaxWait.
            mySelector.wakeup();
        }
    }

    public void RegisterImmediateChannelInterest(SelectableChannel channel, int ops) throws IOException
    {
        // if the channel has been closed we have nothing to do
        if (!channel.isOpen())
            return;
        SelectionKey key = channel.keyFor(mySelector);
        // Interest bits are ORed into the existing set and never replace it. Example: interest
        // READ (1) plus ops WRITE (4) gives 5. A channel that is closed or has no key with this
        // selector is left alone.
        int keyInterest = (key != null) ? key.interestOps() : -1;
        if (key != null && ops != keyInterest)
            this.changeKeyInterest(key, key.interestOps() | ops);
    }

    private void RegisterImmediateChannelInterest(SelectableChannel channel, int ops, Channel handlerInfo) throws IOException
    {
        // if the channel has been closed we have nothing to do
        if (!channel.isOpen())
            return;

        try
        {
            // A registered channel gets its interest set and attachment replaced; otherwise it is
            // made non-blocking and registered.
            if (channel.isRegistered())
            {
                SelectionKey key = channel.keyFor(mySelector);
                key.interestOps(ops);
                key.attach(handlerInfo);
            }
            else
            {
                // register throws IllegalBlockingModeException for a blocking channel, so this
                // call must come first.
                channel.configureBlocking(false);
                channel.register(mySelector, ops, handlerInfo);
            }
        }
        catch (Exception e1)
        {
            // Any failure is rethrown as an IOException carrying the original cause.
            IOException ef = new IOException("Error registering channel.");
            ef.initCause(e1);
            throw ef;
        }
    }

    public void UnRegisterImmediateChannelInterest(SelectableChannel channel, int ops) throws IOException
    {
        SelectionKey key = channel.keyFor(mySelector);
        if (key == null)
            return;

        try
        {
            // Clears only the given bits. Example: interest 5 with ops 4 leaves 1. Failures are
            // swallowed, and a channel with no key is a no-op.
            this.changeKeyInterest(key, key.interestOps() & ~ops);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Handles all socket reads and writes using a java NIO selector
     */
    @Override
    public void run()
    {
        boolean lTimedOut = false;
        boolean lStartRunLoop = true;
        int lNumKeysWaiting = 0;
        int lSelectorBugCnt = 0;

        long lStartTime;

        // Converts the timeout from milliseconds to nanoseconds: 60000 ms becomes 60,000,000,000
        // ns.
        final long lTime = SelectorMaxWait * 1000000;

        try
        {
            while (lStartRunLoop)
            {
                if (isClosingFlag)
                {
                    closeAndCleanupChannels();
                    return;
                }

                try
                {
                    // first we process any delayed selection calls.
                    // this is the only place where we should process those
                    // calls
                    processDelayedSelections();
                    // While tasks are pending, selectNow is used so they are not held up by a
                    // blocking wait.
                    if (!hasTasks())
                    {
                        lStartTime = System.nanoTime();
                        lNumKeysWaiting = mySelector.select(SelectorMaxWait);
                        // Counts as timed out if the wait came within 10 ms of the full timeout.
                        // Example: with 60000 ms, a return after 59,995 ms is a timeout.
                        lTimedOut = System.nanoTime() - lStartTime >= lTime - 10000000;
                    }
                    else
                    {
                        // pending tasks: select without waiting
                        lNumKeysWaiting = mySelector.selectNow();
                    }
                    if (lNumKeysWaiting != 0)
                    {
                        if (sUseArray)
                            processSelectKeysArray(mySelector.selectedKeys());
                        else
                            processSelectKeysIterator(mySelector.selectedKeys());
                    }
                    else
                    {
                        // The select returned with no keys selected, although there were no
                        // pending tasks and it did not wait for the full timeout.
                        // After more than 10 such returns the selector is recreated.
                        if (hasTasks() || lTimedOut)
                        {
                            // An empty return is explained by pending tasks or a full timeout, so
                            // the counter restarts.
                            lSelectorBugCnt = 0;
                        }
                        else
                        {
                            // Returns that bring keys do not reset the counter. Once it passes 10,
                            // every further unexplained empty return rebuilds the selector until a
                            // reset.
                            lSelectorBugCnt++;
                            if (lSelectorBugCnt > 10)
                            {
                                try
                                {
                                    recreateSelector();
                                }
                                catch (Throwable e)
                                {
                                    fLogger.println(fLogger.sAudit, e);
                                }
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // IOException and other Throwables are logged and the loop goes on. Only
                    // OutOfMemoryError is rethrown, which reaches the outer catch and ends the
                    // thread.
                    fLogger.println(fLogger.sFailure, e);
                }
                catch (java.nio.channels.CancelledKeyException e)
                {
                    fLogger.println(fLogger.sInformative, e);
                }
                catch (OutOfMemoryError e)
                {
                    throw e;
                }
                catch (Throwable e)
                {
                    fLogger.println(fLogger.sFailure, e);
                }
            }
        }
        catch (OutOfMemoryError oem)
        {
            fLogger.println(fLogger.sFailure, oem);
            // The application is notified before the thread exits.
            fBaseApplication.getApplication().memoryError("NIO Selector detected out of memory condition");
        }
        catch (java.lang.Throwable e)
        {
            fLogger.println(fLogger.sFailure, e);
        }
        finally
        {
            // The exit message is logged only when the loop ended without signalClose.
            if (!isClosingFlag)
                fLogger.println(fLogger.sLog, "IO : NIO Selector thread <" + Thread.currentThread().getName() + "> exiting our side of a close");
        }
    }

    protected boolean hasTasks()
    {
        // Reads the size without taking the list's lock.
        return (myDelayedSelectList.size() != 0);
    }

    /**
     * Replaces the selector with a new one, moving all valid keys of open channels
     * to it and closing the old selector.
     * @throws IOException if the new selector cannot be opened
     */
    private void recreateSelector() throws IOException
    {
        // If moving the keys fails, the new selector is closed and the error rethrown, and
        // mySelector still refers to the old selector.
        final Selector newSel = Selector.open();
        try
        {
        for (SelectionKey k : mySelector.keys())
        {
            if (k.isValid())
            {
                try
                {
                    SelectableChannel ch = k.channel();
                    if (ch.isOpen())
                    {
                        Channel inf = (Channel) k.attachment();
                        final int ops = k.interestOps();
                        ((SocketChannel)ch).register(newSel, ops, inf);
                    }
                }
                catch (ClosedChannelException e)
                {
                    // channel is closed so we are just removing the key
                }
            }
            try
            {
                // Every old key is cancelled, whether or not it was moved.
                k.cancel();
            }
            catch (Throwable e)
            {
            }
        }
        }
        catch (Throwable t)
        {
            newSel.close();
            throw t;
        }
        final Selector oldSel = mySelector;
        // The field is switched before the old selector is closed, so later passes select on the
        // new one.
        mySelector = newSel;
        try
        {
            oldSel.close();
        }
        catch (IOException e)
        {
            // Ignore
        }
    }

    protected void processDelayedSelections() // synchronized
    {
        synchronized (myDelayedSelectList)
        {
            // Runs under the list's lock, so addToDelayedList callers block meanwhile. Each task's
            // exception is ignored so the remaining tasks still run, and the list is emptied
            // afterwards.
            for (int i = 0; i < myDelayedSelectList.size(); i++ )
            {
                try
                {
                    Runnable r = myDelayedSelectList.get(i);
                    r.run();
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }
            myDelayedSelectList.clear();
        }
    }

    private void processSelectKeysIterator(Set<SelectionKey> set)
    {
        // Elapsed time is recorded only when statistics are enabled.
        long lStartTime = 0L;
        if (fStatsManager.useStats)
            lStartTime = System.nanoTime();
        // selected keys are not removed automatically, so the set is cleared
        // after processing
        for (SelectionKey key : set)
        {
            processKey(key);
        }
        // Without this clear, the same keys would stay selected and be handled again after the
        // next select.
        set.clear();
        if (fStatsManager.useStats)
        {
            fStatsManager.update(0, System.nanoTime() - lStartTime);
        }
    }

    private void processSelectKeysArray(Set<SelectionKey> set)
    {
        long lStartTime = 0L;
        if (fStatsManager.useStats)
            lStartTime = System.nanoTime();
        // Iterates a snapshot array of the keys instead of the set's iterator.
        Object[] keyArray = set.toArray();
        for (int i = 0; i < keyArray.length; i++)
        {
            processKey((SelectionKey) keyArray[i]);
        }
        set.clear();
        if (fStatsManager.useStats)
        {
            fStatsManager.update(0, System.nanoTime() - lStartTime);
        }
    }

    private void processKey(SelectionKey key)
    {
        if (key.isValid())
        {
            try
            {
                // remove the ready ops from the interest set so the key is not
                // selected again while it is being handled
                int readyOps = key.readyOps();
                // Example: interest READ|WRITE (5) with ready READ (1) leaves interest 4. Reads
                // stay off until READ is registered again.
                key.interestOps(key.interestOps() & ~readyOps);
                Channel handler = (Channel) key.attachment();

                // Validity is checked again because handleRead may close the channel; a cancelled
                // key then skips handleWrite.
                if (key.isReadable() && key.isValid())
                    handler.handleRead();

                if (key.isValid() && key.isWritable())
                {
                    handler.handleWrite();
                }
            }
            catch (java.nio.channels.CancelledKeyException e)
            {
                // A cancelled key means the channel was closed, so this is logged only as
                // informative.
                fLogger.println(fLogger.sInformative, "NIO SelectorThread: channel has been closed");
            }
            catch (java.lang.Throwable t)
            {
                fLogger.println(fLogger.sInformative, t);
            }
        }
    }

    private void changeKeyInterest(SelectionKey key, int newVal) throws IOException
    {
        try
        {
            // A CancelledKeyException becomes an IOException; other runtime exceptions from
            // interestOps pass through unchanged.
            key.interestOps(newVal);
        }
        catch (CancelledKeyException e)
        {
            IOException ef = new IOException("Failed to change channel interest.");
            ef.initCause(e);
            throw ef;
        }
    }

    private void closeAndCleanupChannels()
    {
        for (SelectionKey k : mySelector.keys())
        {
            try
            {
                // Interest is cleared and the channel closed; any error is ignored so the
                // remaining keys are still handled.
                this.UnRegisterImmediateChannelInterest(k.channel(), k.interestOps());
                k.channel().close();
            }
            catch (Throwable t)
            {
                // nothing to do
            }
            k.cancel();
        }
        try
        {
            mySelector.selectedKeys();
            mySelector.keys();
            mySelector.close();
        }
        catch (IOException e)
        {
            // nothing to do
        }
        myDelayedSelectList.clear();
    }
}
