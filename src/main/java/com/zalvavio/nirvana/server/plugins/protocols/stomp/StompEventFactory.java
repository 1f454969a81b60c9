/*
 * Translates between STOMP text frames and realm events for one connection. read wraps the
 * driver's input stream on first use and parses one frame through a per-command prototype. It
 * answers unknown or invalid frames with an ERROR frame, and registers synchronous events as
 * pending requests before returning them. write turns published and popped events into MESSAGE
 * frames, and matches synchronous replies to their pending request to choose ERROR, CONNECTED or
 * RECEIPT. The transaction and subscription maps are handed out through getters and are cleared
 * once on close.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sAbortRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sAckRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sBeginRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sCommitRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sConnectRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sConnectResponse;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sDisconnectRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sErrorResponse;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sEventRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sEventResponse;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sMessageResponse;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sNackRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sReceiptResponse;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sSendRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sSubscribeRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sUnsubscribeRequest;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Reads STOMP frames from a connection and turns them into realm events, and writes the realm's
 * responses and messages back as STOMP frames. Every synchronous request is remembered under its
 * request id, so that its response can be answered with CONNECTED, RECEIPT or ERROR.
 */
public class StompEventFactory extends ProtocolEventFactory
{
	/**
	 * One prototype per client command; each frame gets a fresh instance through createInstance.
	 */
	private static final HashMap<String, sEventRequest> sRequests = new HashMap<String, sEventRequest>();
	/**
	 * Keys must equal the trimmed command line exactly, so "connect" in lower case is rejected as
	 * unknown. CONNECT and STOMP share one class but carry different versions, 1.0 and 1.2, and
	 * write later passes that version to the CONNECTED response.
	 */
	static
	{
		sRequests.put("CONNECT", new sConnectRequest(1.0f));
		sRequests.put("STOMP", new sConnectRequest(1.2f));
		sRequests.put("SEND", new sSendRequest());
		sRequests.put("SUBSCRIBE", new sSubscribeRequest());
		sRequests.put("UNSUBSCRIBE", new sUnsubscribeRequest());
		sRequests.put("BEGIN", new sBeginRequest());
		sRequests.put("COMMIT", new sCommitRequest());
		sRequests.put("ABORT", new sAbortRequest());
		sRequests.put("ACK", new sAckRequest());
		sRequests.put("NACK", new sNackRequest());
		sRequests.put("DISCONNECT", new sDisconnectRequest());
	}

	private final ProtocolDriver myDriver;
	/**
	 * Transaction id to the list of events held until COMMIT.
	 */
	private final HashMap<String, ArrayList> myTransactions = new HashMap<String, ArrayList>();
	/**
	 * Destination to the Vector of subscription ids on it.
	 */
	private final HashMap<String, Vector> mySubscriptions = new HashMap<String, Vector>();
	/**
	 * Left null until the first read, so the driver's input stream is fetched only when a frame is
	 * first needed.
	 */
	private DataInputStream myInput;
	/**
	 * Lets close run the base close and the map clearing at most once.
	 */
	private boolean isClosed = false;

	public StompEventFactory(ProtocolDriver aDriver)
	{
		myDriver = aDriver;
	}

	public HashMap<String, ArrayList> getTransactionHolder()
	{
		return myTransactions;
	}

	public HashMap<String, Vector> getSubscriptions()
	{
		return mySubscriptions;
	}

	/**
	 * Reads one frame. Blank lines before the command are heart-beats and are skipped. An unknown
	 * command throws an IOException; so does the end of the stream.
	 */
	public static sEventRequest readFrame(DataInputStream anInput) throws IOException
	{
		// readLine returns null at the end of the stream, which ends the skip loop and becomes the
		// EOFException below.
		String command = anInput.readLine();
		while (command != null && command.trim().length() == 0)
		{
			command = anInput.readLine();
		}
		if (command == null)
		{
			throw new EOFException("STOMP connection closed");
		}
		// A NUL left over from the previous frame may precede the command
		command = command.replace("\0", "").trim();
		sEventRequest prototype = sRequests.get(command);
		if (prototype == null)
		{
			throw new IOException("Unknown STOMP command " + command);
		}
		// A fresh instance per frame keeps per-frame state out of the shared prototype.
		// readRequest continues on the same stream after the command line.
		sEventRequest request = prototype.createInstance();
		request.readRequest(anInput);
		return request;
	}

	@Override
	public fBaseEvent read(fConnection aConnection, fOutOfBandEventHandler[] theHandlers) throws Exception
	{
		if (myInput == null)
		{
			InputStream in = myDriver.getInputStream();
			myInput = new DataInputStream(in);
		}
		sEventRequest request;
		// EOFException is a subclass of IOException, so it has to be caught first. A closed stream
		// is rethrown without an ERROR frame, while any other read failure, such as an unknown
		// command, sends ERROR with no receipt before rethrowing.
		try
		{
			request = readFrame(myInput);
		}
		catch (EOFException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			sendError(e.getMessage(), null);
			throw e;
		}
		if (sConstants.sDebug)
		{
			fLogger.println("STOMP> Received " + request);
		}
		// An invalid frame is answered with an ERROR that carries its receipt, and the thrown
		// IOException then ends reading.
		if (!request.isValid())
		{
			String msg = "Invalid " + request.getRequestName() + " frame, a required header is missing";
			sendError(msg, request.getReceipt());
			throw new IOException(msg);
		}
		// process returns the event for the server, or null. A null event with an error message
		// set gets its ERROR sent here, because there is no event whose reply could carry it
		// through write.
		nEvent event = request.process(myDriver, this);
		// A request that is already pending is not registered twice. Otherwise startRequest stores
		// it, and the returned id goes on the event so that write can look the request up when the
		// reply returns.
		if (event instanceof nSynchronous && !isRegistered(request))
		{
			((nSynchronous) event).setRequestId(startRequest(request));
		}
		else if (event == null && request.getErrorMessage() != null)
		{
			sendError(request.getErrorMessage(), request.getReceipt());
		}
		return event;
	}

	private boolean isRegistered(sEventRequest aRequest)
	{
		// Compares by identity, not equals, across the base class's pending requests, and holds
		// their lock while scanning.
		synchronized (myRequests)
		{
			for (Iterator<fBaseEvent> it = myRequests.values().iterator(); it.hasNext();)
			{
				if (it.next() == aRequest)
				{
					return true;
				}
			}
		}
		return false;
	}

	private void sendError(String aMessage, String aReceipt)
	{
		try
		{
			writeFrame(new sErrorResponse(aMessage, aReceipt), myDriver.getOutputStream());
		}
		catch (IOException e)
		{
			// The connection is being dropped anyway
		}
	}

	/**
	 * Writes a response followed by the NUL that ends every frame.
	 */
	private synchronized void writeFrame(sEventResponse aResponse, OutputStream anOut) throws IOException
	{
		// Synchronized on the factory so that an ERROR from read and frames from write cannot
		// interleave on the stream. setLastWrite is reached only after the flush succeeds.
		aResponse.write(anOut);
		anOut.write(0);
		anOut.flush();
		myDriver.setLastWrite();
	}

	@Override
	public void write(fBaseEvent anEvent, fEventOutputStream anOut) throws IOException
	{
		if (anEvent == null)
		{
			return;
		}
		// A popped batch may carry both a single event and an array. Both are written, the single
		// event first, each as its own MESSAGE frame.
		if (anEvent instanceof nPublished)
		{
			writeMessage((nPublished) anEvent, anOut);
			return;
		}
		if (anEvent instanceof nPopQueue)
		{
			nPopQueue pop = (nPopQueue) anEvent;
			if (pop.getEvent() != null)
			{
				writeMessage(pop.getEvent(), anOut);
			}
			nPublished[] events = pop.getEvents();
			if (events != null)
			{
				for (nPublished event : events)
				{
					writeMessage(event, anOut);
				}
			}
			return;
		}
		// Asynchronous events of any other kind produce no frame.
		if (!(anEvent instanceof nSynchronous))
		{
			return;
		}
		// completeRequest takes the pending entry for the reply's request id. A reply whose entry
		// is missing, or is not a STOMP request, is dropped after an optional debug line.
		fBaseEvent pending = completeRequest(((nSynchronous) anEvent).getRequestId());
		if (!(pending instanceof sEventRequest))
		{
			if (sConstants.sDebug)
			{
				fLogger.println("STOMP> No request waiting for " + anEvent.getClass().getName());
			}
			return;
		}
		sEventRequest request = (sEventRequest) pending;
		// Checked in this order: an error recorded on the request wins over the reply. Exception
		// and security replies then become ERROR, and a handshake answering CONNECT or STOMP
		// becomes CONNECTED. Anything else becomes a RECEIPT only if the client asked for one, and
		// otherwise sends nothing.
		if (request.getErrorMessage() != null)
		{
			writeFrame(new sErrorResponse(request.getErrorMessage(), request.getReceipt()), anOut);
		}
		else if (anEvent instanceof nExceptionEvent)
		{
			writeFrame(new sErrorResponse(((nExceptionEvent) anEvent).getMessage(), request.getReceipt()), anOut);
		}
		else if (anEvent instanceof nSecurity)
		{
			writeFrame(new sErrorResponse(((nSecurity) anEvent).getMessage(), request.getReceipt()), anOut);
		}
		else if (request instanceof sConnectRequest && anEvent instanceof nServerHandshake)
		{
			writeFrame(new sConnectResponse((nServerHandshake) anEvent, ((sConnectRequest) request).getVersion(), 0, 0), anOut);
		}
		else if (request.getReceipt() != null)
		{
			writeFrame(new sReceiptResponse(request.getReceipt()), anOut);
		}
	}

	private void writeMessage(nPublished anEvent, OutputStream anOut) throws IOException
	{
		// The subscription id may be null, in which case the MESSAGE frame is built without one.
		writeFrame(new sMessageResponse(findSubscriptionId(anEvent.getChannelAttributesId()), anEvent), anOut);
	}

	/**
	 * The id of the first subscription on the event's destination, or null when the subscription
	 * was made without one.
	 */
	private String findSubscriptionId(long aChannelId)
	{
		Vector ids = null;
		synchronized (mySubscriptions)
		{
			// First tries the store name of the channel id as the key. If that is absent, it falls
			// back to a scan that compares each key's unique id with aChannelId.
			ids = mySubscriptions.get(ProtocolHelper.getStoreName(aChannelId));
			if (ids == null)
			{
				for (Map.Entry<String, Vector> entry : mySubscriptions.entrySet())
				{
					if (ProtocolHelper.getStoreUniqueId(entry.getKey()) == aChannelId)
					{
						ids = entry.getValue();
						break;
					}
				}
			}
		}
		// Only the first id is used. For example, ids ["s1","s2"] give "s1", while a first entry
		// of "*" gives null, as does an empty or missing list.
		if (ids == null || ids.isEmpty() || "*".equals(ids.get(0)))
		{
			return null;
		}
		return (String) ids.get(0);
	}

	@Override
	public boolean isQueueRequired()
	{
		return true;
	}

	@Override
	public int getVersion()
	{
		return 0;
	}

	@Override
	public void close()
	{
		if (isClosed)
		{
			return;
		}
		// Set before the base close(sDebug) so that a repeated call returns at once. The maps are
		// cleared only after the base close.
		isClosed = true;
		close(sConstants.sDebug);
		myTransactions.clear();
		mySubscriptions.clear();
	}
}
