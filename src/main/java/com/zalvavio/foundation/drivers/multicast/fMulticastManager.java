/*
 * Singleton registry of multicast streams keyed by short id, holding both servers from the server
 * manager and receiving clients. handleRequest routes out-of-band connections by reading a leading
 * id, trying clients first and then servers. For an unknown id, it reads and discards the message
 * body according to its type byte. As a scheduled task, the manager checks each server's
 * post-execution queue. It writes the stream marker to any server that is not all synced and has
 * been idle for longer than its keep-alive time.
 */
package com.zalvavio.foundation.drivers.multicast;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.drivers.multicast.server.fServerManager;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.NoSuchPaddingException;

public class fMulticastManager extends fScheduledTask implements
		fOutOfBandEventHandler {
	/**
	 * Eagerly created, so loading the class schedules the periodic task through the constructor.
	 */
	private static final fMulticastManager myManager = new fMulticastManager();
	private final Long2ObjectOpenAddressingHashMap<fMulticastServer> myServers;
	private final Long2ObjectOpenAddressingHashMap<fMulticastClient> myClients;

	private fMulticastManager() {
		myServers = new Long2ObjectOpenAddressingHashMap<fMulticastServer>();
		myClients = new Long2ObjectOpenAddressingHashMap<fMulticastClient>();
		// The first run comes after one minute; reSchedule then sets later runs every 10 seconds.
		fThreadScheduler.getInstance().addTask(this, 60000l);// Every minute
	}

	public static fMulticastManager getInstance() {
		return myManager;
	}

	public fMulticastServer createStream(short id, fMulticastConfig config,
			String realm) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException,
			IOException {
		// Clears any server and any receiver with the same id, so the id ends up mapped to this
		// new server only.
		deleteStream(id);
		removeReceiver(id);
		fMulticastServer server = fServerManager.getInstance().create(id,
				config, realm);
		synchronized (myServers) {
			myServers.put(id, server);
		}
		return server;
	}

	public void deleteStream(short id) {
		try {
			fServerManager.getInstance().close(id);
			synchronized (myServers) {
				myServers.remove(id);
			}
		} catch (IOException e) {
			fLogger.println(e);
		}
	}

	public void handleRequest(fConnection connection) {
		try {
			fEventInputStream inputStream = connection.getInputStream();
			// Locking the input stream keeps the id and the message body read together, without
			// another reader interleaving.
			synchronized (inputStream) {
				short id = connection.getInputStream().readShort();
				fMulticastClient receiver;
				synchronized (myClients) {
					receiver = myClients.get(id);
				}
				if (receiver != null) {
					// Incoming client
					receiver.readOOBMessage(connection, id);
				} else {
					fMulticastServer server;
					synchronized (myServers) {
						server = myServers.get(id);
					}
					if (server != null) {
						server.readOOBMessage(connection);
					} else {
						// Unknown stream id: consume the request
						clearStream(inputStream, connection);
					}
				}
			}
		} catch (Exception e) {
			fLogger.println(e);
		}
	}

	public fMulticastClient createReceiver(short id, fMulticastConfig config,
			fConnection connection, fAsyncReadListener listener) {
		// Replacing a receiver closes the previous one for this id.
		removeReceiver(id);
		fMulticastClient receiver = new fMulticastClient(id, config,
				connection, listener);
		synchronized (myClients) {
			myClients.put(id, receiver);
		}
		return receiver;
	}

	public void removeReceiver(short id) {
		fMulticastClient receiver;
		synchronized (myClients) {
			receiver = myClients.remove(id);
		}
		// The old receiver is closed outside the map lock.
		if (receiver != null) {
			receiver.close();
		}
	}

	public Iterator<fMulticastServer> getServers() {
		return myServers.values().iterator();
	}

	private void clearStream(fEventInputStream stream, fConnection connection)
			throws IOException, ClassNotFoundException {
		// Each case reads exactly the fields that message type carries, so the connection's next
		// request starts at the right position. A reset closes the connection, and unknown types
		// read nothing more.
		switch (stream.readByte()) {
		case fMulticastConstants.sReset:
			connection.close();
			break;
		case fMulticastConstants.sRetransmittedPacket:
			stream.readByteArray();
			break;
		case fMulticastConstants.sMissedPacketRequest:
			stream.readLong();
			stream.readByteArray();
			break;
		case fMulticastConstants.sChangeEncodingKey:
			stream.readLong();
			stream.readByteArray();
			break;
		case fMulticastConstants.sSessionCookie:
			stream.readByteArray();
			stream.readString();
			break;
		case fMulticastConstants.sExpectingId:
			stream.readLong();
			break;
		default:
			break;
		}
	}

	@Override
	public long reSchedule() {
		return 10000;
	}

	@Override
	public void execute() {
		// Send keepalive check if any servers need a keepalive
		ArrayList<fMulticastServer> servers;
		synchronized (myServers) {
			// Takes a snapshot of the servers so the writes below happen without holding the map
			// lock.
			servers = new ArrayList<fMulticastServer>(myServers.values());
		}
		if (servers.size() > 0) {
			for (fMulticastServer server : servers) {
				server.checkPostExecutionQueue();
				if (!server.isAllSynced()) {
					// Example: last write at 1000 and keep-alive 5000 at time 6001 gives 6000 <
					// 6001, so the marker is sent.
					if (server.getLastWriteTime()
							+ server.getConfig().getKeepAliveTime() < fTimer
								.currentTimeMillis()) {
						// Send
						try {
							OutputStream out = server.getOutputStream();
							// Synchronizing on the stream keeps the marker from interleaving with
							// other writers on the same stream.
							synchronized (out) {
								out.write(fMulticastConstants.sMyMarker);
								out.flush();
							}
						} catch (Exception e) {
							fLogger.println(e);
						}
					}
				}
			}
		}
	}

	@Override
	public String getName() {
		return "Multicast Manager";
	}


}
