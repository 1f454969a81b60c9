package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.io.fLoopConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nConstants;

/**
 * Per-session read loop that fetches events from the connection and hands them to the session.
 */
class EventProcessingThread extends Thread
{
	private nSession mySession;
	private volatile boolean exit = false;
	private volatile boolean isWaiting = false;

	EventProcessingThread( nSession session )
	{
		mySession=session;
		setThreadNamed("" + mySession.getUniqueClientAllocatedID());

		setDaemon(mySession.isRunLoopDaemon);
		
		// Loop connections deliver events through a handler instead of a read thread
		if (mySession.myConnection instanceof fLoopConnection)
		{
			// Loop connections get a handler and no thread is started. If registration fails, the
			// constructor returns with neither a handler nor a running thread.
			LoopEventCallback callback = new LoopEventCallback(mySession);
			try
			{
				((fLoopConnection)mySession.myConnection).registerHandler(callback);
			}
			catch (Exception e)
			{
				return;
			}
		}
		else
		{
			this.start();
		}
	}
	
	private void setThreadNamed(String postFix)
	{	
		this.setName("NirvanaReadThread " + postFix);
	}
	
	/**
	 * returns a boolean indicating if the thread is waiting for a connection or not
	 * @return boolean indicating if the thread is waiting
	 */
	public boolean isWaiting()
	{
		return isWaiting;
	}
	/**
	 * Set a boolean waiting indicator
	 * @param waiting indicating if we are waiting for a connection or not
	 */
	public void setWaiting( boolean waiting )
	{
		isWaiting = waiting;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		fLogger.println(fLogger.sWarning, "Event processing thread named \""+getName()+"\" started");
		// The loop ends when the session clears canRun or setExit is called.
		while(mySession.canRun && !mustExit())
		{
			try {

				// If the session has no connection (mySession.canRun should == true in this scenario)
				if(mySession.myConnection==null && !mySession.isInitialised)
				{
					setWaiting( true );
					// setWaiting does not notify, so a change is seen within about one second
					// through the timed wait.
					while( isWaiting() && !mustExit() )
					{
						synchronized(this)
						{
							try
							{
								wait(1000);
							}
							catch (InterruptedException e)
							{
								;//Nothing to do here.
							}
						}
					}
				}
				//if paused release read thread resources to buffer and sleep ...
				else if(mySession.isPaused)
				{
					// Polls every 500 ms while paused instead of reading.
					Thread.sleep(500);
				}
				else if(mySession.myConnection != null && mySession.myConnection.isAlive()==true)
				{
					// Blocking read. The result is cast to nEvent.
					mySession.processEvent((nEvent) mySession.myConnection.read());
				}
				else if (mySession.gotSecurityExc && (nConstants.doReconnectAfterACLRevoked() == false)) 
				{
					fLogger.println( fLogger.sFailure, "User=" + mySession.myUsername + " not authorised on Realm Server, stopping runloop - " +  mySession.getLocalPort() + " => " + mySession.myAttributes);
					// Stops the loop for good instead of reconnecting after the security failure.
					mySession.canRun = false;
				}
				else if(mySession.isInitialised)
				{
					// Reconnection is tried only for a session that was initialised.
					mySession.doReconnect();
				}
				else
				{
					// don't attempt to reconnect once we have been closed.
					Thread.sleep(10);
				}
			}
			catch (Error e)
			{
				// An Error ends the session: the connection is cleared and the loop stops.
				fLogger.println( fLogger.sWarning, "Session closing due to following Error: " + e.toString() + " - " + mySession.getLocalPort() + " => " + mySession.myAttributes);
				fLogger.println(fLogger.sSuccess, e);
				mySession.clearConnection();
				mySession.canRun = false;
			} 
			catch (Throwable t) {
				// Other throwables clear the connection and release pending requests but keep
				// looping, so the next pass can reconnect. If building the detailed message
				// throws, the fallback logs without port and attributes.
				try
				{
					if (fLogger.canLog(fLogger.sWarning))
					{
						fLogger.println(fLogger.sWarning, "Connection closing due to following Exception: " + t + " - " + mySession.getLocalPort() + " => " + mySession.myAttributes);
						fLogger.println(fLogger.sWarning, "Exiting read thread hs("+mySession.handshakeSent+") hr("+mySession.handshakeRecd+") dr("+nConstants.doReconnectAfterACLRevoked()+") - " + mySession.getLocalPort() + " => " + mySession.myAttributes);
					}
				}
				catch (Exception e)
				{
						if (fLogger.canLog(fLogger.sWarning))
						{
							fLogger.println(fLogger.sWarning, "Connection closing due to following Exception: " + t + " - " );
							fLogger.println(fLogger.sWarning, "Exiting read thread hs("+mySession.handshakeSent+") hr("+mySession.handshakeRecd+") dr("+nConstants.doReconnectAfterACLRevoked()+") " );
						}
				}
				
				fLogger.println(fLogger.sSuccess, t);
				mySession.clearConnection();
				mySession.releaseRequests();
			}				
		}
		fLogger.println(fLogger.sWarning, "Event processing thread named \""+getName()+"\" finished");
	}
	
	private boolean mustExit() {
		return exit;
	}

	void setExit() {
		// Renames only on the first call, and the exit flag is set after the rename.
		if(!exit)
		{
			
			String oldname = getName();
			setThreadNamed(mySession.getUniqueClientAllocatedID() + " completed");
			fLogger.println(fLogger.sWarning, "Event processing thread renamed from \""+oldname+"\" to "+getName());
			this.exit=true;
		}
	}

}
