package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

/**
 * Called when a connection has been established.
 */
public interface nConnectionCallback {
	/**
	 * Process a new connection. 
	 * @param remoteName the remote realm name
	 * @param subj the subject for the remote session to tlrSession
	 */
	void connected(nSecureRealm remoteName,fSubject subj,String connectionId);

	/**
	 * Receives the realm whose connection has closed. The zone monitor drops its connection by
	 * that realm's name.
	 */
	void disconnected(nSecureRealm remoteName);

}
