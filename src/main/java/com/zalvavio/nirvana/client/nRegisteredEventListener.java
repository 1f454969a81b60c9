package com.zalvavio.nirvana.client;

/**
 * This listener is invoked every time the nEvent is updated via the proxyChannel
 */
public interface nRegisteredEventListener extends nEventListener 
{
	/**
	 * This method is invoked as soon as an event is updated
	 * @param aEvent The updated event with new properties
	 */
	public void update(nConsumeEvent aEvent);
}
