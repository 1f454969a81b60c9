package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

/**
 * An entry in the queue
 */
public final class cRequestObject {

	/**
	 * The originating user connection request
	 */
	final nRequestHandler req;
	/**
	 * The published event
	 */
	final nEvent event;
	/**
	 * The session id of the publishing user
	 */
	final long SessionId;
	
	/**
	 * Response from processing the request
	 */
	boolean response;
	/**
	 * whether the clustering operation has been completed or not
	 */
	boolean completed;
	/**
	 * Passed on unchanged to the state's userRequest.
	 */
	final nHandler originalHandler;

	/**
	 * Created with the specified data
	 */
	public cRequestObject(nRequestHandler handler, nEvent event,
			long sessionId, final nHandler originalHandler) {
		// The submitting thread waits on this object's monitor. The pipeline thread sets response
		// and then notifies.
		this.req = handler;
		this.event = event;
		this.SessionId = sessionId;
		this.originalHandler = originalHandler;
		this.completed = false;
	}
}
