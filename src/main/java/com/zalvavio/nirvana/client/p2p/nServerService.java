package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Server side of a peer-to-peer service. It listens on a per-service queue for client connections,
 * turns each new connection into an nService handed out by accept(), and routes queued events to
 * the service they belong to.
 */
@Deprecated
public final class nServerService implements nEventListener {
	/**
	 * This is the underlying queue which is created to listen on for client
	 * connections.
	 */
	private nQueue myServiceQ;
	/**
	 * The connection listener for new client connections
	 */
	private nChannelConnectionListener myListener;
	/**
	 * When a new client connection is established the service is pushed into
	 * the queue for processing
	 */
	private final Queue<nService> myServiceQueue;
	/**
	 * The session for this service
	 */
	protected nSession mySession;
	/**
	 * The list of services currently running in this server.
	 */
	protected final LinkedHashMap<String, nService> myServices;
	/**
	 * The ids of the local services currently running in this server.
	 */
	private final LinkedHashMap<Long, Long> myLocalServices;
	/**
	 * The user name passed to each service created by this server
	 */
	private String myUsername;
	private nServiceInfo myServiceInfo;
	private boolean isRunning = true;
	private ChannelSubscriber mySubscriber;
	private nChannel myMasterChannel;
	private String mySelector = "";
	/**
	 * The reader of the service queue for this server's own events, destroyed by close()
	 */
	private nQueueReader myReader;

	/**
	 * Accept a connection for this service
	 * 
	 * @return a service object which controls the subscription to the client
	 * @throws IOException
	 *             thrown if the service has been closed
	 */
	public nService accept() throws IOException {
		if (myServiceQueue != null) {
			synchronized (myServiceQueue) {
				// The loop re-checks the size after each wakeup, so a wakeup with nothing queued
				// goes back to waiting unless the server has been closed. An interrupt is logged
				// and the wait continues.
				while (myServiceQueue.size() == 0 && isRunning) {
					try {
						myServiceQueue.wait();
					} catch (final Exception e) {
						fLogger.println(fLogger.sFailure, e);
					}
				}
			}

			final nService pop = myServiceQueue.pop();
			if (pop != null) {
				return pop;
			}
		}
		throw new IOException("Service has been closed");
	}

	/**
	 * Selectors of every server sharing a session, keyed by that session. The master-channel
	 * subscription always uses all of them joined with OR, so a server opening or closing has to
	 * rebuild the combined selector.
	 */
	private static Hashtable<nSession, List<String>> myList = new Hashtable<nSession, List<String>>();
	/**
	 * Closes this service down
	 */
	public void close() {
		// Cleared first, so that any close(nService) call made during the teardown below skips map
		// removal and sends no close command.
		isRunning  = false;
		final StringBuilder sb = new StringBuilder();
		final List<String> list = myList.get(mySession);
		// This server's selector is dropped. The remaining selectors are joined with OR, and the
		// master subscription is re-added only if any remain.
		if(list != null) {
			for(int i=0; i<list.size(); i++) {
				if(list.get(i).equals(mySelector)) {
					list.remove(i);
					break;
				}
			}
			for(int i=0; i<list.size(); i++) {
				sb.append(list.get(i));
				if(i < list.size() - 1) {
					sb.append(OR);
				}
			}
		}
		try {
			myServiceQ.removeConnectionListener(myListener);
			if (myReader != null) {
				nQueue.destroyReader(myReader);
			}
			myMasterChannel.removeSubscriber(mySubscriber);
			if(list!=null && list.size()>0) {
				myMasterChannel.addSubscriber(mySubscriber, sb.toString());
			}
		} catch (final nSessionPausedException e) {
		} catch (final nUnexpectedResponseException e) {
		} catch (final nRequestTimedOutException e) {
		} catch (final nSessionNotConnectedException e) {
		} catch (final nChannelNotFoundException e) {
		} catch (final nSelectorParserException e) {
		} catch (final nSecurityException e) {
		} catch (final nIllegalArgumentException e) {
		} catch (final nChannelAlreadySubscribedException e) {}

		// Services accepted from the network but never taken by accept() are closed here.
		while (myServiceQueue.size() != 0) {
			final nService pop = myServiceQueue.pop();
			if (pop != null) {
				try {
					pop.close();
				} catch (final Exception e) {
				}
			}
		}
		synchronized (myServiceQueue) {
			myServiceQueue.notifyAll();
		}

		for (final nService service : myServices.values()) {
			try {
				service.close();
			} catch (final Exception e) {
				fLogger.println(fLogger.sFailure, e);
			}
		}
		myServices.clear();
		synchronized (myLocalServices) {
			myLocalServices.clear();
		}

		fLogger.println(fLogger.sFailure, "nServerService : Closed all service");
	}

	/**
	 * Constructs a new server to accept incoming connections.
	 * 
	 * @param info
	 *            the name and description of the service
	 * @param chanAttrs
	 *            the attributes of the master channel to listen on for clients
	 * @param sessName
	 *            the user name passed to the services created
	 * @throws nBaseClientException
	 */
	protected nServerService(nServiceInfo info, final nChannelAttributes chanAttrs, final String sessName)
			throws nBaseClientException {
		this(info, chanAttrs, sessName, -1L);
	}

	/**
	 * Constructs a new server to accept incoming connections.
	 * @param info
	 *            the name and description of the service
	 * @param chanAttrs
	 *            the attributes of the master channel to listen on for clients
	 * @param sessName
	 *            the user name passed to the services created
	 * @param maxQueueSize the size of the service queues which handle incoming requests
	 * @throws nBaseClientException
	 */
	nServerService(final nServiceInfo info, final nChannelAttributes chanAttrs, final String sessName,
			final long maxQueueSize) throws nBaseClientException {
		this(info, chanAttrs, sessName, maxQueueSize, 1000L);
	}
	
	/**
	 * Constructs a new server to accept incoming connections
	 * 
	 * @param servInfo
	 *            the name and description of the service
	 * @param chanAttrs
	 *            the attributes of the master channel to listen on for clients
	 * @param sessName
	 *            the user name passed to the services created
	 * @param maxQueueSize the size of the service queues which handle incoming requests
	 * @param millis how long to wait for a first connection
	 * @throws nBaseClientException
	 */
	private nServerService(final nServiceInfo servInfo, final nChannelAttributes chanAttrs, final String sessName,
			final long maxQueueSize, final long millis) throws nBaseClientException {
		synchronized (this) {
			myServices = new LinkedHashMap<String, nService>();
			myLocalServices = new LinkedHashMap<Long, Long>();
			myServiceInfo = servInfo;
			myUsername = sessName;
			mySession = servInfo.getSession();
			myServiceQueue = new Queue<nService>();
			final String chName = "/-p2p/services/" + servInfo.getName();

			final nChannelAttributes myServiceQAttrs = new nChannelAttributes(chName, 0, nP2PConstants.sChannelTimeout,
					4);
			try {
				// An existing queue is reused but purged first, so nothing left from an earlier
				// run gets delivered.
				myServiceQ = mySession.findQueue(myServiceQAttrs);
				myServiceQ.purge();
			} catch (final nChannelNotFoundException e) {
				myServiceQ = mySession.createQueue(myServiceQAttrs, maxQueueSize);
			} catch (final nIllegalChannelMode e) {
				mySession.deleteChannel(myServiceQAttrs);
				myServiceQ = mySession.createQueue(myServiceQAttrs, maxQueueSize);
			} catch (final Exception e) {
				throw new nBaseClientException(e.getMessage());
			}

			myMasterChannel = mySession.findChannel(chanAttrs);
			String stringSelector = "Name = `" + myServiceInfo.getName() + "' AND Desc = `" + myServiceInfo.getDescription() + "' AND Type = " + myServiceInfo.getType();
			mySelector = stringSelector;
			mySubscriber = new ChannelSubscriber();
			// Another server already uses this session, so the subscription gets this selector
			// OR-ed onto the existing ones. For example, services A and B give "Name = `A' AND
			// Desc = `d' AND Type = 1 OR Name = `B' AND Desc = `d' AND Type = 1".
			final List<String> list = myList.get(mySession);
			if(list != null) {
				myMasterChannel.removeSubscriber(mySubscriber);
				final StringBuilder sb = new StringBuilder();
				for(final String str : list) {
					sb.append(str);
					sb.append(OR);
				}
				list.add(mySelector);
				sb.append(mySelector);
				stringSelector = sb.toString();
			} else {
				final List<String> newlist = new ArrayList<String>();
				newlist.add(mySelector);
				myList.put(mySession, newlist);
			}
			try {
				myMasterChannel.addSubscriber(mySubscriber, stringSelector);
			} catch (final Exception e) {
				fLogger.println(fLogger.sWarning, "nServerService : Exception subscribing to " + myMasterChannel.getName() + " : "
						+ e.getMessage());
			}
			myListener = new ServiceListener();

			try {
				myServiceQ.addConnectionListener(myListener);
			} catch (final Exception e) {
				fLogger.println(fLogger.sWarning, "nServerService : Exception adding connection listener to " + myServiceQ.getName()
						+ " : " + e.getMessage());
			}

			try {
				// This reader's own connection shows up with this exact filter, and
				// handleNewConnection ignores it by matching the same string.
				myReader = myServiceQ.createAsyncReaderPrevious(new nQueueReaderContext(this,
						"server is NOT NULL and server = true"));
				
			} catch (final Exception e) {
				fLogger.println(fLogger.sWarning, "nServerService : Exception adding server subscrition to service channel "
						+ myServiceQ.getName() + " : " + e.getMessage());

			}
			
			// Blocks for up to millis (1000 by default) or until any handleNewConnection notifies.
			// MUTEX is static, so a connection on any server wakes whichever constructor is
			// waiting.
			try {
				synchronized(MUTEX) {
					MUTEX.wait(millis);
				}
			} catch (final InterruptedException e){}
		}
	}

	/**
	 * Closes the specified service and removes it from the server.
	 * 
	 * @param s
	 *            the service to close
	 */
	void close(final nService s) {
		// After close() only a log line is written. The service's ids and maps are left as they
		// are.
		if (isRunning) {
			synchronized (myServices) {
				for (final Iterator i = myServices.values().iterator(); i.hasNext();) {
					final nService service = (nService) i.next();

					if (service == s) {
						i.remove();
						break;
					}
				}
			}
			synchronized (myLocalServices) {
				myLocalServices.remove(Long.valueOf(s.getId()));
			}
			final long id = s.getId();
			final long remoteId = s.getRemoteId();
			sendClose(remoteId);
			// Removes queued messages for either id. An id of 5 and a remote id of 9 give
			// "nrvP2P.id = 5 OR nrvP2P.id = 9".
			final String sSelector = "nrvP2P.id" + " = " + id + " OR " + "nrvP2P.id" + " = "
			+ remoteId;
			try{myServiceQ.purge(sSelector);}catch(final Exception e){}
			} else {
				try {
					fLogger.println(fLogger.sLog,"Failed to close for "+s.getServiceInfo().getSubject()[0]);
				} catch(final Throwable t){

				}
		}
		if (fLogger.canLog(fLogger.sSuccess)) {
			fLogger.println(fLogger.sSuccess, "nStreamService : Closed service");
		}
	}

	/**
	 * Handles a new connection event
	 * 
	 * @param consumerId
	 *            the id of the connection
	 * @param subj
	 *            the subject location for this consumer
	 * @param filter
	 *            the filter used by this consumer
	 */
	private void handleNewConnection(final String consumerId, final String[] subj, final String filter) {
		if (filter.equalsIgnoreCase("server is NOT NULL and server = true")) {
			return;
		}
		// The local id is the number after the first '=' that follows "nrvP2P.id". For "nrvP2P.id
		// = 42" it is 42. If there is no such text, or the remainder is not a bare number, it
		// stays 0.
		long locId = 0L;
		try {
			final int i = filter.indexOf("nrvP2P.id");
			if (i != -1) {
				final int e = filter.indexOf('=', i);
				locId = Long.parseLong(filter.substring(e + 1).trim());
			}
		} catch (final Exception ex) {
		}
		if (nP2PConstants.debug) {
			fLogger.println(fLogger.sAudit, "P2PServer: Underlying connection established [ ID:" + consumerId + " Filter:" + filter
					+ "]");
		}
		// Connections whose id belongs to a service created here are not treated as new clients.
		// MUTEX is still notified below.
		final boolean isLocal;
		synchronized (myLocalServices) {
			isLocal = myLocalServices.get(Long.valueOf(locId)) != null;
		}
		if (!isLocal) {

			if (filter.contains("nrvP2P.id")) {
				try {
					final nServiceInfo si = new nServiceInfo(consumerId, subj, filter, myServiceInfo);
					nService newSes = null;

					// Reconnect path: a service whose remote id matches the filter keeps running
					// and only takes the new connection's info. It is re-keyed under the new id
					// while holding the lock.
					if (myServices.size() != 0) {
						final long reconRem = nService.parseRemoteId(filter);
						// A snapshot is scanned so the lock is not held for the whole search.
						final Vector<nService> vect = new Vector<nService>();
						synchronized (myServices) {
							for (final nService sess : myServices.values()) {
								vect.add(sess);
							}
						}
						for (int i = 0; i < vect.size(); i++) {
							final nService sess = vect.elementAt(i);
							if (sess.getRemoteId() == reconRem) {
								synchronized (myServices) {
									sess.stopTimeOut();
									myServices.remove(sess.getServiceInfo().getId());
									sess.setServiceInfo(si);
									myServices.put(sess.getServiceInfo().getId(), sess);
								}
								if (nP2PConstants.debug) {
									fLogger.println(fLogger.sAudit, "P2PServer: nService reconnected, " + consumerId);
								}
								fLogger.println(fLogger.sInformative, "P2PServer: nService reconnected, " + consumerId);
								return;
							}
						}
					}
					// Type 1 builds an event service and type 0 a stream service. Any other type
					// leaves newSes null.
					if (myServiceInfo.getType() == nServiceFactory.nEventServiceType) {
						if (nP2PConstants.debug) {
							fLogger.println(fLogger.sAudit, "P2PServer: Creating new event service for " + si.getName());
						}
						newSes = new nEventService(si, this, myUsername, false);
					} else if (myServiceInfo.getType() == nServiceFactory.nStreamServiceType) {
						if (nP2PConstants.debug) {
							fLogger.println(fLogger.sAudit, "P2PServer: Creating new stream service for " + si.getName());
						}
						newSes = new nStreamService(si, this, myUsername, false);
					}

					// notify wakes one thread blocked in accept().
					synchronized (myServiceQueue) {
						myServiceQueue.put(newSes);
						myServiceQueue.notify();
					}
					fLogger.println(fLogger.sInformative, "P2PServer: nService created, " + consumerId);
				} catch (final Exception e) {
					fLogger.println(fLogger.sFailure, e);
				}
			} else {

				final StringBuilder sb = new StringBuilder();
				for (final String s : subj) {
					sb.append(s);
				}
				fLogger.println(fLogger.sFailure, "P2PServer: Ignoring unknown connections " + consumerId + ", " + sb.toString()
						+ ", " + filter);
			}
		}
		synchronized(MUTEX) {
			MUTEX.notify();
		}
	}

	/**
	 * Adds the service to this server's service lists, closing any existing
	 * service registered under the same id
	 * 
	 * @param s
	 *            the service found to be added to the local service list
	 */
	protected void updateServiceList(final nService s) {
		// A service already registered under the same id is closed before the new one takes its
		// place.
		final nService sesh = myServices.get(s.getServiceInfo().getId());
		if (sesh != null) {
			if (nP2PConstants.debug) {
				fLogger.println(fLogger.sAudit,
						"P2PServer: Found old service closing and removing to be replaced by new "
								+ s.getServiceInfo().getName());
			}
			close(sesh);
		}
		synchronized (myServices) {
			try {
			myServices.put(s.getServiceInfo().getId(), s);
			} catch(final Exception e) {
			 fLogger.println(fLogger.sAudit, "P2PServer: Caught exception "+e.getMessage());
			}
		}
		try {
			synchronized (myLocalServices) {
				myLocalServices.put(Long.valueOf(s.getId()), Long.valueOf(s.getId()));
			}
		} catch (final Exception e) {
			
		}

	}

	/**
	 * Handles a delete connection event
	 * 
	 * @param consumerId
	 *            the id of the connection
	 */
	private void handleDelConnection(final String consumerId) {
		// Not-open services are closed on the common thread pool. Open ones either start a
		// reconnect timeout or are closed at once, depending on nP2PConstants.waitForReconnect.
		if(myServices.get(consumerId) == null) {
			return;
		}
		final nService sesh = myServices.get(consumerId);
		if (sesh != null) {
			if (nP2PConstants.debug) {
				fLogger.println(fLogger.sAudit, "P2PServer: Closing service for " + sesh.getServiceInfo().getName());
			}
			try {
				if (!sesh.isOpen) {
					if (nP2PConstants.debug) {
						fLogger.println(fLogger.sAudit, "P2PServer: Queueing close handler for service "
								+ sesh.getServiceInfo().getName() + " ");
					}
					fThreadPool.getCommonThreadPool().addTask(new CloseConnection(sesh));
				} else {
					if (nP2PConstants.waitForReconnect) {
						if (nP2PConstants.debug) {
							fLogger.println(fLogger.sAudit, "P2PServer: Starting time out for service "
									+ sesh.getServiceInfo().getName() + " ");
						}
						sesh.startTimeOut();
					} else {
						if (nP2PConstants.debug) {
							fLogger.println(fLogger.sAudit, "P2PServer: Closing service " + sesh.getServiceInfo().getName() + " ");
						}
						sesh.close();
					}
					fLogger.println(fLogger.sInformative, "P2PServer: nService disconnected, waiting for reconnect, "
							+ consumerId);
					return;
				}
			} catch (final Exception e) {
				fLogger.println(fLogger.sInformative, "P2PServer: nService closed, " + consumerId);
				return;
			}
		} else {
			fLogger.println(fLogger.sInformative, "P2PServer: Unable to locate service " + consumerId);
		}
	}

	private final class ServiceListener implements nChannelConnectionListener {
		/**
		 * Instantiates a new serverlistener.
		 */
		public ServiceListener() {
		}

		/**
		 * @see nChannelConnectionListener#newConnection
		 */
		public final void newConnection(final String consumerId, final String[] subject, final String selector,
				final String publisherName, final String publisherHost, final String userObject,
				final String serverName, final String connectionId, final String protocol, final String transport,
				final boolean encryption, final boolean reconnect) {
			handleNewConnection(consumerId, subject, selector);
		}

		/**
		 * @see nChannelConnectionListener#delConnection(java.lang.String)
		 */
		public final void delConnection(final String consumerID) {
			handleDelConnection(consumerID);

		}
	}

	/**
	 * Routes an incoming event to the service it belongs to, optionally
	 * sending a reset to the client if no service is found.
	 * 
	 * @param evt
	 *            nConsumeEvent
	 */
	public void go(final nConsumeEvent evt) {
		try {
			// Up to two lookups with a pause of sUnclaimedClientWait between them. When the wait
			// is 0, attempt starts at 1, so there is only one lookup and no sleep.
			final long exponent = 2;
			long attempt = 0;
			if (nP2PConstants.sUnclaimedClientWait == 0) {
				attempt = exponent - 1;
			}
			final long remoteId = evt.getProperties().getLong("nrvP2P.remoteId");
			final long locId = evt.getProperties().getLong("nrvP2P.id");
			while(attempt < exponent) {
				nService serv = null;
				synchronized (myServices) {
					for (final nService s : myServices.values()) {
						// Matches on either the remote id or the local id of the event.
						if (s.getRemoteId() == remoteId || s.getId() == locId) {
							serv = s;
							break;
						}
					}
				}
				if (serv != null) {
					if (attempt != 0 && nP2PConstants.sUnclaimedClientWait != 0) {
						fLogger.println(fLogger.sInformative, "\tService found on next loop for RemID :\t" + remoteId + "\t LocID :\t" + locId + " on attempt "+attempt);
					}
					serv.go(evt);
					return;
				}
				attempt++;
				fLogger.println(fLogger.sInformative, "\tNot found service for RemID :\t" + remoteId + "\t LocID :\t" + locId + " on attempt "+attempt);
				if(attempt < exponent && nP2PConstants.sUnclaimedClientWait != 0) {
					Thread.sleep(nP2PConstants.sUnclaimedClientWait);
				}
			}

			// No service claimed the event, so the client can optionally be told to reset.
			if (nP2PConstants.sSendReset) {
				sendReset(remoteId, locId);
			}
			if(evt.getAttributes().getPublisherName()!= null ) {
				String pub = fStringByteConverter.convert(evt.getAttributes().getPublisherName());
				if(evt.getAttributes().getPublisherHost()!=null) {
					pub += "@"+fStringByteConverter.convert(evt.getAttributes().getPublisherHost());
				}
				fLogger.println(fLogger.sInformative, "\tNot found service for RemID :\t" + remoteId + "\t LocID :\t" + locId + " sending reset to client, received from "+ pub);
			}else {
				fLogger.println(fLogger.sInformative, "\tNot found service for RemID :\t" + remoteId + "\t LocID :\t" + locId + " sending reset to client");
			}
		} catch (final Throwable t) {
			if (nP2PConstants.debug) {
				fLogger.println(fLogger.sAudit, "P2PServer: Caught exception " + t.getMessage());
			}
		}
	}

	/**
	 * Sends a reset message to the client
	 * @param remoteId the remote id to tell the client we are looking for
	 * @param locId the local id to notify the client which client id was requested
	 */
	private void sendReset(long remoteId, long locId) {
		final nEventProperties props = new nEventProperties();
		// Command 500 with id set to the remote id. connId tells the client which local id it
		// asked for.
		props.put( "nrvP2P.cmd" , 500 );
		props.put( "nrvP2P.id" , remoteId );
		props.put("nrvP2P.connId", locId); // Client Ref
		props.put("nrvP2P.remoteId", remoteId);
		final nConsumeEvent evt = new nConsumeEvent(props, new byte[0]);
		try {
			myServiceQ.push(evt);
		} catch (final Exception e) {
			fLogger.println(fLogger.sFailure,e);
		}
	}
	
	/**
	 * Sends a close message for the given remote id to the client
	 */
	private void sendClose(long remId) {
		final nEventProperties props = new nEventProperties();
		// Command 1999 addressed by the remote id.
		props.put( "nrvP2P.cmd" , 1999);
		props.put( "nrvP2P.id" , remId );
		final nConsumeEvent evt = new nConsumeEvent(props, new byte[1]);
		try {
			myServiceQ.push(evt);
		} catch (final Exception e) {		}
	}
	
	/**
	 * One-shot pool task (reQueue is false) that closes and shuts down a service, but only while
	 * it is open or waiting to close.
	 */
	static final class CloseConnection implements fTask {
		private final nService myService;

		public CloseConnection(final nService s) {
			myService = s;
		}

		public boolean reQueue() {
			return false;
		}

		public void execute() {

			try {
				if (myService.isOpen || myService.closeWait) {
					myService.close();
					myService.shutdown();
				}
			} catch (final Exception e) {
				fLogger.println(fLogger.sFailure, e);
			}
		}
	}
	private static final String OR = " OR ";
	private static final Object MUTEX = new Object();
	
	/**
	 * Discards every event delivered from the master channel.
	 */
	private static final class ChannelSubscriber implements nEventListener {
		public void go(final nConsumeEvent evt) {
		}
	}

}
