package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps admin realm state in step with the session's disconnects and reconnects.
 */
final class nPkgReconnectHandler implements nReconnectHandler ,nPkgCloseListener {
	private nRealmNode myRealm;

	/**
	 * Drops the realm reference once that realm is closed.
	 */
	public void closed(nRealmNode n){
		if (n.equals(myRealm))
			myRealm  = null;
	}
	/**
	 * Creates a new nPkgReconnectHandler object
	 *
	 * @param me nRealmNode
	 */
	public nPkgReconnectHandler(final nRealmNode me) {
		myRealm = me;
	}
	

	/**
	 * Method invoked when a reconnect attempt has failed
	 *
	 * @param rnSession nSession
	 *
	 * @return boolean true to keep trying to reconnect to the session otherwise false to abort reconnect attempts
	 */
	public boolean tryAgain(final nSession rnSession) {
		// Always true, so reconnect attempts never stop from this side.
		return true;
	}

	/**
	 * Method invoked when the nSession has gone down and will be trying to reconnect
	 *
	 * @param rnSession nSession
	 */
	public void disconnected(final nSession rnSession) {
		// A closed realm needs no teardown.
		if (myRealm.isClosed)
			return;

			myRealm.triggerUpdates("update", false);
		
		if (myRealm.isConnected()) {
			myRealm.triggerUpdates(null, false);
			myRealm.myNoOfRealms = 0;
		}

		// Every connection's users are told to drop it before the connection table is replaced. A
		// failing listener is skipped so the other users and connections are still processed.
		final Enumeration myConnectionsEnum = myRealm.myConnections.elements();

		while (myConnectionsEnum.hasMoreElements()) {
			final nConnectionDetails conn = (nConnectionDetails) myConnectionsEnum.nextElement();

			try {
				myRealm.myListener.delConnection(conn.getId(), conn.myData.wasClosedByClient);

				final Enumeration myUsers = conn.myData.myUsers.keys();

				while (myUsers.hasMoreElements()) {
					final Object ob = myUsers.nextElement();

					if (ob instanceof nLeafNode) {
						final nLeafNode tmp = (nLeafNode) ob;

						try {
							tmp.myListener.delConnection(conn.getId());
						} catch (Throwable t2) {
						}
					}

					if (ob instanceof nServiceNode) {
						final nServiceNode tmp = (nServiceNode) ob;

						try {
							tmp.myListener.del(conn);
						} catch (Throwable t2) {
						}
					}
				}

				// Clears the connection's users so nothing is removed twice.
				conn.myData.myUsers = new Hashtable();
			} catch (Throwable t) {
			}
		}

		// The table is replaced only after all listeners have been told.
		myRealm.myConnections = new Hashtable();
		myRealm.handleDisconnect();
	}

	/**
	 * Method invoked when a session has reconnected to a realm
	 *
	 * @param rnSession nSession
	 */
	public void reconnected(final nSession rnSession) {
		// A realm closed while disconnected does not resume. The new session is closed instead.
		if (myRealm.isClosed) {
			try {
				nSessionFactory.close(rnSession);
			} catch (nIllegalArgumentException e) {
			}

			return;
		}

		if (myRealm.isConnected())
			myRealm.triggerUpdates("update", false);

		myRealm.handleReconnect();

		// Interface and zone failures are logged, but the cluster refresh and namespace check
		// still run.
		try {
			myRealm.getInterfaceManager().reloadInterfaces();
			myRealm.getZoneManager().reconnected();
		} catch (Exception e) {
		    fLogger.log.report(fLogger.sFailure,e);
		}
		
		// starts itself as a daemon thread
		new nClusterRefresh();
		VMHelper.allocateThread(new nPkgValidateNamespace(myRealm)).start();
		
		return;
	}	
	
	/**
	 * A daemon thread that runs processCluster away from the reconnect callback.
	 */
	private class nClusterRefresh extends Thread
    {

        public nClusterRefresh()
        {
            super();
            setDaemon(true);
            start();
        }

        public void run()
        {
            try
            {
              myRealm.processCluster();

            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure,e);
            }
        }
    }
}
