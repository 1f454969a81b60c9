/*
 * Bridges an AMQP 1.0 connection, run through the Proton engine, to the server's own event model.
 * Inbound bytes go into the transport in read(), and Proton turns them into collector events.
 * processEvents() dispatches those events to a handler that fills incomingEvents. read() returns
 * the first of these events and pushes the rest to the listener queue. Outbound, write() turns
 * server events into Proton deliveries or completes pending requests, then the WriteThread copies
 * the transport's output to the socket. All engine state, including the transport, collector,
 * senders and paused channels, is accessed under the collector's monitor, and the socket reads and
 * writes run outside it.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionAsyncQueuedReadHandler;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nHeartBeat;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.aFlowControllerHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.aHandshakerHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.aMessageHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.aProtonEventHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.aRouterHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aAbstractCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers.callbacks.aUserPubCallback;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl.aSASLHandler;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aTransformation;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.ProtocolTracer;
import org.apache.qpid.proton.engine.impl.TransportImpl;
import org.apache.qpid.proton.framing.TransportFrame;

public class AMQPEventFactory extends ProtonEngine
{
    /**
     * Server events built by the Proton event handler, which gets this list in the constructor,
     * and drained by read(); the synthetic handshake is inserted at index 0 so it is returned
     * before anything else.
     */
    private final ArrayList<nEvent> incomingEvents;
    /**
     * Proton sender per channel attributes id; doWritenPublished looks up the outgoing link here,
     * and add/remove lock the map itself.
     */
    private final LinkedHashMap<Long, Sender> senderHash;
    /**
     * Last event id written per channel attributes id, updated after every successful send;
     * getLastEventSent reports -1 for a channel with no entry.
     */
    private final LinkedHashMap<Long, Long> EIDHash;
    /**
     * Channels whose sender had at most one credit left when an event was written; isPaused() is
     * true while any entry exists, and resume() empties it.
     */
    private final Long2ObjectOpenAddressingHashMap<cChannelList> pausedTargets;

    private final Transport transport;
    private final Collector collector;
    private final Connection connection;
    private final ProtocolDriver pDriver;
    private final aTransformation transformation;
    private aSASLHandler saslHandler;
    private final aFlowControllerHandler myFlowControlHandler;
    private final aHandshakerHandler myHandshakeHandler;
    private final aRouterHandler myRouteHandler;
    private final aMessageHandler myMessageHandler;
    private final aProtonEventHandler myProtonEventHandler;
    /**
     * Connections with a pending recovery reconnect, keyed by unique id; register/unregister keep
     * at most one entry per id.
     */
    private final Long2ObjectOpenAddressingHashMap<fBaseConnection> myScheduledTasks = new Long2ObjectOpenAddressingHashMap<fBaseConnection>();
    private ReceiverSettleMode myReceiverSettleMode;
    private SenderSettleMode mySenderSettleMode;
    private WriteThread writeThread;
    private KeepAliveTask keepAliveTask;
    /**
     * Set once the synthetic server handshake has been queued, so read() queues it only once.
     */
    private boolean hasSentHandshake;
    /**
     * Becomes true once the peer's subject is known: at once on the anonymous path in the
     * constructor, or after SASL passes in read().
     */
    private boolean canSendHandshake;
    private Sasl sasl = null;
    /**
     * Staging array for socket reads, sized from config and shrunk in read() to the transport tail
     * capacity so a full read always fits in the tail.
     */
    private byte workingBuf[];

    /**
     * Maps object names to ids; getNamedObjectChannelID returns -1 for an unknown name.
     */
    private HashMap<String, Long> myNamedObjectMap = new HashMap<String, Long>();
    /**
     * Stays -1 until write() receives an nServerHandshake; used as the prefix of every debug log
     * line.
     */
    private long mySessionID=-1;
    private final ArrayList myLinks = new ArrayList(1);


    /**
     * Builds the Proton connection, transport and collector, then picks the authentication path
     * from the driver version. When AMQP is disabled, the driver is closed and the engine fields
     * stay null. Later aborts close the driver through abortConnection, but the engine objects are
     * created first.
     */
    public AMQPEventFactory(ProtocolDriver creator)
    {
        hasSentHandshake = false;
        canSendHandshake = false;

        saslHandler     = new aSASLHandler(this);

        pDriver = creator;
        incomingEvents  = new ArrayList<nEvent>();
        senderHash      = new LinkedHashMap<Long, Sender>();
        EIDHash         = new LinkedHashMap<Long, Long>();

        // The transformation is chosen by indexing the configured transform number into the
        // constant factory table.
        transformation = aConstants.sTransformation[AMQPConfig.getInstance().getSelectedTransform()].create();

        workingBuf = new byte[AMQPConfig.getInstance().getBufferSize()];
        pausedTargets = new Long2ObjectOpenAddressingHashMap<cChannelList>();
        myHandshakeHandler = new aHandshakerHandler(this);

        myFlowControlHandler = new aFlowControllerHandler(AMQPConfig.getInstance().getSubscriberCredit(), this);
        
        myRouteHandler = new aRouterHandler();
        myMessageHandler = new aMessageHandler(this);
        myProtonEventHandler = new aProtonEventHandler(incomingEvents, this);
        
        if(AMQPConfig.getInstance().isEnabled() == false)
        {
            fLogger.println(fLogger.sFailure,
                            "AMQP connection detected but AMQP is disabled");

            try
            {
                pDriver.close();
            }
            catch(Exception e)
            {
                fLogger.println(e);
            }

            // The final engine fields must be assigned before the early return; with collector
            // null, getLock falls back to the factory itself.
            transport = null;
            collector = null;
            connection = null;
            return;
        }


        // The transport is bound to the connection and the collector registered on it, so protocol
        // activity on either becomes events that processEvents pulls from the collector.
        connection = Connection.Factory.create();
        transport = Transport.Factory.create();

        if (aConstants.sDebug) {
            ((TransportImpl) transport).setProtocolTracer(new ProtocolTracer() {
                public void receivedFrame(TransportFrame frame) {
                    aConstants.log("[" + mySessionID + "] RECV: {" + frame.getBody()
                                    + "}");
                }

                public void sentFrame(TransportFrame frame) {
                    aConstants.log("[" + mySessionID + "] SENT: {" + frame.getBody()
                                    + "}");
                }
            });
        }
        // Storing the factory as the transport context lets code that only holds the transport get
        // back to this factory.
        transport.setContext(this);

        transport.bind(connection);
        collector = Collector.Factory.create();
        connection.collect(collector);


        if(pDriver instanceof AMQPDriver == false)
        {
            try
            {
                fLogger.println(fLogger.sFailure,
                                "Received a AMQP factory construct but with a non AMQP driver. [" +
                                pDriver.getClass().toString() + "]");

                pDriver.close();
                return;
            }
            catch(Exception e)
            {
                fLogger.println(e);
            }
        }
        // Version 2 is an SSL negotiation request, which is not supported for AMQP connections,
        // so the connection is killed
        else if (((AMQPDriver) pDriver).getVersion() == 2)
        {
            abortConnection(pDriver,
                            "AMQP: SSL negotiation is not supported for AMQP connections",
                            aConstants.DEFAULT_SUPPORTED_PROTOCOL_RESPONSE);
            return;

        }
        else if(((AMQPDriver) pDriver).getVersion() == 3)
        {
            // Version 3 takes the SASL path: a server-side SASL layer offering the configured
            // mechanisms. An absent or empty mechanism list aborts the connection.
            String[] smechs = AMQPConfig.getInstance().getSASLMechanismArray();

            if(smechs == null || smechs.length == 0)
            {
                abortConnection(pDriver,
                                "AMQP: SASL authentication is not supported for AMQP connections",
                                aConstants.DEFAULT_SUPPORTED_PROTOCOL_RESPONSE);
                return;

            }

            sasl = transport.sasl();
            sasl.setMechanisms(smechs);
            sasl.server();
        }
        else
        {
            sasl = null;
            pDriver.setSubject(new fSubject(AMQPConfig.getInstance().getAnonymousUser(),  pDriver.getLocalId().substring(0,pDriver.getLocalId().indexOf(":")), false));
            canSendHandshake = true;
        }



        try
        {
            // The input stream is capped at the configured maximum frame size and not required to
            // fill its buffer, since read() passes whatever arrives to Proton, which reassembles
            // frames.
            if(writeThread == null)
            {
                fEventInputStream rhs = (fEventInputStream) pDriver.getInputStream();
                rhs.setMaxBufferSize(AMQPConfig.getInstance().getMaxFrameSize());
                rhs.setReadFullBuffer(false);
                writeThread = new WriteThread();
            }

        }
        catch (IOException e)
        {
            fLogger.println(e);
            // If the streams cannot be obtained, the connection is aborted with the same default
            // protocol response as the other failure paths.
            abortConnection(pDriver,
                            "AMQP: Failed to create write thread",
                            aConstants.DEFAULT_SUPPORTED_PROTOCOL_RESPONSE);



        }

    }

    public long getSessionID()
    {
        return this.mySessionID;
    }

    /**
     * Lookup is by the connection's unique id, not by object identity.
     */
    public boolean isRecoveryReconnectScheduled(fBaseConnection aConn)
    {
        return myScheduledTasks.containsKey(aConn.getUniqueId());
    }

    /**
     * Registering an already registered id leaves the map unchanged.
     */
    public void registerReconnectScheduled(fBaseConnection aConn)
    {
        if (isRecoveryReconnectScheduled(aConn)==false)
        {
            myScheduledTasks.put(aConn.getUniqueId(),aConn);
        }
    }

    /**
     * Removes the entry only if present, so a repeated unregister is harmless.
     */
    public void unregisterReconnectScheduled(fBaseConnection aConn)
    {
        if (isRecoveryReconnectScheduled(aConn) == true)
        {
            myScheduledTasks.remove(aConn.getUniqueId());
        }
    }

    public fSubject getSubject()
    {
        return pDriver.getSubject();
    }

    public Transport getTransport()
    {
        return transport;
    }

    public aTransformation getTransformation()
    {
        return transformation;
    }

    public fDriver getDriver()
    {
        return pDriver;
    }

    /**
     * Proton engine access is guarded by the collector, as everywhere in this class.
     */
    protected Object getLock()
    {
        // collector is null only on the AMQP-disabled path, which returns before the engine is
        // created.
        return collector != null ? collector : this;
    }

    public aHandshakerHandler getHandshakeHandler()
    {
        return myHandshakeHandler;
    }
    public aFlowControllerHandler getFlowControlHandler()
    {
        return myFlowControlHandler;
    }
    public aRouterHandler getRouteHandler()
    {
        return myRouteHandler;
    }
    public aMessageHandler getMessageHandler()
    {
        return myMessageHandler;
    }

    /**
     * Writes the response bytes to the peer before closing the driver. A failed write is ignored,
     * because the close must still happen; a failed close is only logged.
     */
    private void abortConnection(ProtocolDriver driver, String logMessage, byte[] response)
    {
        if (aConstants.sDebug) {
            aConstants.log("[" + mySessionID + "] Aborting connection due to [" + logMessage
                            + "]");
        }
        fLogger.println(fLogger.sFailure, logMessage);

        try
        {
            OutputStream os = driver.getOutputStream();
            os.write(response);
            os.flush();
        }
        catch(IOException i)
        {
            // Ignored, the driver is closed below regardless
        }

        try
        {
            driver.close();
        }
        catch(Exception e)
        {
            fLogger.println(e);
        }
    }

    /**
     * Sends one published event on its channel's sender under the collector lock. Conversion or
     * send errors are logged and swallowed, so the caller keeps processing the remaining events.
     * With no sender for the channel, the event is dropped.
     */
    private void doWritenPublished(nPublished event)
    {
        synchronized(collector)
        {
            try
            {

                Sender sender = senderHash.get(event.getChannelAttributesId());

                if (sender != null)
                {
                    try
                    {
                        // A sender down to its last credit is recorded as paused, together with
                        // its channel list, before this delivery uses that credit. For example,
                        // with credit 1 the channel is paused and this event is still sent.
                        if(sender.getCredit() <= 1 && pausedTargets.containsKey(event.getChannelAttributesId()) == false)
                        {
                            cChannelList cl = tlr.getInstance().get_nChannel(event.getChannelAttributesId());
                            pausedTargets.put(event.getChannelAttributesId(), cl);
                        }

                        byte[] data = transformation.convert(event);

                        // The delivery tag is the channel id and EID joined by a colon; for
                        // channel 12 and EID 345 the tag is the bytes of "12:345".
                        sender.delivery((event.getChannelAttributesId() + ":" + event.getEID()).getBytes());
                        sender.send(data, 0, data.length);
                        // The last EID is recorded only after the send returns without throwing.
                        setLastEventSent(event.getChannelAttributesId(), event.getEID());
                    }
                    catch(Exception p)
                    {
                        fLogger.println(p);
                        if(aConstants.sDebug)
                        {
                            aConstants.log("[" + mySessionID
                                                    + "] Error while writing an event to the connection");
                            p.printStackTrace();
                        }
                    }
                }
                else
                {
                    if (aConstants.sDebug) {
                        aConstants.log("[" + mySessionID + "] ### NOT WRITING EVENT AS SENDER IS NULL");
                    }
                }
            }
            finally
            {
                // Advancing in finally closes out the current delivery even when conversion or
                // send failed, so the next event starts a fresh delivery instead of appending to a
                // half-built one.
                Sender snder = senderHash.get(event.getChannelAttributesId());

                if (snder != null)
                {
                    snder.advance();
                }
            }
        }
    }

    /**
     * True when at least one channel is paused, regardless of which one.
     */
    public boolean isPaused()
    {
        return pausedTargets.size() != 0;
    }

    public boolean isPaused(long id)
    {
        return pausedTargets.containsKey(id);
    }

    public void resume()
    {
        // Every disconnected handler is asked to reconnect before all pause marks are dropped at
        // once.
        Vector targets = ((aConnection) getConnection()).getDisconnectedList();

        for (int i = 0; i < targets.size(); i++)
        {
            ((fReconnectionHandler)targets.get(i)).reconnect(getConnection());
        }

        pausedTargets.clear();
    }

    /**
     * Handles one outbound server event. A synchronous response first completes its matching
     * request, then every event is dispatched by type, and the write thread is always scheduled
     * afterwards so any frames Proton produced reach the socket.
     */
    public void write(fBaseEvent event, fEventOutputStream out) throws IOException
    {
        if(aConstants.sDebug) {
            if (event instanceof nPublished) {
                nPublished nPublished = (nPublished) event;
                aConstants.log("["+mySessionID+"] Received outbound event " + event.getClass().toString() + " " + nPublished.getEID());
            } else if (event instanceof nExceptionEvent) {
                nExceptionEvent nee = (nExceptionEvent) event;
                String msg = nExceptionFactory.getErrorMessage(nee.getExceptionId(), nee.getMessage());
                aConstants.log("["+ mySessionID + "] Received error event " + event.getClass().toString() + " :" + msg);
            } else {
                aConstants.log("["+ mySessionID + "] Received outbound event " + event.getClass().toString());
            }
        }

        if (event instanceof nSynchronous)
        {
            // completeRequest maps the response's request id back to the request started in read()
            // or addRequest; null means no request with that id is pending.
            nEvent req = (nEvent) completeRequest(((nSynchronous) event).getRequestId());
            if (aConstants.sDebug)
            {
                aConstants.log("["+ mySessionID + "] Write::Response queue size " + this.getRequestQueueSize() + " after this request");
            }
            if(req != null)
            {
                nEvent response = (nEvent) event;
                if (req.getCallback() != null)
                {
                    // The callback runs under the collector lock because it may touch Proton
                    // links. It is cleared afterwards, so a second response with the same request
                    // cannot fire it again.
                    synchronized (collector) {
                        req.getCallback().response(req, response);
                        req.setCallback(null);
                    }
                }
            }
            else {
                if (aConstants.sDebug) {
                    aConstants.log("["+ mySessionID + "] Write::Received response to a request we do not have " + event.getClass().toString());
                }
            }
        }

        if (event instanceof nPublished)
        {
            doWritenPublished((nPublished) event);
        }
        else if (event instanceof nHeartBeat)
        {
            if (aConstants.sDebug)
            {
                aConstants.log("["+ mySessionID + "] Write::Received HeartBeat:::");
            }
        }
        else if (event instanceof nPopQueue)
        {
            // A pop-queue result carries either one event or an array; the array is used only when
            // the single event is null, and each element is sent in order.
            nPublished event2 = ((nPopQueue) event).getEvent();

            if(event2 != null)
            {
                doWritenPublished(event2);
            }
            else
            {
                nPublished[] events = ((nPopQueue) event).getEvents();

                if(events != null && events.length > 0)
                {
                    for(int z=0;z<events.length;z++)
                    {
                        nPublished nPublished = events[z];

                        doWritenPublished(nPublished);
                    }
                }
            }
        }
        else if (event instanceof nServerHandshake)
        {
            // Records the session id used in every later log prefix.
            mySessionID = ((nServerHandshake)event).getSessionId();
        }
        else if (event instanceof nSecurity)
        {
            if (aConstants.sDebug) {
                aConstants.log("["+ mySessionID + "] Received nSecurity response: " + event.toString());
            }

        }else if (event instanceof nServerDisconnect)
        {

            if (aConstants.sDebug) {
                aConstants.log("["+ mySessionID + "] Received ServerDisconnect: " + event.toString()+" Closing factory..");
            }

        }
        else
        {
            if (aConstants.sDebug)
            {
                aConstants.log("["+ mySessionID + "] Write::Received event " + event.getClass().toString()+ " no op resulted");
            }
        }

        writeThread.schedule();
    }

    public boolean isQueueRequired()
    {
        return true;
    }

    /**
     * Reads one chunk from the socket, lets Proton process it and returns at most one server
     * event. Any further events are handed to the listener through addRequest. The method is
     * synchronized, so reads of one connection never interleave.
     */
    public synchronized fBaseEvent read(fConnection connection, fOutOfBandEventHandler[] outOfBandHandlers) throws Exception
    {
        synchronized(collector)
        {
            ByteBuffer buff = transport.tail();
            // The array only ever shrinks: with a 64K working buffer and a 16K tail it becomes
            // 16K, so the later put cannot overflow the tail.
            if(workingBuf.length > buff.capacity())
                workingBuf = new byte[buff.capacity()];
        }

        // The socket read runs outside the lock, so a read that waits for the peer does not hold
        // up the write thread.
        int readbytes = connection.getInputStream().read(workingBuf, 0, workingBuf.length);

        synchronized(collector)
        {
            // The tail is fetched again after the unlocked read, and bytes are copied into it and
            // processed in one locked step.
            ByteBuffer buff = transport.tail();

            if (aConstants.sDebug)
            {
                aConstants.log(getSessionIDHex(), true, workingBuf, readbytes);
            }

            try
            {
                buff.put(workingBuf, 0, readbytes);
            }
            catch(Throwable p)
            {
                if(aConstants.sDebug)
                {
                    aConstants.log("["+ mySessionID + "] Error while putting read bytes to transport buffer");
                    p.printStackTrace();
                }
                fLogger.println(p);
                // When the bytes cannot be handed to the transport, the failure is logged and no
                // event is returned for this read.
                return null;
            }


            // process() decodes the new bytes into frames and posts the resulting events to the
            // collector for processEvents.
            transport.process();
        }

        if (sasl != null && !sasl.getState().equals(Sasl.SaslState.PN_SASL_PASS))
        {
            // Doing SASL layer authentication
            saslHandler.handleState(sasl);
            if(sasl.getState().equals(Sasl.SaslState.PN_SASL_PASS))
            {
                boolean authenticated = saslHandler.isAuthenticated();

                // When authentication is mandatory and the handler did not authenticate the user,
                // SASL finishes with the auth outcome and no subject or handshake is set up.
                if(fAuthentication.authenticationMandatory && !authenticated)
                {
                    sasl.done(Sasl.PN_SASL_AUTH);
                }
                else
                {
                    // The subject's host is the driver id up to its first colon, as on the
                    // anonymous path.
                    fSubject sub = new fSubject(saslHandler.getUser(), pDriver.getId().substring(0,pDriver.getId().indexOf(":")), saslHandler.isAuthenticated());
                    pDriver.setSubject(sub);
                    canSendHandshake = true;
                }
            }
        }

        if (!hasSentHandshake && canSendHandshake)
        {
            hasSentHandshake = true;
            nServerHandshake myServerHandshake = new nServerHandshake(0, 0, "", "", "");
            myServerHandshake.setOSName("amqp");
            myServerHandshake.setJavaVersion("AMQP 1.0.0");
            myServerHandshake.setBuildName("AMQP 1.0.0");
            // Inserting at index 0 makes the handshake the event this read returns, ahead of
            // anything Proton produced.
            this.incomingEvents.add(0, myServerHandshake);
        }

        processEvents();

        nEvent returnEvent = null;

        // The first queued event becomes the return value and gets a request id if it is
        // synchronous. Every later event goes through addRequest, so three queued events give one
        // returned event and two pushed to the listener.
        synchronized(incomingEvents)
        {
            if (incomingEvents.size() != 0)
            {
                returnEvent = incomingEvents.remove(0);
                if (aConstants.sDebug) {
                    aConstants.log("["+ mySessionID + "] Incoming UM event=" + (returnEvent == null ? null : returnEvent.getClass().getName()) + "/sync="+ (returnEvent instanceof nSynchronous) + " - additional=" + incomingEvents.size());
                }

                if (returnEvent != null && returnEvent instanceof nSynchronous) {
                    ((nSynchronous) returnEvent).setRequestId(this.startRequest(returnEvent));
                }
                while (incomingEvents.size() != 0)
                {
                    returnEvent = incomingEvents.remove(0);
                    if (aConstants.sDebug) {
                        aConstants.log("["+ mySessionID + "] Additional incoming UM event=" + (returnEvent == null ? null : returnEvent.getClass().getName()) + "/sync="+ (returnEvent instanceof nSynchronous));
                    }
                    this.addRequest(returnEvent);
                }
            }
        }

        // Proton usually has responses pending after processing, such as open or attach frames, so
        // the writer is scheduled on every read.
        scheduleWrite();

        return returnEvent;
    }

    public void scheduleWrite()
    {
        writeThread.schedule();
    }

    /**
     * Pushes an extra event to the driver's queued read listener, giving synchronous events a
     * request id first. Nothing happens for a null event or for a listener that is not an async
     * read handler.
     */
    public void addRequest(nEvent se)
    {
        if (pDriver.getListener() instanceof fConnectionAsyncReadHandler)
        {
            fConnectionAsyncQueuedReadHandler listener = (fConnectionAsyncQueuedReadHandler) pDriver.getListener();
            if (se != null)
            {
                if (se instanceof nSynchronous)
                {
                    ((nSynchronous) se).setRequestId(this.startRequest(se));
                }
                listener.pushEventForRead(se);
            }
        }
    }

    /**
     * Drains the collector, dispatching each event to the Proton handler. pop() runs even when
     * dispatch throws, so a failing event is logged and skipped rather than peeked forever; events
     * with a null type are popped without dispatch.
     */
    public void processEvents()
    {
        synchronized(collector)
        {
            // Handle Proton events
            for (Event ev = collector.peek(); ev != null; ev = collector.peek())
            {
                if(ev.getType() != null)
                {
                    try
                    {
                        if (aConstants.sDebug)
                        {
                            aConstants.log(Thread.currentThread().getName()+ "["+ mySessionID + "]  Dispatching Proton Event=" + ev);
                        }

                        ev.dispatch(myProtonEventHandler);
                    }
                    catch(Throwable p)
                    {
                        fLogger.println(p);
                        if(aConstants.sDebug)
                        {
                            aConstants.log("["+ mySessionID + "] Error while dispatching event to handler: " + ev);
                            p.printStackTrace();
                        }
                    }
                }
                collector.pop();
            }
        }
    }

    /**
     * The context is cleared before the link is freed, so handlers seeing later events for this
     * link find no attachment, and the write is scheduled to send the detach frame.
     */
    public void detachLink(Link l)
    {
        l.setContext(null);
        l.detach();
        l.free();
        scheduleWrite();
    }

    /**
     * Closes and frees a link only if it is not already locally closed, then schedules the close
     * frame; a repeated call only logs in debug mode.
     */
    public void closeLink(Link l)
    {
        if (l.getLocalState() != EndpointState.CLOSED)
        {
            l.setContext(null);
            l.close();
            l.free();
            l.advance();
            scheduleWrite();
        }
        else {
            if (aConstants.sDebug) {
                aConstants.log("["+ mySessionID + "] Requested link close but link is already closed");
            }
        }
    }

    public void closeLink(Link l, ErrorCondition condition)
    {
        // A sender has its source cleared and any other link its target, then the error condition
        // is attached before the normal close path sends it.
        if(l instanceof Sender)
        {
            l.setSource(null);
        }
        else
        {
            l.setTarget(null);
        }

        l.setCondition(condition);

        closeLink(l);
    }


    /**
     * Closes the base engine first, then the write thread, which also stops keep-alive, the
     * transport, the connection and the driver.
     */
    public void close()
    {
        super.close(aConstants.sDebug);
        closeEngine();

        if(aConstants.sDebug)
        {
            aConstants.log("["+ mySessionID + "] Closing Factory");
        }
        if (writeThread != null)
        {
            writeThread.close();
        }
    }

    public int getVersion()
    {
        return 0;
    }

    /**
     * Pool task that copies the transport's pending output to the socket. The scheduled flag keeps
     * at most one instance queued on the write pool, and reQueue decides whether the pool runs it
     * again.
     */
    public class WriteThread implements fTask
    {
        private OutputStream out;
        private boolean scheduled = false;
        private boolean closed = false;

        public WriteThread()
        {
            try
            {
                out = pDriver.getOutputStream();
            } catch (IOException e)
            {
            }
        }

        /**
         * Under the collector lock, so a concurrent schedule and reQueue cannot both decide the
         * task is idle and leave output unsent.
         */
        public void schedule()
        {
            synchronized(collector)
            {
                if (!scheduled)
                {
                    if (aConstants.sDebug)
                    {
                        aConstants.log("["+ mySessionID + "] Write Thread scheduling");
                    }
                    scheduled = true;
                    fThreadPool.getWritePool().addTask(writeThread);
                }
            }
        }

        /**
         * Marks the task closed so reQueue stops it, stops the keep-alive task and shuts the
         * transport, connection and driver; a failed driver close is ignored.
         */
        public void close()
        {
            closed = true;

            if(keepAliveTask != null)
            {
                keepAliveTask.close();
            }

            if(transport != null)
            {
                transport.close();
            }

            if(connection != null)
            {
                connection.close();
            }

            try
            {
                pDriver.close();
            }
            catch(Exception e)
            {
                // nothing to do
            }
        }
        /**
         * Loops while the transport has output. Bytes are copied from the head under the lock,
         * written and flushed outside it, then popped and pending rechecked under the lock. With
         * 300 pending bytes, one pass writes and pops 300 and ends at 0. Any error closes
         * everything and stops the loop.
         */
        public void execute()
        {
            int available;
            synchronized(collector)
            {
                available = transport.pending();
            }

            while (available > 0)
            {
                try
                {
                    int size;
                    byte[] bytes;
                    synchronized(collector)
                    {
                        ByteBuffer buff = transport.head();
                        size = buff.limit();
                        bytes = new byte[size];
                        buff.get(bytes, 0, size);
                    }

                    if(aConstants.sDebug)
                    {
                        aConstants.log(getSessionIDHex(), false, bytes, size);
                    }

                    out.write(bytes, 0, size);
                    out.flush();

                    synchronized(collector)
                    {
                        transport.pop(size);
                        available = transport.pending();
                    }
                }
                catch(Throwable p)
                {
                    if (p instanceof IOException)
                    {
                        fLogger.println("AMQP write thread failed - " + p);
                    }
                    else
                    {
                        p.printStackTrace();
                        fLogger.println(p);
                    }

                    close();
                    break;
                }

            }
        }

        /**
         * Returns false once closed. Otherwise the task stays scheduled only while output remains
         * and the transport is open; returning false also resets scheduled, so the next schedule()
         * call queues the task again.
         */
        public boolean reQueue()
        {
            if (closed)
            {
                return false;
            }

            synchronized(collector)
            {
                scheduled = transport.pending() > 0;

                if(transport.isClosed())
                {
                    scheduled = false;
                }

                return scheduled;
            }
        }
    }

    /**
     * Registers the sender for a channel; a second add for the same id replaces the earlier
     * sender.
     */
    public void add(long channelAttributesId, Sender sender)
    {
        synchronized (senderHash)
        {
            senderHash.put(channelAttributesId, sender);
        }
    }

    public void setLastEventSent(long channelAttributesId, long EID)
    {
        synchronized (EIDHash)
        {
            EIDHash.put(channelAttributesId, EID);
        }
    }

    public void clearLastEventSent(long channelAttributesId)
    {
        synchronized (EIDHash)
        {
            EIDHash.remove(channelAttributesId);
        }
    }

    /**
     * Returns -1 when no event has been recorded for the channel.
     */
    public long getLastEventSent(long channelAttributesId)
    {
        Long x = EIDHash.get(channelAttributesId);

        if (x == null)
        {
            x=(long) -1;
        }

        return x;
    }

    public void remove(long channelAttributesId)
    {
        synchronized (senderHash)
        {
            senderHash.remove(channelAttributesId);
        }
    }

    /**
     * Creates the keep-alive task once; later calls keep the existing one.
     */
    public void setupKeepAliveTask()
    {
        if(keepAliveTask == null)
        {
            keepAliveTask = new KeepAliveTask();
        }
    }

    /**
     * Scheduled task that drives Proton's idle timers. Each run calls transport.tick and schedules
     * the writer so any heartbeat frame goes out, and it reschedules itself after the delay tick
     * computes.
     */
    public class KeepAliveTask extends fScheduledTask
    {
        private long nextTick;

        public KeepAliveTask()
        {
            tick();
            // The first tick runs before registration so the scheduler gets a computed initial
            // delay.
            fThreadScheduler.getInstance().addTask(this, nextTick);
        }

        /**
         * Returns -1 once the driver is closed instead of the next delay.
         */
        public long reSchedule()
        {
            if(pDriver.isClosed())
            {
                return -1;
            }

            return nextTick;
        }

        public void execute()
        {
            if(!pDriver.isClosed())
            {
                tick();
                // The tick may have queued an empty heartbeat frame, so the writer is scheduled to
                // flush it.
                writeThread.schedule();
            }
        }

        public void close()
        {
            fThreadScheduler.getInstance().delTask(this);
        }

        private void tick()
        {
            try
            {
                long now = System.currentTimeMillis();
                // transport.tick returns an absolute deadline, which is turned into a delay: now
                // 1000 and deadline 16000 give 15000 ms.
                nextTick = transport.tick(now) - now;
            }
            catch(Exception p)
            {
                fLogger.println(fLogger.sFailure, "A failure occurred while executing an AMQP keepalive tick");
                fLogger.println(p);
                // A failing tick removes the task from the scheduler, so keep-alive stops for this
                // connection.
                close();
            }
        }
    }

    /**
     * Settlement modes are only stored here; this code neither sets nor reads them anywhere else.
     */
    public SenderSettleMode getSenderSettlementMode()
    {
        return mySenderSettleMode;
    }

    public ReceiverSettleMode getReceiverSettlementMode()
    {
        return myReceiverSettleMode;
    }

    public void setReceiverSettlementMode(ReceiverSettleMode s)
    {
        myReceiverSettleMode = s;
    }

    public void setSenderSettlementMode(SenderSettleMode s)
    {
        mySenderSettleMode = s;
    }

    /**
     * Maps an object name to an id; a second add for the same name overwrites it.
     */
    public void addNamedObject(String objName, long EID)
    {
        synchronized (myNamedObjectMap)
        {
            myNamedObjectMap.put(objName, EID);
        }
    }

    public void removeNamedObject(String objName)
    {
        synchronized (myNamedObjectMap)
        {
            myNamedObjectMap.remove(objName);
        }
    }

    /**
     * Returns -1 for a name that was never added or has been removed.
     */
    public long getNamedObjectChannelID(String objName)
    {
        synchronized (myNamedObjectMap)
        {
            Long o = myNamedObjectMap.get(objName);

            if (o==null)
            {
                return -1;
            }

            return o;
        }
    }

    /**
     * The callback runs under the collector lock, like all other engine access in this class.
     */
    public void handlePublishCallback(aUserPubCallback aCallback, nEvent nMyPublished, nEvent aNEvent)
    {
        synchronized(collector)
        {
            aCallback.execute(nMyPublished, aNEvent);
        }
    }

    public void registerCallback(aAbstractCallback callback)
    {

    }

    public void unregisterCallback(aAbstractCallback callback)
    {
    }

    /**
     * Tracks links opened on this connection; getNumberofActiveLinks reports the list size, which
     * is also logged on each change.
     */
    public void registerLink(Link l)
    {
        synchronized (myLinks)
        {
            myLinks.add(l);
        }
        fLogger.log.report(fLogger.sInformative, "Opened link " + l.getName()+" size "+myLinks.size());
    }

    public void unregisterLink(Link l)
    {
        synchronized (myLinks)
        {
            myLinks.remove(l);
        }
        fLogger.log.report(fLogger.sInformative, "Closed link " + l.getName()+" size "+myLinks.size());
    }

    public int getNumberofActiveLinks()
    {
        synchronized(myLinks)
        {
            return myLinks.size();
        }
    }
}
