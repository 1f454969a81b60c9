/*
 * Base event factory for a protocol connection that tracks outstanding requests. startRequest
 * files an event under a new int id and completeRequest removes it, with every map access
 * synchronized on the map. Id-based event lookup is stubbed out, returning 0 or null.
 * getConnection reaches the connection through the user manager set by setUserManager.
 */
package com.zalvavio.nirvana.server.api.protocol;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.nirvana.server.cUserRequestManager;

import java.util.Iterator;

public abstract class ProtocolEventFactory extends fBaseEventFactory {

	protected final Long2ObjectOpenAddressingHashMap<fBaseEvent> myRequests = new Long2ObjectOpenAddressingHashMap<fBaseEvent>();
	private int myRequestId = 0;
	private cUserRequestManager userManager;
	
	public void close(final boolean report) {
		// Nothing is printed unless report is true, and the map is left as it is either way.
		if (report) {
			synchronized (myRequests) {
				if (myRequests.size() != 0) {
					System.err.println("Outstanding requests:"+myRequests.size());
					for (int i=0; i < myRequests.size(); ++i) {
						Iterator<fBaseEvent> it = myRequests.values().iterator();
						while (it.hasNext()) {
							fBaseEvent event = it.next();
							System.err.println("\t Outstanding Request:"+event.getClass().toString());
						}
					}
				}
			}			
		}
	}

	public int startRequest(final fBaseEvent event) {
		synchronized (myRequests) {
			// Ids count up from 0 for each factory; after Integer.MAX_VALUE the int counter wraps
			// to negative values.
			int reqId = myRequestId++;
			myRequests.put(reqId, event);
			return reqId;
		}
	}
	
	public fBaseEvent completeRequest(final long requestId) {
		synchronized (myRequests) {
			return myRequests.remove(requestId);
		}
	}
	
	public int getRequestQueueSize() {
		synchronized (myRequests) {
			return myRequests.size();
		}
	}
	
	@Override
	public int getEventId(final fBaseEvent event) {
		return 0;
	}

	@Override
	public fBaseEvent getEvent(final int eventId) {
		return null;
	}

	@Override
	public boolean isMulticastEnabled() {
		return false;
	}

	public abstract boolean isQueueRequired();
	
	public fBaseConnection getConnection() {
		// Both the user manager and its handler must be set; otherwise the result is null.
		if (this.userManager != null && this.userManager.getHandler() != null) {
			return this.userManager.getHandler().getConnection();
		} else {
			return null;
		}
	}
	
	public void setUserManager(final cUserRequestManager userManager) {
		this.userManager = userManager;
	}
	
	public cUserRequestManager getUserManager() {
		return userManager;
	}
}
