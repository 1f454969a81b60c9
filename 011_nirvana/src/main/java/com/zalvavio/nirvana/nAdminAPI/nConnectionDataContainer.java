/*
 * Holds the live status of one client connection, which nConnectionDetails reads field by field.
 * The constructor stores the connection identity and registers the container as a close listener
 * on its realm node. Each update copies the counters and times from a status event, turns event
 * ids into names, then notifies observers. A realm close event clears the realm reference, and
 * close() removes the listener registration.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.ConnectionFactory;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.nAdmin.nConnectionStatus;

import java.util.Hashtable;
import java.util.Observable;

class nConnectionDataContainer extends Observable implements nPkgCloseListener
{
  protected String myId;
  protected String[] mySubject;
  protected String myProtocol;
  protected String myJavaVersion;
  protected String myOSVersion;
  protected String myOSName;
  protected String myBuildName;
  protected String myBuildDate;
  protected long myEventTx;
  protected long myEventRx;
  protected long myByteTx;
  protected long myByteRx;
  protected long myLastTxTime;
  protected long myLastRxTime;
  protected int myQueueSize;
  protected long myUpTime;
  protected int myLatency;
  protected String myLastTxEvent;
  protected String myLastRxEvent;
  /**
   * Maps each bound node to the selector string set up for this connection.
   */
  protected Hashtable<nNode, String> myUsers= new Hashtable<nNode, String>();
  protected nRealmNode myRealm;  
  protected boolean wasClosedByClient= false;
  protected boolean isMulticastEnabled = false;
  protected String mySessionName;
  
  public void closed(nRealmNode node)
  {
    // The realm reference is cleared only when the closing node is this container's own realm.
    if (node.equals(myRealm))
    {
      myRealm= null;
    }
  }
  
  protected nConnectionDataContainer(String id, String[] subject, String protocol, nRealmNode realm, String javaVersion, String osVersion, String osName, String buildName, String buildDate, boolean isMulticast, String connectionName)
  {
    myId= id;
    mySubject= subject;
    myProtocol= protocol;
    myRealm= realm;
    myJavaVersion= javaVersion;
    myOSVersion= osVersion;
    myOSName= osName;
    myBuildName= buildName;
    myBuildDate= buildDate;
    isMulticastEnabled = isMulticast;
    // The listener is only registered when a realm is given; close() removes the same
    // registration.
    if (myRealm != null)
    {
      myRealm.addCloseListener(this);
    }
    mySessionName = connectionName;
  }
    
  protected void update(nConnectionStatus event)
  {
    myQueueSize = event.getQueueSize();
    myUpTime = event.getUptime();
    myByteTx = event.getSentBytes();
    myLastTxTime = event.getSentTime();
    myEventTx = event.getSentCount();
    myByteRx = event.getReceivedBytes();
    myLastRxTime = event.getReceivedTime();
    myEventRx = event.getReceivedCount();

    // Event ids are resolved to names through the connection factory; an id with no matching event
    // leaves the name null.
    nEventFactory ef= ConnectionFactory.getConnectionFactory().getFactory(true, ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE);
    myLastTxEvent= (ef.getEvent(event.getSentEventId())!=null)?ef.getEvent(event.getSentEventId()).getEventName():null;
    myLastRxEvent= (ef.getEvent(event.getReceivedEventId())!=null)?ef.getEvent(event.getReceivedEventId()).getEventName():null;
    myLatency= event.getLatency();
		// Observable only notifies once setChanged has been called; observer exceptions are logged
		// so update itself does not throw.
		setChanged();
		try {
			notifyObservers();
		} catch (Exception ex) {
			nConstants.logger.fatal(ex);
		}
  }

  public void close()
  {
    if (myRealm != null)
    {
      myRealm.delCloseListener(this);
    }
  }
}
