package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.utils.fEnvironment;

import java.net.InetAddress;

import org.tanukisoftware.wrapper.WrapperActionServer;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * ServerService allows the Nirvana Realm to be
 * run as a service/daemon through the Java Service Wrapper 
 */
public class ServerService extends fBaseApplication implements WrapperListener 
{
	/**
	 * This is the default port for the wrapper action server; the WrapperPort system property
	 * overrides it.
	 */
	private static final int port = 9998;
    private Server myServer = null;
    static ServerStarter starter;
    WrapperActionServer myActionWrapper;
    
    private boolean exitOnLockRemoval = false;
    
	private ServerService() 
	{
		super("Nirvana Realm Server Service");
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.base.fBaseApplication#shutdown()
	 */
	public void shutdown() 
	{
        WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Received shutdown command");
		// The starter thread waits on its own monitor for the signal to stop the realm.
		if (starter != null)
		{
			synchronized (starter) 
			{
				starter.notify();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.base.fApplication#shutdown(java.lang.String)
	 */
	@Override
	public void shutdown(final String msg) 
	{
        WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Received shutdown command with msg " + msg);
		// The starter thread waits on its own monitor for the signal to stop the realm.
		if (starter != null)
		{
			synchronized (starter) 
			{
				starter.notify();
			}
		}		
	}
	/* (non-Javadoc)
	 * @see org.tanukisoftware.wrapper.WrapperListener#start(java.lang.String[])
	 */
    public Integer start(String[] args) 
    {
        // Gives the wrapper 20 seconds before it treats startup as hung.
        WrapperManager.signalStarting(20000);
        try
        {        	
        	starter = new ServerStarter();
        	setApplication(this);        	        	
            synchronized(starter)
            {
            	starter.start();
                // Wait for the starter thread to start the server and notify us, waking every 10 seconds
                //  so the wrapper can be told that nothing has hung.
                while ((!starter.started) && (!starter.finished))
                {
                	// Waking every 10 seconds renews the 20 second startup window before it
                	// lapses.
                	starter.wait(10000);
                    if ((!starter.started) && (!starter.finished))
                    {
                        // The server has not started yet, so tell the wrapper we are still starting.
                        WrapperManager.signalStarting(20000);
                    }
                }    	
            }        	        	
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        if ((starter == null) || (!starter.started))
        	return 1;
		// Returning null tells the wrapper that startup succeeded.
		return null;
	}
    
	/* (non-Javadoc)
	 * @see org.tanukisoftware.wrapper.WrapperListener#stop(int)
	 */
	public int stop(int exitCode) 
	{
        WrapperManager.signalStopping(10000);
        int cyclesWaiting = 0;
        try
        {        	
            synchronized(starter)
            {
            	if (!starter.finished)
            	{
            		// Wakes the starter from its wait() after startup, so it goes on to stop the
            		// server.
            		starter.notify();
            		// Now wait to give the server a chance to finish, in steps of 10 seconds.  If the server
            		//  hasn't finished after 7 steps then give up.
            		while ((!starter.finished) && (cyclesWaiting <= 6))
            		{
            			// Waits at most 7 rounds of 10 seconds, which is 70 seconds, before
            			// reporting exit code 2.
            			starter.wait(10000);
            			cyclesWaiting++;
            			
                        if (!starter.finished)
                        {
                            // The server has not finished yet, so tell the wrapper we are still stopping.
                            WrapperManager.signalStopping(20000);
                        }
            		}
            		
            		if (cyclesWaiting > 6)
            		{
            			WrapperManager.signalStopped(2);
            			return(2);
            		}
            	}
            	else
            		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Nirvana Realm already shutdown");            		
            }        	        	
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        if ((!starter.started) && (!starter.finished))
        	WrapperManager.signalStopped(1);
        
		return 0;
	}
 
	/* (non-Javadoc)
	 * @see org.tanukisoftware.wrapper.WrapperListener#controlEvent(int)
	 */
	public void controlEvent(int event) 
	{
	}
	
	/**
	 * @param args the command line arguments passed to the wrapper
	 */
	public static void main(String[] args) 
	{
		WrapperManager.start(new ServerService(), args);
	}

	private class ServerStarter extends Thread
	{
	    boolean started = false;
	    boolean finished = false;

	    ServerStarter()
	    {
	    	setName("ServerStarterThread");
	    }

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()    
		{
			int port_val = port;
			try
			{
                String wport = System.getProperty("WrapperPort");
                if (wport!=null )
                {
                    try{
                        // An unparsable WrapperPort is ignored and the default port is kept.
                        port_val = Integer.parseInt(wport);
                    }catch(Exception err)
                    {
                    }
                }
                WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Starting Wrapper monitor on port:"+port_val);
                // The action server listens on loopback only.
                InetAddress m_addr = InetAddress.getByName("127.0.0.1");
                myActionWrapper = new WrapperActionServer(port_val, m_addr);
                myActionWrapper.start();
                myActionWrapper.enableThreadDumpAction(true);
			}
			catch (Exception e)
			{
				WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, "Failed to start Wrapper monitor on port:"+port_val+" "+e);
				e.printStackTrace();
			}
			WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, "Started Thread...");
			
        	fEnvironment.getDataDir();
        	
			exitOnLockRemoval = Boolean.parseBoolean(fEnvironment.getProperty("ExitOnLockRemoval", "false"));

			WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Starting Nirvana Realm");
			try
			{
				myServer = new Server(false);
				// Set only after the non-blocking Server constructor has returned.
				started = true;
				WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Started Nirvana Realm");
				if (exitOnLockRemoval)
				{
					myServer.waitForExit();
				}
				else
				{
					synchronized(this)
					{
						// Wakes start() and then waits on this thread's monitor until stop()
						// notifies it.
						notify();
						wait();
					}
				}
				
				WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Shutting down Nirvana Realm");
				myServer.stopServer();
				WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, "Nirvana Realm has been shutdown");

				try
				{
                    WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_STATUS, "Stopping Wrapper monitor on port:"+port_val);
                    myActionWrapper.stop();
				}
				catch (Exception e)
				{
				}
			}
			catch (Throwable e)
			{
				WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, "Error with Nirvana Realm");
				e.printStackTrace();
			}
			finally
			{
		        // Runs on success and on failure alike, so start() and stop() always stop waiting.
		        synchronized(this)
		        {
		        	finished = true;
		        	this.notify();
		        }
			}
		}
	}
}
