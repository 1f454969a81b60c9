/*
 * Keeps HTTP sessions for the servlet plugin in one static registry keyed by session id, shared by
 * every context. createSession builds a session, takes its timeout from the plugin when given an
 * nServletContext, and registers it. locateSession looks a session up and stamps its last access
 * time. A daemon thread started when the class loads scans the registry every ten seconds and
 * drops sessions idle past their timeout. Registry changes lock the registry itself, while
 * attribute access locks the individual session.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.nirvana.server.plugins.Constants;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class nHttpSession implements HttpSession {
	/**
	 * Attribute store, reached only through the synchronized methods below, so reads and writes on
	 * one session are serialized.
	 */
	private Hashtable myAttributes;

	private long myStartTime;

	/**
	 * Updated only by locateSession; the culler measures idleness from it, and isNew compares it
	 * with myStartTime.
	 */
	private long myLastActive;

	private ServletContext myContext;

	private String myId;

	public static final int sDefaultTimeout = 300;

	/**
	 * Seconds of inactivity allowed before the culler removes the session; zero or less means the
	 * session never expires.
	 */
	public int myTimeout = sDefaultTimeout;

	/**
	 * Registry of live sessions by id, shared across all contexts, and also the lock object for
	 * every change to it.
	 */
	private static final Hashtable myKnownSessions = new Hashtable();

	/**
	 * Created when the class loads; its constructor starts the culling thread, so one culler runs
	 * per loaded class.
	 */
	private static SessionCuller myCuller = new SessionCuller();

	public static HttpSession locateSession(String anID) {
		if (anID == null) {
			return null;
		}
		HttpSession myReturn = null;
		synchronized (myKnownSessions) {
			// The access time is stamped inside the lock, so the culler, which holds the same
			// lock, cannot expire the session between lookup and stamp.
			myReturn = (HttpSession) myKnownSessions.get(anID);
			if (myReturn != null) {
				((nHttpSession) myReturn).myLastActive = System
						.currentTimeMillis();
			}
		}
		return myReturn;
	}

	public static Enumeration getIDs() {
		// Ids are copied under the lock into a fresh Vector, so the returned enumeration is a
		// snapshot that later creates or expiries do not change.
		Vector myVec = new Vector();
		Enumeration myEnum = null;
		synchronized (myKnownSessions) {
			myEnum = myKnownSessions.elements();
			while (myEnum.hasMoreElements()) {
				nHttpSession mySess = (nHttpSession) myEnum.nextElement();
				myVec.addElement(mySess.getId());
			}
		}
		return myVec.elements();
	}

	public static HttpSession createSession(ServletContext aContext) {
		nHttpSession mySession = new nHttpSession(aContext);
		synchronized (myKnownSessions) {
			myKnownSessions.put(mySession.getId(), mySession);
		}
		return mySession;
	}

	protected nHttpSession(ServletContext aContext) {
		// Any other kind of context keeps the 300-second default.
		if (aContext instanceof nServletContext)
			myTimeout = ((nServletContext) aContext).getPlugin().getTimeout();
		myAttributes = new Hashtable();
		myStartTime = System.currentTimeMillis();
		myLastActive = myStartTime;
		myContext = aContext;
		// The generator receives the creation time and the context's string form.
		myId = fCookieGenerator.generateHardenedSessionId("", ""+myStartTime, myContext
				.toString());
	}

	/**
	 * Gives the session a new id, under which alone it is found from then on.
	 */
	String changeId() {
		// Removal and re-registration happen under one lock, so a concurrent lookup finds the
		// session under either the old id or the new one. The old id stops working at once.
		synchronized (myKnownSessions) {
			myKnownSessions.remove(myId);
			myId = fCookieGenerator.generateHardenedSessionId("", ""+System.currentTimeMillis(), myContext
					.toString());
			myKnownSessions.put(myId, this);
		}
		return myId;
	}

	public synchronized java.lang.Object getAttribute(java.lang.String aString) {
		return myAttributes.get(aString);
	}

	public synchronized java.util.Enumeration getAttributeNames() {
		return myAttributes.keys();
	}

	public long getCreationTime() {
		return myStartTime;
	}

	public String getId() {
		return myId;
	}

	public long getLastAccessedTime() {
		return myLastActive;
	}

	public int getMaxInactiveInterval() {
		return myTimeout;
	}

	public boolean isMatch(Object aMatch) {
		if (aMatch instanceof nHttpSession) {
			return myId.equals(((nHttpSession) aMatch).myId);
		} else if (aMatch instanceof String) {
			return myId.equals(aMatch);
		}
		return false;
	}

	@Deprecated
	public boolean equals(Object aMatch) {
		return isMatch(aMatch);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, matching equals, which compares ids.
		return (myId == null) ? 0 : myId.hashCode();
	}

	public ServletContext getServletContext() {
		return myContext;
	}

	public HttpSessionContext getSessionContext() {
		return (HttpSessionContext) myContext;
	}

	public synchronized java.lang.Object getValue(java.lang.String aString) {
		return getAttribute(aString);
	}

	public synchronized java.lang.String[] getValueNames() {
		// Synchronized like setAttribute and removeAttribute, so the key count used to size the
		// array cannot change while the array is filled.
		Enumeration myVals = myAttributes.keys();
		String[] myReturn = new String[myAttributes.size()];
		int i = 0;
		while (myVals.hasMoreElements()) {
			myReturn[i] = myVals.nextElement().toString();
			i++;
		}
		return myReturn;
	}

	public void invalidate() {
		synchronized (myKnownSessions) {
			// This only unregisters the session. Its attributes stay, so a caller still holding
			// the object can read them, but locateSession no longer returns it.
			myKnownSessions.remove(myId);
		}
	}

	public boolean isNew() {
		// True until locateSession stamps an access at a later millisecond than creation.
		return (myLastActive == myStartTime);
	}

	public void putValue(java.lang.String aString, java.lang.Object aObject) {
		setAttribute(aString, aObject);
	}

	public synchronized void removeAttribute(java.lang.String aString) {
		myAttributes.remove(aString);
	}

	public void removeValue(java.lang.String aString) {
		removeAttribute(aString);
	}

	public synchronized void setAttribute(java.lang.String aString,
			java.lang.Object aObject) {
		myAttributes.put(aString, aObject);
	}

	public void setMaxInactiveInterval(int anInterval) {
		if ((myTimeout != anInterval)
				&& (anInterval != sDefaultTimeout)) {
				myTimeout = anInterval;
		}
	}

	// Periodically invalidates sessions that have been inactive longer than their timeout
	private static class SessionCuller extends Thread {
		public SessionCuller() {
			super();
			setName("ServletPlugin-Session Monitor");
			setDaemon(true);
			start();
		}

		public void run() {
			while (true) {
				try {
					sleep(10000);
					synchronized (myKnownSessions) {
						Enumeration myVals = myKnownSessions.elements();
						long now = System.currentTimeMillis();
						while (myVals.hasMoreElements()) {
							nHttpSession mySession = (nHttpSession) myVals
									.nextElement();
							// Sessions with a timeout of zero or less are skipped and never
							// expire.
							if (mySession.getMaxInactiveInterval() > 0) {
								// Example: with a 300-second timeout and a last access at time T,
								// the session expires at T + 300000 ms. It is dropped on the first
								// scan after that, up to ten seconds later.
								long expires = (mySession
										.getMaxInactiveInterval() * 1000L)
										+ mySession.getLastAccessedTime();
								long myWhen = expires - now;
								if (myWhen < 0) {
									mySession.invalidate();
								}
							}
						}
					}
				} catch (Throwable e) {
					// Any failure is logged at trace level and the loop continues, so one bad pass
					// does not stop culling.
					Constants.logger.trace(this.getName()
							+ " raised an exception", e);
				}

			}
		}
	}
}
