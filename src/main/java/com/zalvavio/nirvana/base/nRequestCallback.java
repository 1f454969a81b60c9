package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Set on a request event (nEvent.setCallback) to be told of the response to it instead of
 * waiting for it.
 */
public interface nRequestCallback
{
	/**
	 * @param request the request event the callback was set on
	 * @param response the event delivered in response to it
	 */
	public void response(nEvent request, nEvent response);
}
