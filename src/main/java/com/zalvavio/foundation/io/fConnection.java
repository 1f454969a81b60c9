/*
 * Wraps a driver's byte streams as an event connection. Outgoing events are pushed into a process
 * queue whose write handler is built around this connection, and actualWrite is the step that
 * counts an event and serialises it through myWriter onto eventOut. Incoming events are decoded by
 * read() through the event factory. Constructors choose the queue and write handler from driver
 * capabilities and fConnectionSettings, attach a keep-alive and register the multicast out-of-band
 * handler; registerHandler then picks a read handler. initialiseMultipexedDriver swaps the driver
 * and both streams while changeToMultiplexing holds back writes, and close drains the queue
 * briefly before shutting everything down.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.fSSLSocketDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fProcessNIOQueue;
import com.zalvavio.foundation.threads.fProcessPooledQueue;
import com.zalvavio.foundation.threads.fProcessQueue;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Four monitors coordinate the threads here: the queue (waiting writes and reconnection handling),
 * eventOut (the multiplex switch, close and actualWrite), disconnectedList, and myPauseLock for
 * flow-control pausing.
 */
public class fConnection implements fBaseConnection, fExceptionHandler
{
    /**
     * Set only inside initialiseMultipexedDriver while it holds the old eventOut's monitor, and
     * cleared in its finally block; actualWrite polls it and waits on eventOut until it drops, so
     * no event goes to a stream that is being replaced.
     */
    private boolean changeToMultiplexing;
    private fBaseEventFactoryWriter myWriter;
    private Throwable myCloseException;
    /**
     * Shared by every connection; the static initialiser installs a fDefaultConnectionFactory, and
     * createConnection delegates to whatever is stored here at call time.
     */
    public static fConnectionFactory myConnectionFactory;
    protected String id;
    protected String localId;
    /**
     * Set true by the driver-taking constructors and cleared by close or by a failed setup; the
     * write methods refuse to queue once it is false, and close returns early when it is already
     * false, so its shutdown steps run once per instance.
     */
    protected boolean isAlive;
    protected fSubject myRemoteSubject;
    public transient fEventOutputStream eventOut;
    public transient fEventInputStream eventIn;
    protected transient fProcessQueue queue;
    /**
     * Handlers parked by addReconnectionHandler while the queue is suspended; every access in this
     * class synchronises on the list itself, and getDisconnectedList() hands out the live list, so
     * outside code iterating it needs the same lock to stay consistent.
     */
    protected final Vector<fReconnectionHandler> disconnectedList;
    protected transient fBaseEventFactory myFactory;
    protected transient fDriver myDriver;
    /**
     * When non-null, write(event, wait, priority) routes through writeWithListener, which reports
     * limits to it according to the recv flags below.
     */
    transient fConnectionQueueListener listener;
    /**
     * Transmit fields are updated by actualWrite and receive fields by read; the byte snapshots
     * change only in getLastOutputByteCount and getLastInputByteCount, and the time fields hold
     * fTimer ticks that getLastTxTime and getLastRxTime turn into elapsed values.
     */
    public transient long myEventTxCount;
    public transient long myEventRxCount;
    public transient long myLastBytesOut;
    public transient long myLastBytesIn;
    public transient long myLastTxTime;
    public transient long myLastRxTime;
    public transient int myLastTxEventId;
    public transient int myLastRxEventId;
    /**
     * Compared in writeWithListener and loaded from fConnectionSettings at construction: push wait
     * against the whole call, access wait against the time inside queue.push, block limit against
     * the time spent suspended, and block weighting as a multiplier of the block limit before the
     * call throws.
     */
    public transient int myPushWaitLimit;
    public transient int myAccessWaitLimit;
    public transient int myQueueBlockLimit;
    public transient int myQueueBlockWeighting;
    /**
     * Last, smallest and largest values passed to setCurrentResponseTime.
     */
    private transient int myCurrentResponseTime;
    private transient int myMinResponseTime;
    private transient int myMaxResponseTime;
    private fConnectionKeepAlive myKeepAlive;
    /**
     * blockedFor holds the milliseconds the latest writeWithListener call has spent suspended and
     * is reset to 0 when each wait starts; this class only ever sets isBlocked to true after
     * construction.
     */
    protected long blockedFor;
    protected boolean isBlocked;
    /**
     * Per-notification switches for the queue listener; the single-argument
     * addConnectionQueueListener enables all of them, the six-argument form sets each one.
     */
    private boolean recvHWM;
    boolean recvLWM;
    private boolean recvAcc;
    private boolean recvPush;
    private boolean recvBlock;
    /**
     * Recorded by the thread-pool constructor; registerHandler and requestPriorityReadThread pick
     * async read handlers only when both this and the driver's async reading support are true.
     */
    private boolean supportThreadPools;
    protected fCloseListener myCloseListener;
    protected fConnectionHandler myHandler;
    protected fQueueHandler myWriteHandler;
    protected fConnectionReadHandler myReadHandler;
    /**
     * Volatile so isStreamPaused can read it without the lock; changes still happen under
     * myPauseLock so waitWhilePaused sees them together with the notify.
     */
    private volatile boolean isStreamPaused = false;
    private final Object myPauseLock = new Object();
    protected boolean inWrite;
    protected boolean myCompressedBuffersFlag;
    protected transient long myUniqueId;
    /**
     * Both default to 300000 and change only through their setters; this class just stores and
     * returns them.
     */
    private long rxTimeOut;
    private long txTimeOut;
    /**
     * Created with 128 slots on the first registerOOBHandler call and indexed by out-of-band id;
     * read passes it, possibly still null, to the factory.
     */
    private fOutOfBandEventHandler[] myOOBHandlers;
    
    public void setWriter(final fBaseEventFactoryWriter factoryWriter) {
        this.myWriter = factoryWriter;
    }
    
    public fBaseEventFactoryWriter getWriter() {
        return this.myWriter;
    }
    
    public void setException(final Throwable th) {
        this.myCloseException = th;
    }
    
    public Throwable getException() {
        return this.myCloseException;
    }
    
    /**
     * Delegates to fConnectionKeepAlive; the keep-alive timers read and written below are
     * class-level fields there, shared rather than per connection.
     */
    public static void setupKeepAliveThreadPool() {
        fConnectionKeepAlive.setupKeepAliveThreadPool();
    }
    
    /**
     * Uses the static myConnectionFactory, so replacing that field changes how every later call
     * builds connections.
     */
    public static fConnection createConnection(final fDriverFactory driverFactory, final fBaseEventFactory eventFactory, final int type, final boolean sync, final int timeout) throws Exception {
        return fConnection.myConnectionFactory.establishConnection(driverFactory, eventFactory, type, sync, timeout);
    }
    
    public static long getKeepAlive() {
        return fConnectionKeepAlive.sKeepAliveTimer;
    }
    
    public static void setKeepAlive(final long timeout) {
        // Zero is ignored rather than stored, so the timer cannot be reset to 0 through this
        // setter; setFlexKeepAlive follows the same rule.
        if (timeout == 0L) {
            return;
        }
        fConnectionKeepAlive.sKeepAliveTimer = timeout;
    }
    
    public static long getFlexKeepAlive() {
        return fConnectionKeepAlive.sFlexKeepAliveTimer;
    }
    
    public static void setFlexKeepAlive(final long timeout) {
        if (timeout == 0L) {
            return;
        }
        fConnectionKeepAlive.sFlexKeepAliveTimer = timeout;
    }
    
    /**
     * Leaves the connection with no driver, streams, queue or keep-alive and isAlive false; only
     * the timeouts, the writer and the empty disconnected list get values, so the queue and
     * streams must be assigned before any write, close or statistics call.
     */
    public fConnection() {
        this.id = null;
        this.localId = null;
        this.isAlive = false;
        this.changeToMultiplexing = false;
        this.myRemoteSubject = null;
        this.eventOut = null;
        this.eventIn = null;
        this.queue = null;
        this.disconnectedList = new Vector<fReconnectionHandler>();
        this.myFactory = null;
        this.myEventTxCount = 0L;
        this.myEventRxCount = 0L;
        this.myLastBytesOut = 0L;
        this.myLastBytesIn = 0L;
        this.blockedFor = 0L;
        this.isBlocked = false;
        this.recvHWM = false;
        this.recvLWM = false;
        this.recvAcc = false;
        this.recvPush = false;
        this.recvBlock = false;
        this.supportThreadPools = false;
        this.myCloseListener = null;
        this.myHandler = null;
        this.myWriteHandler = null;
        this.myReadHandler = null;
        this.inWrite = false;
        this.myCompressedBuffersFlag = false;
        this.myWriter = new fBaseEventFactoryWriter();
        this.myCloseException = null;
        this.rxTimeOut = 300000L;
        this.txTimeOut = 300000L;
    }
    
    /**
     * Wraps the driver's raw streams in new event streams and calls setupQueue with priorityQueue
     * false, the settings' default write handler type and a priority backing store.
     */
    public fConnection(final fDriver driver, final fBaseEventFactory factory, final boolean useQueue) {
        this.id = null;
        this.localId = null;
        this.isAlive = false;
        this.changeToMultiplexing = false;
        this.myRemoteSubject = null;
        this.eventOut = null;
        this.eventIn = null;
        this.queue = null;
        this.disconnectedList = new Vector<fReconnectionHandler>();
        this.myFactory = null;
        this.myEventTxCount = 0L;
        this.myEventRxCount = 0L;
        this.myLastBytesOut = 0L;
        this.myLastBytesIn = 0L;
        this.blockedFor = 0L;
        this.isBlocked = false;
        this.recvHWM = false;
        this.recvLWM = false;
        this.recvAcc = false;
        this.recvPush = false;
        this.recvBlock = false;
        this.supportThreadPools = false;
        this.myCloseListener = null;
        this.myHandler = null;
        this.myWriteHandler = null;
        this.myReadHandler = null;
        this.inWrite = false;
        this.myCompressedBuffersFlag = false;
        this.myWriter = new fBaseEventFactoryWriter();
        this.myCloseException = null;
        this.rxTimeOut = 300000L;
        this.txTimeOut = 300000L;
        // Marked alive before setup so the failure handling below can downgrade it; myDriver is
        // assigned before setupQueue because setupQueue and createWriteHandler both consult it.
        this.isAlive = true;
        this.myFactory = factory;
        this.id = driver.getId();
        this.localId = driver.getLocalId();
        this.myDriver = driver;
        // Seeded so getLastTxTime measures from construction until the first event is written.
        this.myLastTxTime = fTimer.getTicks();
        // A failure during setup is only logged. If the streams or queue are missing the object is
        // returned with isAlive false; otherwise it stays alive with the fields set before the failure.
        try {
            this.eventOut = new fEventOutputStream(driver.getOutputStream(), this.myFactory);
            this.eventIn = new fEventInputStream(driver.getInputStream(), this.myFactory);
            this.setupQueue(useQueue, false, fConnectionSettings.sMyWriteHandlerType, true);
            this.setupKeepAlive();
            this.myAccessWaitLimit = fConnectionSettings.getAccessWaitLimit();
            this.myPushWaitLimit = fConnectionSettings.getPushWaitLimit();
            this.myQueueBlockLimit = fConnectionSettings.getBlockLimit();
            this.myQueueBlockWeighting = fConnectionSettings.getBlockWeighting();
            // out-of-band id 121 is reserved for multicast
            this.registerOOBHandler(fBaseEventFactory.OOB_MULTICAST_REQUEST, fMulticastManager.getInstance());
        }
        catch (Exception ex) {
            fLogger.println(fLogger.sSuccess, "IO Exception on driver=" + driver + " - " + ex);
            if (this.eventOut == null || this.eventIn == null || this.queue == null) {
                this.isAlive = false;
            }
        }
    }
    
    /**
     * This constructor and the next two fill in supportThreadPools false, the settings' write
     * handler type and a priority backing store as needed, all ending at the eight-argument form.
     */
    public fConnection(final fDriver myDriver, final fEventOutputStream eventOut, final fEventInputStream eventIn, final fBaseEventFactory factory, final boolean useQueue) {
        this(myDriver, eventOut, eventIn, factory, useQueue, false, fConnectionSettings.sMyWriteHandlerType, true);
    }
    
    public fConnection(final fDriver myDriver, final fEventOutputStream eventOut, final fEventInputStream eventIn, final fBaseEventFactory factory, final boolean useQueue, final boolean supportThreadPools) {
        this(myDriver, eventOut, eventIn, factory, useQueue, supportThreadPools, fConnectionSettings.sMyWriteHandlerType, true);
    }
    
    public fConnection(final fDriver myDriver, final fEventOutputStream eventOut, final fEventInputStream eventIn, final fBaseEventFactory factory, final boolean useQueue, final boolean supportThreadPools, final int myWriteHandlerType) {
        this(myDriver, eventOut, eventIn, factory, useQueue, supportThreadPools, myWriteHandlerType, true);
    }
    
    /**
     * Uses the caller's ready-made streams instead of wrapping the driver's. When
     * supportThreadPools is set, setupQueue is asked for a pooled queue unless the driver is an
     * fSHMDriver, which is passed priorityQueue false. For example, supportThreadPools and
     * useQueue both true on a non-SHM driver without async writing gives fProcessPooledQueue.
     */
    public fConnection(final fDriver myDriver, final fEventOutputStream eventOut, final fEventInputStream eventIn, final fBaseEventFactory factory, final boolean useQueue, final boolean supportThreadPools, final int myWriteHandlerType, final boolean usePriorityQueue) {
        this.id = null;
        this.localId = null;
        this.isAlive = false;
        this.changeToMultiplexing = false;
        this.myRemoteSubject = null;
        this.eventOut = null;
        this.eventIn = null;
        this.queue = null;
        this.disconnectedList = new Vector<fReconnectionHandler>();
        this.myFactory = null;
        this.myEventTxCount = 0L;
        this.myEventRxCount = 0L;
        this.myLastBytesOut = 0L;
        this.myLastBytesIn = 0L;
        this.blockedFor = 0L;
        this.isBlocked = false;
        this.recvHWM = false;
        this.recvLWM = false;
        this.recvAcc = false;
        this.recvPush = false;
        this.recvBlock = false;
        this.supportThreadPools = false;
        this.myCloseListener = null;
        this.myHandler = null;
        this.myWriteHandler = null;
        this.myReadHandler = null;
        this.inWrite = false;
        this.myCompressedBuffersFlag = false;
        this.myWriter = new fBaseEventFactoryWriter();
        this.myCloseException = null;
        this.rxTimeOut = 300000L;
        this.txTimeOut = 300000L;
        this.isAlive = true;
        this.myFactory = factory;
        this.id = myDriver.getId();
        this.localId = myDriver.getLocalId();
        this.myDriver = myDriver;
        this.myLastTxTime = fTimer.getTicks();
        try {
            this.eventOut = eventOut;
            this.eventIn = eventIn;
            this.supportThreadPools = supportThreadPools;
            this.setupQueue(useQueue, supportThreadPools && !(this.myDriver instanceof fSHMDriver), myWriteHandlerType, usePriorityQueue);
            this.setupKeepAlive();
            this.myAccessWaitLimit = fConnectionSettings.getAccessWaitLimit();
            this.myPushWaitLimit = fConnectionSettings.getPushWaitLimit();
            this.myQueueBlockLimit = fConnectionSettings.getBlockLimit();
            this.myQueueBlockWeighting = fConnectionSettings.getBlockWeighting();
            this.registerOOBHandler(fBaseEventFactory.OOB_MULTICAST_REQUEST, fMulticastManager.getInstance());
        }
        catch (Exception ex) {
            fLogger.println(fLogger.sSuccess, "IO Exception on driver=" + myDriver + " - " + ex);
            if (this.eventOut == null || this.eventIn == null || this.queue == null) {
                this.isAlive = false;
            }
        }
    }
    
    public boolean isChangingToMultiplexing() {
        return this.changeToMultiplexing;
    }
    
    public boolean isBufferCompressionEnabled() {
        return this.myCompressedBuffersFlag;
    }
    
    /**
     * Stores the flag even before an output stream exists and pushes it to eventOut when there is
     * one; the stream created by initialiseMultipexedDriver takes its compression from eventIn's
     * setting instead of this flag.
     */
    public void setBufferCompression(final boolean state) {
        this.myCompressedBuffersFlag = state;
        if (this.eventOut != null) {
            this.eventOut.setBufferCompression(this.myCompressedBuffersFlag);
        }
    }
    
    public void setUniqueId(final long id) {
        this.myUniqueId = id;
    }
    
    public long getUniqueId() {
        return this.myUniqueId;
    }
    
    /**
     * Ids 0 to 127 overlap the factory's event ids, so a slot is rejected if it is already taken
     * here or if the factory defines an event with that id; an id therefore serves as an event or
     * as an out-of-band handler, never both.
     */
    public void registerOOBHandler(final int id, final fOutOfBandEventHandler handler) throws IOException {
        if (id >= 128) {
            throw new IOException("OOB Handler id exceeded limit");
        }
        if (this.myOOBHandlers == null) {
            this.myOOBHandlers = new fOutOfBandEventHandler[128];
        }
        if (this.myOOBHandlers[id] != null) {
            throw new IOException("OOB handler already registered for " + id);
        }
        if (this.myFactory.getEvent(id) != null) {
            throw new IOException("OOB ID allocated to event stream and can not be used");
        }
        this.myOOBHandlers[id] = handler;
    }
    
    public fBaseEventFactory getFactory() {
        return this.myFactory;
    }
    
    /**
     * Clears the slot without checking whether a handler was there, so removing an unregistered id
     * does nothing; ids of 128 or more still throw.
     */
    public void removeOOBHandler(final int id) throws IOException {
        if (id >= 128) {
            throw new IOException("OOB Handler id exceeded limit");
        }
        if (this.myOOBHandlers == null) {
            return;
        }
        this.myOOBHandlers[id] = null;
    }
    
    /**
     * Passing serverDriver false makes the call wait on the old output stream, for up to 100000,
     * before switching.
     */
    public void initialiseMultipexedDriver(final fMultiplexManager manager2) throws IOException {
        this.initialiseMultipexedDriver(false, manager2);
    }
    
    /**
     * Fixed order: announce the change on the old stream, optionally wait, build or reuse a
     * manager, let the queue drain, swap driver and both streams, move pending NIO-queue events,
     * start the manager, then notify the old stream. Everything runs holding the old eventOut's
     * monitor while changeToMultiplexing makes actualWrite wait; a driver that is already an
     * fMultiplexDriver returns at once.
     */
    public void initialiseMultipexedDriver(final boolean serverDriver, fMultiplexManager manager2) throws IOException {
        if (this.myDriver instanceof fMultiplexDriver) {
            return;
        }
        try {
            // the original stream is kept as lock and notify target while this.eventOut is replaced below
            final fEventOutputStream writer = this.eventOut;
            synchronized (writer) {
                // Raised before the request is written so queued writes stop at actualWrite
                // instead of interleaving their bytes with the request.
                this.changeToMultiplexing = true;
                // 120 is the out-of-band multiplex request
                writer.writeInt(fBaseEventFactory.OOB_MULTIPLEX_REQUEST);
                writer.flush();
                if (fDriver.sDebug) {
                    fDriver.log("Sent OOB_MULTIPLEX_REQUEST");
                }
                try {
                    if (!serverDriver) {
                        if (fDriver.sDebug) {
                            fDriver.log("Is client so waiting for the server to respond");
                        }
                        // wait releases the monitor on writer; it ends on a notify of writer, such
                        // as the one close sends, or on timeout, and an interruption is swallowed,
                        // so the switch goes ahead in every case.
                        writer.wait(100000L);
                    }
                }
                catch (InterruptedException ex) {}
                // A supplied manager is used as-is; otherwise a driver vended by an fServerDriver
                // gets a manager bound to that server's accept handler, and any other driver gets
                // one with no accept handler.
                if (manager2 == null) {
                    if (fDriver.sDebug) {
                        fDriver.log("Creating multiplex manager");
                    }
                    if (this.myDriver.getVendingDriver() instanceof fServerDriver) {
                        if (fDriver.sDebug) {
                            fDriver.log("Server based multiplex session");
                        }
                        final fServerDriver sd = (fServerDriver)this.myDriver.getVendingDriver();
                        manager2 = new fMultiplexManager(this.myDriver, sd.getAcceptHandler());
                    }
                    else {
                        if (fDriver.sDebug) {
                            fDriver.log("Client based multiplex session");
                        }
                        manager2 = new fMultiplexManager(this.myDriver, null);
                    }
                }
                // Allows up to 10 polls of 10 ms, about 100 ms, for the queue to empty; the swap
                // then proceeds whether or not it has emptied.
                int attempt = 0;
                while (this.queue.size() != 0L && attempt < 10) {
                    ++attempt;
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex2) {}
                }
                if (fDriver.sDebug) {
                    fDriver.log("Converting initial driver to a multiplex driver");
                }
                // Channel 0 of the manager becomes this connection's driver; the maximum buffer
                // size and compression setting are read from the old input stream first and
                // carried over to replacement streams that keep the old factories.
                this.myDriver = manager2.create(0);
                final int max = this.eventIn.myMaxBufferSize;
                final boolean compress = this.eventIn.isCanCompressBinary();
                this.eventOut = new fEventOutputStream(this.myDriver.getOutputStream(), this.eventOut.getFactory(), compress);
                this.eventIn = new fEventInputStream(this.myDriver.getInputStream(), this.eventIn.getFactory(), compress);
                this.eventIn.setMaxBufferSize(max);
                // fProcessNIOQueue was built over the previous driver's output stream, so it is
                // replaced by a pooled queue with the same write handler; if events remain, up to
                // 10 checks 100 ms apart let an in-progress write finish before closeAndCopy moves
                // the rest into the new queue.
                if (this.queue instanceof fProcessNIOQueue) {
                    if (fDriver.sDebug) {
                        fDriver.log("IS NIO so creating new queue and waiting for the NIO queue to complete");
                    }
                    final fProcessNIOQueue qq = (fProcessNIOQueue)this.queue;
                    this.queue = new fProcessPooledQueue(this.myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
                    if (qq.size() != 0L) {
                        int attempt2 = 0;
                        while (qq.isWriting() && attempt2 < 10) {
                            ++attempt2;
                            try {
                                Thread.sleep(100L);
                            }
                            catch (InterruptedException ex3) {}
                        }
                        qq.closeAndCopy(this.queue);
                    }
                }
                if (fDriver.sDebug) {
                    fDriver.log("Notifying the orginal output stream");
                }
                // The manager starts before the notify, so a thread woken on the old stream finds
                // the new driver already running.
                manager2.start();
                writer.notify();
                if (fDriver.sDebug) {
                    fDriver.log("Started manager");
                }
            }
        }
        finally {
            // Cleared even when the switch throws, so a failed switch does not leave actualWrite
            // looping on the flag.
            this.changeToMultiplexing = false;
        }
    }
    
    /**
     * A shared-memory driver always gets the direct handler, and a driver without async writing
     * gets the queued handler unless sAllowWriteHandlerOverride is set; otherwise the requested
     * type decides, with buffered and queued both giving the queued handler and unknown types
     * falling back to peak. For example, a non-async driver with the override off asking for
     * sDirectWriteHandler still gets fConnectionQueuedWriteHandler.
     */
    private fConnectionWriteHandler createWriteHandler(final int myWriteHandlerType) {
        if (this.myDriver instanceof fSHMDriver) {
            return new fConnectionDirectWriteHandler(this);
        }
        if (!this.myDriver.supportAsyncWriting() && !fConnectionSettings.sAllowWriteHandlerOverride) {
            return new fConnectionQueuedWriteHandler(this);
        }
        switch (myWriteHandlerType) {
            case fConnectionSettings.sBufferedWriteHandler: {
                return new fConnectionQueuedWriteHandler(this);
            }
            case fConnectionSettings.sDirectWriteHandler: {
                return new fConnectionDirectWriteHandler(this);
            }
            case fConnectionSettings.sPeakWriteHandler: {
                return new fConnectionPeakWriteHandler(this);
            }
            case fConnectionSettings.sFlushWriteHandler: {
                return new fConnectionFlushWriteHandler(this);
            }
            case fConnectionSettings.sQueuedWriteHandler: {
                return new fConnectionQueuedWriteHandler(this);
            }
            default: {
                return new fConnectionPeakWriteHandler(this);
            }
        }
    }
    
    /**
     * The write handler is built first because every queue variant wraps it. Q is a priority queue
     * or a circular buffer sized to the high-water mark, but only the NIO and threaded queues take
     * it. Async-writing drivers always get fProcessNIOQueue over the driver's output stream
     * whatever useQueue says; otherwise useQueue with priorityQueue gives fProcessPooledQueue,
     * useQueue alone gives fProcessThreadedQueue, and neither gives fProcessQueue.
     */
    private void setupQueue(final boolean useQueue, final boolean priorityQueue, final int myWriteHandlerType, final boolean usePriorityQueue) throws IOException {
        this.myWriteHandler = this.createWriteHandler(myWriteHandlerType);
        fQueue Q;
        if (usePriorityQueue) {
            Q = fPriorityQueueFactory.createPriorityQueue();
        }
        else {
            Q = new fCircularBuffer<Object>(fConnectionSettings.getHWMark(), false, true);
        }
        if (this.myDriver.supportAsyncWriting()) {
            this.queue = new fProcessNIOQueue(this.myWriteHandler, Q, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark(), this.myDriver.getOutputStream());
        }
        else if (useQueue) {
            if (priorityQueue) {
                this.queue = new fProcessPooledQueue(this.myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
            }
            else {
                this.queue = new fProcessThreadedQueue(this.myWriteHandler, Q, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark(), 5, "fProcessThreadedQueue");
            }
        }
        else {
            this.queue = new fProcessQueue(this.myWriteHandler, fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
        }
    }
    
    /**
     * Called by the constructors after the queue exists; the keep-alive is given this connection
     * and is closed again by close.
     */
    private void setupKeepAlive() {
        this.myKeepAlive = new fConnectionKeepAlive(this);
    }
    
    public void setCurrentKeepAliveTime(final long keepAliveTime) {
        if (this.myKeepAlive != null) {
            this.myKeepAlive.setKeepAliveTime(keepAliveTime);
        }
    }
    
    public long getcurrentKeepAlive() {
        return this.myKeepAlive.getKeepAliveTime();
    }
    
    public void registerHandler(final fConnectionHandler handler) throws Exception {
        this.registerHandler(handler, false);
    }
    
    /**
     * Only valid after registerHandler; it swaps in an async spin-lock or select-based read
     * handler, and does nothing when the driver cannot read asynchronously or thread pools were
     * not requested, the same conditions under which registerHandler chose the synchronous
     * handler.
     */
    public void requestPriorityReadThread(final boolean spin) throws IOException {
        if (this.myHandler == null) {
            throw new IOException(" No handler yet registered");
        }
        if (!this.myDriver.supportAsyncReading() || !this.supportThreadPools) {
            return;
        }
        if (spin) {
            this.myReadHandler = new fConnectionAsyncSpinLockReadHandler(this);
        }
        else {
            this.myReadHandler = new fConnectionAsyncSelectReadHandler(this);
        }
    }
    
    /**
     * One handler per connection; a second registration throws before anything changes. Read
     * handler order: synchronous if the driver lacks async reading or thread pools are off, then
     * queued async if useQueue, then spin-lock async if the handler asks for priority reads,
     * otherwise plain async. For example, an async-capable driver with thread pools, useQueue
     * false and requestPriorityRead true gets fConnectionAsyncSpinLockReadHandler.
     */
    public void registerHandler(final fConnectionHandler handler, final boolean useQueue) throws Exception {
        if (this.myHandler != null) {
            throw new Exception("Handler has already been registered for this connection");
        }
        this.myHandler = handler;
        if (!this.myDriver.supportAsyncReading() || !this.supportThreadPools) {
            this.myReadHandler = new fConnectionSyncReadHandler(this);
        }
        else if (useQueue) {
            this.myReadHandler = new fConnectionAsyncQueuedReadHandler(this);
        }
        else if (handler.requestPriorityRead()) {
            this.myReadHandler = new fConnectionAsyncSpinLockReadHandler(this);
        }
        else {
            this.myReadHandler = new fConnectionAsyncReadHandler(this);
        }
    }
    
    /**
     * Holds a single listener; a later call replaces the earlier one rather than adding to it.
     */
    public void addCloseListener(final fCloseListener listener) {
        this.myCloseListener = listener;
    }
    
    public int getMaxResponseTime() {
        return this.myMaxResponseTime;
    }
    
    public int getMinResponseTime() {
        return this.myMinResponseTime;
    }
    
    public int getCurrentResponseTime() {
        return this.myCurrentResponseTime;
    }
    
    /**
     * Example: values 40, 25 then 60 leave current 60, minimum 25 and maximum 60. A value of 0 is
     * stored as current and as minimum, so the next value, whatever it is, replaces the minimum.
     */
    public void setCurrentResponseTime(final int currentTime) {
        this.myCurrentResponseTime = currentTime;
        // a minimum of 0 means none has been recorded yet
        if (this.myMinResponseTime == 0 || this.myCurrentResponseTime < this.myMinResponseTime) {
            this.myMinResponseTime = this.myCurrentResponseTime;
        }
        if (this.myCurrentResponseTime > this.myMaxResponseTime) {
            this.myMaxResponseTime = this.myCurrentResponseTime;
        }
    }
    
    /**
     * Integer division of eventOut's byte total by events sent, truncated; returning 0 before any
     * event is sent avoids dividing by zero. For example, 1050 bytes over 4 events gives 262.
     */
    public long getOutputAverageEventSize() {
        if (this.myEventTxCount == 0L) {
            return 0L;
        }
        return this.eventOut.getByteCount() / this.myEventTxCount;
    }
    
    public long getInputAverageEventSize() {
        if (this.myEventRxCount == 0L) {
            return 0L;
        }
        return this.eventIn.getByteCount() / this.myEventRxCount;
    }
    
    public long getOutputByteCount() {
        return this.eventOut.getByteCount();
    }
    
    public long getInputByteCount() {
        return this.eventIn.getByteCount();
    }
    
    /**
     * Returns the snapshot taken by the previous call and stores the current total for the next,
     * so the first call returns 0. With totals 200 then 500 at two successive calls, the second
     * returns 200; getOutputByteCount minus the returned value then gives the bytes written since
     * the previous call.
     */
    public long getLastOutputByteCount() {
        final long last = this.myLastBytesOut;
        this.myLastBytesOut = this.eventOut.getByteCount();
        return last;
    }
    
    /**
     * Same snapshot-and-return scheme as getLastOutputByteCount, applied to eventIn.
     */
    public long getLastInputByteCount() {
        final long last = this.myLastBytesIn;
        this.myLastBytesIn = this.eventIn.getByteCount();
        return last;
    }
    
    public long getEventTxCount() {
        return this.myEventTxCount;
    }
    
    public long getEventRxCount() {
        return this.myEventRxCount;
    }
    
    /**
     * Ticks since the last written event, or since construction, which seeds the time;
     * getLastRxTime returns 0 until the first read because nothing seeds the receive time.
     */
    public long getLastTxTime() {
        if (this.myLastTxTime != 0L) {
            return fTimer.getTicks() - this.myLastTxTime;
        }
        return 0L;
    }
    
    public long getLastRxTime() {
        if (this.myLastRxTime != 0L) {
            return fTimer.getTicks() - this.myLastRxTime;
        }
        return 0L;
    }
    
    public long getTxTimeOut() {
        return this.txTimeOut;
    }
    
    public long getRxTimeOut() {
        return this.rxTimeOut;
    }
    
    public void setTxTimeOut(final long timeout) {
        this.txTimeOut = timeout;
    }
    
    public void setRxTimeOut(final long timeout) {
        this.rxTimeOut = timeout;
    }
    
    public int getLastTxEventId() {
        return this.myLastTxEventId;
    }
    
    public int getLastRxEventId() {
        return this.myLastRxEventId;
    }
    
    /**
     * Affects only the current eventIn; initialiseMultipexedDriver copies the value onto its
     * replacement input stream.
     */
    public void setBufferSize(final int maxBufferSize) {
        this.eventIn.setMaxBufferSize(maxBufferSize);
    }
    
    public long getQueueSize() {
        return this.queue.size();
    }
    
    public fConnectionDetails getConnectionDetails() {
        return this.myDriver.getConnectionDetails();
    }
    
    public fEventInputStream getInputStream() {
        return this.eventIn;
    }
    
    public fEventOutputStream getOutputStream() {
        return this.eventOut;
    }
    
    /**
     * Returns the driver's raw stream beneath the event streams, wrapping any driver failure in
     * fException; bytes written here bypass the queue and the event counters.
     */
    public InputStream getSockInputStream() throws fException {
        try {
            return this.myDriver.getInputStream();
        }
        catch (Exception ie) {
            throw new fException(ie);
        }
    }
    
    public OutputStream getSockOutputStream() throws fException {
        try {
            return this.myDriver.getOutputStream();
        }
        catch (Exception ie) {
            throw new fException(ie);
        }
    }
    
    /**
     * Asks the driver once and caches the answer; a null answer is not cached, so the driver is
     * asked again next time, and readExternal can fill the field so the driver is never consulted.
     */
    public fSubject getSubject() {
        if (this.myRemoteSubject == null) {
            this.myRemoteSubject = this.myDriver.getSubject();
        }
        return this.myRemoteSubject;
    }
    
    public String getID() {
        return this.id;
    }
    
    public String getLocalID() {
        return this.localId;
    }
    
    public void close() {
        this.close(true);
    }
    
    /**
     * isAlive is cleared first so repeat calls and new writes stop at once. The notify on eventOut
     * wakes a thread waiting on that stream's monitor, such as a client in
     * initialiseMultipexedDriver. With waitForWriteToFinish it polls up to 200 times at 10 ms,
     * about 2 seconds, while more than one event is queued and the driver is still open.
     */
    public void close(final boolean waitForWriteToFinish) {
        if (!this.isAlive) {
            return;
        }
        this.isAlive = false;
        try {
            synchronized (this.eventOut) {
                this.eventOut.notify();
            }
            int c = 0;
            if (fLogger.canLog(fLogger.sSuccess)) {
                fLogger.log.report(fLogger.sSuccess, "IO : [" + this.id + "] Closing connection with queue size = " + this.queue.size());
            }
            if (waitForWriteToFinish) {
                while (this.queue.size() > 1L && c < 200 && !this.myDriver.isClosed()) {
                    Thread.sleep(10L);
                    ++c;
                }
            }
            try {
                // SSL socket drivers are closed holding eventOut's monitor, so the close cannot
                // overlap a section holding that monitor, such as the multiplex switch.
                if (this.myDriver instanceof fSSLSocketDriver) {
                    synchronized (this.eventOut) {
                        this.myDriver.close();
                    }
                }
                else {
                    this.myDriver.close();
                }
            }
            catch (Exception ex2) {
                fLogger.println("fConnection close failed on driver=" + this.myDriver + " - " + ex2);
            }
            try {
                this.myKeepAlive.close();
            }
            catch (Exception ex3) {
                fLogger.println("fConnection close failed on KeepAlive=" + this.myKeepAlive + " - " + ex3);
            }
        }
        catch (Exception ex) {
            fLogger.println(fLogger.sSuccess, "fConnection close failed - " + ex);
        }
        // These steps run even when the code above failed: stop the queue, tell the close
        // listener, close the connection handler, close the write handler and finally the event
        // factory.
        this.queue.close();
        if (this.myCloseListener != null) {
            this.myCloseListener.closed();
        }
        if (this.myHandler != null) {
            this.myHandler.closeHandler();
        }
        if (this.myWriteHandler != null && this.myWriteHandler instanceof fConnectionWriteHandler) {
            ((fConnectionWriteHandler)this.myWriteHandler).close();
        }
        this.myFactory.close();
    }
    
    /**
     * Stops events being read from this connection (flow control) until unPauseStream. Bytes keep
     * arriving and are read once the stream is resumed.
     */
    public void pauseStream() {
        synchronized (this.myPauseLock) {
            this.isStreamPaused = true;
        }
    }

    /**
     * Resumes reading after pauseStream and wakes the read handler.
     */
    public void unPauseStream() {
        synchronized (this.myPauseLock) {
            this.isStreamPaused = false;
            this.myPauseLock.notifyAll();
        }
        // An async read handler stops asking the driver for data while paused, so it is woken here
        if (this.myReadHandler instanceof com.zalvavio.foundation.drivers.fAsyncReadListener) {
            try {
                ((com.zalvavio.foundation.drivers.fAsyncReadListener) this.myReadHandler).dataReady();
            }
            catch (IOException e) {
                fLogger.println(fLogger.sSuccess, e);
            }
        }
    }

    public boolean isStreamPaused() {
        return this.isStreamPaused;
    }

    /**
     * Blocks while the stream is paused, for threads that read the connection themselves.
     * @throws InterruptedException if interrupted while waiting
     */
    public void waitWhilePaused() throws InterruptedException {
        synchronized (this.myPauseLock) {
            while (this.isStreamPaused) {
                this.myPauseLock.wait();
            }
        }
    }

    public boolean isAlive() {
        return this.isAlive;
    }
    
    /**
     * Pushes with priority false and never waits or checks for suspension, unlike write(event,
     * wait).
     */
    public boolean writeDelay(final fBaseEvent event) throws IOException {
        if (this.isAlive) {
            this.queue.push(event, false);
            return true;
        }
        throw new IOException("Connection closed");
    }
    
    /**
     * Uses the queue's one-argument push and, like writeDelay, pays no attention to whether the
     * queue becomes suspended.
     */
    public boolean write(final fBaseEvent event) throws Exception {
        if (this.isAlive) {
            this.queue.push(event);
            return true;
        }
        throw new IOException("Connection closed");
    }
    
    /**
     * True while the queue is suspended, the state that makes write(event, false, …) throw
     * fQueueFullException and write(event, true, …) wait.
     */
    public boolean wouldBlock() {
        return this.queue.isSuspended();
    }
    
    public String getSelector() {
        return null;
    }
    
    public boolean write(final fBaseEvent event, final boolean wait) throws Exception {
        return this.write(event, wait, true);
    }
    
    /**
     * The event is pushed before the suspension check, so with wait false fQueueFullException is
     * thrown with the event already queued. With wait true the caller waits 5 ms at a time on the
     * queue monitor, releasing it meanwhile, until the queue resumes or the connection closes;
     * interruptions are swallowed. A registered listener diverts the whole call to
     * writeWithListener.
     */
    public boolean write(final fBaseEvent event, final boolean wait, final boolean priority) throws Exception {
        if (this.listener != null) {
            return this.writeWithListener(event, wait, priority);
        }
        if (!this.isAlive) {
            throw new Exception("Connection closed");
        }
        synchronized (this.queue) {
            this.queue.push(event, priority);
            if (this.queue.isSuspended()) {
                if (!wait) {
                    throw new fQueueFullException("Full Queue");
                }
                while (this.queue.isSuspended() && this.isAlive) {
                    try {
                        this.queue.wait(5L);
                    }
                    catch (Exception ex) {}
                }
            }
        }
        return true;
    }
    
    /**
     * Same push-then-check flow as write, timed in fTimer milliseconds: pushTime covers
     * queue.push, tm the whole call, blockedFor the time spent suspended. While waiting, the
     * high-water mark is reported once if recvHWM is set; once blockedFor passes myQueueBlockLimit
     * the block is reported once, only if no event was sent since the wait began, and later checks
     * may throw fConnectionQueueException.
     */
    public boolean writeWithListener(final fBaseEvent event, final boolean wait, final boolean priority) throws Exception {
        final long start = fTimer.currentTimeMillis();
        long blockTime = 0L;
        long pushTime;
        if (!this.isAlive) {
            throw new Exception("Connection closed");
        }
        synchronized (this.queue) {
            final long pt = fTimer.currentTimeMillis();
            this.queue.push(event, priority);
            pushTime = fTimer.currentTimeMillis() - pt;
            if (this.queue.isSuspended()) {
                if (!wait) {
                    throw new fQueueFullException("Full Queue");
                }
                final long bt = fTimer.currentTimeMillis();
                boolean sentHwm = false;
                boolean sentBlock = false;
                this.blockedFor = 0L;
                // waited grows by 10 per loop however long each wait really took, so the weighted
                // threshold below counts loop iterations rather than elapsed time.
                long loopWait = 10L;
                long waited = 0L;
                long eventCount = this.myEventTxCount;
                while (this.queue.isSuspended() && this.isAlive) {
                    this.queue.wait(loopWait);
                    waited += loopWait;
                    if (!sentHwm && this.recvHWM) {
                        try {
                            this.listener.reachedHWM(this.queue.getHighWaterMark(), this.queue.length());
                        }
                        catch (Exception e) {
                            fLogger.println(fLogger.sSuccess, "Failed to indicate hi-water mark on listener=" + this.listener + " - " + e);
                        }
                        sentHwm = true;
                    }
                    this.blockedFor = fTimer.currentTimeMillis() - bt;
                    if (this.blockedFor > this.myQueueBlockLimit) {
                        if (!sentBlock && this.recvBlock) {
                            if (eventCount == this.myEventTxCount) {
                                try {
                                    this.listener.reachedQueueBlockLimit(this.blockedFor, this.queue.length(), this.myEventTxCount, this.myEventRxCount);
                                    this.isBlocked = true;
                                }
                                catch (Exception ex2) {}
                            }
                            sentBlock = true;
                        }
                        else if (this.queue.isSuspended() && this.blockedFor > this.myQueueBlockLimit && this.recvBlock && waited >= this.myQueueBlockWeighting * this.myQueueBlockLimit && this.recvBlock && eventCount == this.myEventTxCount) {
                            this.isBlocked = true;
                            throw new fConnectionQueueException("Queue blocked and not sending events");
                        }
                    }
                }
            }
        }
        // Limit reports happen after the queue monitor is released, and a listener failure here is
        // swallowed so the write still returns true; a negative elapsed time is reported through
        // reachedPushWaitLimit even when recvPush is off.
        try {
            final long tm = fTimer.currentTimeMillis() - start;
            if (pushTime > this.myAccessWaitLimit && this.recvAcc) {
                this.listener.reachedAccessWaitLimit(pushTime, this.queue.length(), this.myEventTxCount, this.myEventRxCount);
            }
            if (tm > this.myPushWaitLimit && this.recvPush) {
                this.listener.reachedPushWaitLimit(tm, this.queue.length(), this.myEventTxCount, this.myEventRxCount);
            }
            else if (tm < 0L) {
                this.listener.reachedPushWaitLimit(tm, this.queue.length(), this.myEventTxCount, this.myEventRxCount);
            }
        }
        catch (Exception ex3) {}
        return true;
    }
    
    /**
     * Decoding is delegated to the factory, which is handed this connection and the out-of-band
     * handler array. The receive counter and time are updated on every return, even for a null
     * event, while the last received id changes only for non-null events.
     */
    public fBaseEvent read() throws Exception {
        final fBaseEvent event = this.myFactory.read(this, this.myOOBHandlers);
        if (fDriver.sDebug && event != null) {
            fDriver.log("Read event : " + event.getClass().toString() + " " + this.getID());
        }
        else if (event == null && fDriver.sDebug) {
            fDriver.log("Read event : null event read");
        }
        if (event != null) {
            this.myLastRxEventId = event.getId();
        }
        ++this.myEventRxCount;
        this.myLastRxTime = fTimer.getTicks();
        return event;
    }
    
    /**
     * Holding the queue monitor, which write(event, wait, priority) and writeWithListener also
     * hold, the suspension check and the choice happen together: while suspended the handler is
     * parked at the end of disconnectedList, replacing an entry equal to it; otherwise reconnect
     * is called at once on the caller's thread.
     */
    public void addReconnectionHandler(final fReconnectionHandler handler) {
        synchronized (this.queue) {
            if (this.queue.isSuspended()) {
                synchronized (this.disconnectedList) {
                    for (int x = 0; x < this.disconnectedList.size(); ++x) {
                        if (this.disconnectedList.elementAt(x).equals(handler)) {
                            this.disconnectedList.remove(x);
                            break;
                        }
                    }
                    this.disconnectedList.add(handler);
                }
            }
            else {
                handler.reconnect(this);
            }
        }
    }
    
    /**
     * Matches by identity, unlike addReconnectionHandler and getDisconnectedList(Object), which
     * use equals; only the first match is removed.
     */
    public void removeReconnectionHandler(final fReconnectionHandler handler) {
        synchronized (this.disconnectedList) {
            for (int x = 0; x < this.disconnectedList.size(); ++x) {
                if (this.disconnectedList.elementAt(x) == handler) {
                    this.disconnectedList.removeElementAt(x);
                    return;
                }
            }
        }
    }
    
    /**
     * Calls each stored handler's equals with the given key, so which keys match depends on that
     * equals; returns null when nothing matches.
     */
    public Object getDisconnectedList(final Object id) {
        synchronized (this.disconnectedList) {
            for (int x = 0; x < this.disconnectedList.size(); ++x) {
                if (this.disconnectedList.elementAt(x).equals(id)) {
                    return this.disconnectedList.elementAt(x);
                }
            }
        }
        return null;
    }
    
    public Vector<fReconnectionHandler> getDisconnectedList() {
        return this.disconnectedList;
    }
    
    /**
     * Calls getSubject, so printing a connection may query the driver the first time.
     */
    @Override
    public String toString() {
        return this.getSubject() + ", " + this.getID();
    }
    
    /**
     * Reads fields in the order writeExternal writes them: id, alive flag, then the subject; the
     * driver, streams and queue are not part of this form.
     */
    public void readExternal(final fEventInputStream ds) throws IOException, ClassNotFoundException {
        this.id = ds.readString();
        this.isAlive = ds.readBoolean();
        (this.myRemoteSubject = new fSubject()).readExternal(ds);
    }
    
    /**
     * Goes through getSubject, so the subject is fetched from the driver if it has not been cached
     * yet.
     */
    public void writeExternal(final fEventOutputStream ds) throws IOException {
        ds.writeString(this.id);
        ds.writeBoolean(this.isAlive);
        this.getSubject().writeExternal(ds);
    }
    
    /**
     * Arithmetic on the id length only: for id "abc" it returns 4 + 3 + 1 = 8, and a null id
     * throws NullPointerException.
     */
    public int getSize() {
        return 4 + this.id.length() + 1;
    }
    
    /**
     * Waits in 100 ms steps on the current eventOut while a multiplex switch runs, then reads
     * eventOut afresh, so after a switch the new stream is used. The counters, time and last id
     * are updated before serialising, so they include an event whose write then throws.
     */
    final void actualWrite(final fBaseEvent event) throws Exception {
        while (this.changeToMultiplexing) {
            synchronized (this.eventOut) {
                this.eventOut.wait(100L);
            }
        }
        ++this.myEventTxCount;
        this.myLastTxTime = fTimer.getTicks();
        this.myLastTxEventId = event.getId();
        this.myWriter.write(this.myFactory, event, this.eventOut);
    }
    
    public void removeConnectionQueueListener() {
        this.listener = null;
    }
    
    /**
     * Enables every notification; the six-argument form sets each flag itself. Either form
     * replaces any earlier listener.
     */
    public void addConnectionQueueListener(final fConnectionQueueListener listener) {
        this.listener = listener;
        this.recvLWM = (this.recvHWM = (this.recvAcc = (this.recvPush = (this.recvBlock = true))));
    }
    
    public void addConnectionQueueListener(final fConnectionQueueListener listener, final boolean hwm, final boolean lwm, final boolean acc, final boolean push, final boolean block) {
        this.listener = listener;
        this.recvHWM = hwm;
        this.recvLWM = lwm;
        this.recvAcc = acc;
        this.recvPush = push;
        this.recvBlock = block;
    }
    
    /**
     * Water marks live in the queue itself, so these accessors act on whichever queue is current;
     * a mark set before initialiseMultipexedDriver replaces an NIO queue is not carried over,
     * since the pooled queue starts from fConnectionSettings.
     */
    public void setHWM(final int hwm) {
        this.queue.setHighWaterMark(hwm);
    }
    
    public void setLWM(final int lwm) {
        this.queue.setLowWaterMark(lwm);
    }
    
    public int getHWM() {
        return this.queue.getHighWaterMark();
    }
    
    public int getLWM() {
        return this.queue.getLowWaterMark();
    }
    
    public void setBlockLimit(final int limit) {
        this.myQueueBlockLimit = limit;
    }
    
    public void setAccessWaitLimit(final int limit) {
        this.myAccessWaitLimit = limit;
    }
    
    public void setPushWaitLimit(final int limit) {
        this.myPushWaitLimit = limit;
    }
    
    public int getPushWaitLimit() {
        return this.myPushWaitLimit;
    }
    
    public int getAccessWaitLimit() {
        return this.myAccessWaitLimit;
    }
    
    public int getBlockLimit() {
        return this.myQueueBlockLimit;
    }
    
    public fDriver getDriver() {
        return this.myDriver;
    }
    
    /**
     * Forwarded to the keep-alive when one exists; on a connection built without one, nothing
     * happens.
     */
    public void setIsFlex(final boolean isFlex) {
        if (this.myKeepAlive != null) {
            this.myKeepAlive.setIsFlex(isFlex);
        }
    }
    
    static {
        // Runs when the class loads, so createConnection has a factory without any setup call.
        fConnection.myConnectionFactory = new fDefaultConnectionFactory();
    }
}
