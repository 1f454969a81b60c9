/*
 * Owns one multicast stream that fMulticastManager creates under this instance's short id, and
 * writes published events to it through an event output stream. Each event goes out as its int id
 * followed by its externalized form, with a marker written first while not every client is in
 * sync. Registering, removing, syncing and timing out a client are each announced to that client
 * with an nMulticastDetails event carrying the resource id, and write failures there are ignored.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fClientBufferOverrun;
import com.zalvavio.foundation.drivers.multicast.server.fClientInSync;
import com.zalvavio.foundation.drivers.multicast.server.fConnectionInfo;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.events.nServerEventFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class nMulticastClientServer
{
	/**
	 * The counter starts at 10, so the first id handed out is 11.
	 */
	private static AtomicInteger sMyId = new AtomicInteger(10);

	static short getNextId()
	{
		int id = sMyId.incrementAndGet();
		return (short)id;
	}
	private final short myId = getNextId();
	private final fMulticastConfig myConfig;
	private final fMulticastServer myServer;
	private final fEventOutputStream myOutput;
	public nMulticastClientServer(fMulticastConfig aConfig, String fqcn) throws Exception
	{
		super();
		myConfig = aConfig;
		myServer = fMulticastManager.getInstance().createStream(myId, myConfig, fqcn);
		myOutput = new fEventOutputStream(myServer.getOutputStream(), nServerEventFactory.getDefault());
	}
	/**
	 * The stream is stopped before the output wrapper is closed, and a close failure is only
	 * logged.
	 */
	public void stop()
	{
		myServer.stop();
		try
		{
			myOutput.close();
		}
		catch (IOException e)
		{
			fLogger.println(e);
		}
	}
	public OutputStream getOutputStream() throws IOException
	{
		return myServer.getOutputStream();
	}
	/**
	 * The marker goes before the id only while isAllSynced is false, and flushing sends each event
	 * out at once.
	 */
	public void send(nPublished anEvent) throws IOException
	{
		if (!myServer.isAllSynced())
		{
			myOutput.write(fMulticastConstants.sMyMarker);
		}
		myOutput.writeInt(anEvent.getId());
		anEvent.writeExternal(myOutput);
		myOutput.flush();
	}
	/**
	 * Sync state is checked again for every event, so one batch can hold marked and unmarked
	 * events, and a single flush at the end sends the whole batch.
	 */
	public void send(nPublished[] anEvents) throws IOException
	{
		for (nPublished e : anEvents)
		{
			if (!myServer.isAllSynced())
			{
				myOutput.write(fMulticastConstants.sMyMarker);
			}
			myOutput.writeInt(e.getId());
			e.writeExternal(myOutput);
		}
		myOutput.flush();
	}

	public void setClientHandler(fClientBufferOverrun aHandler)
	{
		myServer.setOverrunHandler(aHandler);
	}
	public short getId()
	{
		return myId;
	}
	public fMulticastConfig getConfig()
	{
		return myConfig;
	}
	public int getSize()
	{
		return myServer.getSize();
	}
	/**
	 * The server keeps the connection for later, and the client is sent the stream's config and
	 * id; if that write fails, the registration still stands.
	 */
	public void registerConnection(fBaseConnection aConn, fClientInSync aClientInSync, long aResourceId)
	{
		myServer.registerConnectionForLater(aConn.getID(), aClientInSync);
		nMulticastDetails rDetails = new nMulticastDetails(myId, myServer.getConfig(), aConn.getID());
		rDetails.setResourceId(aResourceId);
		try
		{
			aConn.write(rDetails);
		}
		catch (Exception e)
		{
		}
	}
	public void removeConnection(fBaseConnection aConn, long aResourceId)
	{
		myServer.removeConnection(aConn.getID());
		nMulticastDetails rDetails = new nMulticastDetails(myId, (byte) 2);
		rDetails.setResourceId(aResourceId);
		try
		{
			aConn.write(rDetails);
		}
		catch (Exception e)
		{
		}
	}

	public void clientInSync(fBaseConnection aConn, long aResourceId)
	{
		nMulticastDetails rDetails = new nMulticastDetails(myId, (byte) 5);
		rDetails.setResourceId(aResourceId);
		try
		{
			aConn.write(rDetails);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * This sends the same details code as removeConnection but leaves the connection registered
	 * with the server.
	 */
	public void clientTimedOut(fBaseConnection aConn, long aResourceId)
	{
		nMulticastDetails rDetails = new nMulticastDetails(myId, (byte) 2);
		rDetails.setResourceId(aResourceId);
		try
		{
			aConn.write(rDetails);
		}
		catch (Exception e)
		{
		}
	}
	public Iterator<fConnectionInfo> getConnections()
	{
		return myServer.getConnections();
	}
}
