/*
 * Immutable value holding an event id with its redelivery count, both fixed at construction.
 */
package com.zalvavio.nirvana.server.store.durable;

public class nEventAllocationData {
	private final long myEventId;
	private final long myRedeliveryCount;
	
	public nEventAllocationData(long eventId, long redeliveryCount) {
		myEventId = eventId;
		myRedeliveryCount = redeliveryCount;
	}
	
	public long getEventId() {
		return myEventId;
	}
	
	public long getRedeliveryCount() {
		return myRedeliveryCount;
	}
}
