/*
 * Resumed by the multiplexor when its link reconnects, then dropped from its list.
 */
package com.zalvavio.nirvana.server.io;

public interface nFlowResumeCallback {

	public abstract void resume();

}
