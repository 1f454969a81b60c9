package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping.EventIDMapping;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping.NamedObjectMapping;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping.PausedMapping;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping.SenderMapping;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aTransformation;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.engine.Transport;

/**
 * The realm side of one AMQP connection driven by a proton-j Transport. Realm events produced by
 * the Proton handlers are queued inbound and handed to the connection's request handler on the
 * AMQP engine thread pool; realm events for the client may be queued outbound and are written to
 * the Proton senders on the same pool. The subclass owns the Proton objects and the driver.
 */
public abstract class ProtonEngine extends ProtocolEventFactory
{
    private static final AtomicLong sTransactionIds = new AtomicLong(System.currentTimeMillis());

    private final UMEventRead myInBound = new UMEventRead(this);
    private final UMEventWrite myOutBound = new UMEventWrite(this);
    private final SenderMapping mySenderMapping = new SenderMapping();
    private final EventIDMapping myEidMapping = new EventIDMapping();
    private final PausedMapping myPausedMapping = new PausedMapping();
    private final NamedObjectMapping myNamedObjectMapping = new NamedObjectMapping();
    private ProtonEngineExecutor myExecutor;
    private volatile long mySessionID = -1;
    private volatile boolean isEngineClosed = false;

    public abstract Transport getTransport();

    public abstract aTransformation getTransformation();

    public abstract fDriver getDriver();

    public abstract fSubject getSubject();

    public abstract ReceiverSettleMode getReceiverSettlementMode();

    /**
     * Asks for the transport's pending output to be written to the client.
     */
    public abstract void scheduleWrite();

    public abstract void close();

    /**
     * The connection's request manager, which holds the handler that processes realm events.
     */
    public cUserRequestManager getManager()
    {
        return getUserManager();
    }

    public long getSessionID()
    {
        return mySessionID;
    }

    public void setSessionID(long aSessionID)
    {
        mySessionID = aSessionID;
    }

    public String getSessionIDHex()
    {
        return Long.toHexString(getSessionID());
    }

    /**
     * A new id for a transaction; ids are unique within this server run.
     */
    public long generateTransactionID()
    {
        return sTransactionIds.incrementAndGet();
    }

    public SenderMapping getSenderMapping()
    {
        return mySenderMapping;
    }

    public EventIDMapping getEidMapping()
    {
        return myEidMapping;
    }

    public PausedMapping getPausedMapping()
    {
        return myPausedMapping;
    }

    public NamedObjectMapping getNamedObjectMapping()
    {
        return myNamedObjectMapping;
    }

    /**
     * Queues a realm event made from client input and makes sure the engine runs.
     */
    public boolean enqueueInBoundEvent(nEvent anEvent)
    {
        boolean ret = myInBound.enqueue(anEvent);
        if (ret)
        {
            getExecutor().queueTask();
        }
        return ret;
    }

    /**
     * Queues a realm event for the client and makes sure the engine runs.
     */
    public boolean enqueueOutBoundEvent(nEvent anEvent)
    {
        boolean ret = myOutBound.enqueue(anEvent);
        if (ret)
        {
            getExecutor().queueTask();
        }
        return ret;
    }

    /**
     * One pass over both queues, one event from each. Returns true when an event was processed.
     * Output the pass produced is scheduled for writing.
     */
    public boolean execute()
    {
        if (isEngineClosed)
        {
            return false;
        }
        boolean worked = false;
        if (myInBound.hasData())
        {
            worked = myInBound.processEventQueue();
        }
        if (myOutBound.hasData())
        {
            synchronized (getLock())
            {
                worked = myOutBound.processEventQueue() || worked;
            }
            scheduleWrite();
        }
        return worked;
    }

    /**
     * True while there is still work, so that the executor stays on the pool.
     */
    public boolean queueTask()
    {
        return !isEngineClosed && (myInBound.hasData() || myOutBound.hasData());
    }

    /**
     * The object guarding the Proton engine; the subclass may use its own.
     */
    protected Object getLock()
    {
        return this;
    }

    /**
     * Drops queued events; the engine does no more work afterwards.
     */
    protected void closeEngine()
    {
        isEngineClosed = true;
        myInBound.close();
        myOutBound.close();
    }

    private synchronized ProtonEngineExecutor getExecutor()
    {
        if (myExecutor == null)
        {
            myExecutor = new ProtonEngineExecutor(this);
        }
        return myExecutor;
    }
}
