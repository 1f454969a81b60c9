package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This class represents the base class for all communications drivers. Drivers allow
 * communication of a stream of data between client and server, there can be several types of
 * driver, each extending this class.
 */
public abstract class fDriver extends fBaseObject
{
	public static String	sClassVersion								= "$Name: not supported by cvs2svn $ - $Revision: 1.54 $";
	/**
	 * Read once when the class loads, so later changes to the environment do not switch comms
	 * logging on or off.
	 */
	public static final boolean	sDebug										= fEnvironment.isDebugEnabled("comms");
	protected final fLoginContext	myAuthHandler;
	public fVendorDriver		myServer									= null;

	protected fConnectionDetails	myConnDet									= null;

	protected String			       myID										= null;
	protected String			       myLocalID								= null;
	protected String			       myType									= null;
	protected String			       myProtocolId								= null;
	protected fSubject			       mySubject									= null;
	protected fAsyncReadListener	myListener									= null;
	protected boolean			isClosed										= false;
	private fDriver				myChainedDriver								= null;
	protected InputStream		myInputStream								= null;
	public long p0;
	public long p1;
	public long p2;
	public long p3;
	public long p4;
	public long p5;
	public long p6;
	public long myLastRead;
	protected OutputStream		myOutputStream								= null;
	public long q0;
	public long q1;
	public long q2;
	public long q3;
	public long q4;
	public long q5;
	public long q6;
	public long myLastWrite;

	/**
	 * Writes a time stamped message to standard error
	 * @param message
	 */
	public static void log(String message)
	{
		// Always writes to standard error, whatever sDebug says, so callers check sDebug
		// themselves.
		Date date = new Date();
		String s1 = date.toString() + " Comms>" + message;
		System.err.println(s1);
	}

	/**
	 * Logs messages to the file if debug is turned on
	 * @param message
	 */
	public static void debugLog(String message)
	{
		// Controlled by the connection-details debug flag, not by sDebug, so the two can be
		// switched on separately.
		if(fConnectionDetails.sEnableConnectionDebug)
		{
			fLogger.println(fLogger.sInformative, "my-Channel:Driver Debug> "+message);
		}
	}

	private static boolean sslDebug = false;
	/**	Constructors			*/
	public fDriver(fLoginContext anAuthHandler)
	{
		myAuthHandler = anAuthHandler;
		isClosed = false;
		myType = "Unknown";
		// Both stamps start at construction time, so idle time is measured from creation rather
		// than from tick zero.
		myLastRead=myLastWrite=fTimer.getTicks();
	}

	public void resumeReading() {
		//NOP by default
		
	}

	public static boolean isSSLDebug()
	{
	    return sslDebug;
	}

	public static void setSSLDebug(boolean sslDebug_)
	{
	    sslDebug = sslDebug_;
	}

	/**	Public Methods			*/
	public void open() throws IOException, fException {
		// Login always runs first. A response that is neither authenticated nor a policy request
		// throws with the id and subject. A policy request throws even when authenticated, so open
		// returns normally only for an authenticated, non-policy response.
		fLoginResponse loginResponse = myAuthHandler.login(this);
		if (sDebug)
			log("Opening connection for " + myID);
		if (!loginResponse.authenticated() && !loginResponse.isPolicyRequest()) {
			throw new fException("An error occurred while authenticating driver " + this.getId()
					+ " with Subject " + this.getSubject());
		}
		if(loginResponse.isPolicyRequest())
		{
		    throw new fException("Policy request received");
		}
	}


	public void close() throws IOException, fException 
	{
		if (sDebug) {
			log("Closing connection for " + myID);
		}
		// Set before the chained driver and logout run, so isClosed() reports true even if those
		// throw. An exception from the chained close skips logout and remove().
		isClosed = true;
		if (myChainedDriver != null) {
			myChainedDriver.close();
		}
		if(myAuthHandler!=null)
		{
			myAuthHandler.logout(this); //ignore return value
		}
		remove();
	}

	public void abortAllIO()
	{
		if (sDebug) log("Abort All I/O for connection " + myID);
	}

	public void setChain(fDriver aDriver) {
		myChainedDriver = aDriver;
	}

	public boolean isIPC() {
		return false;
	}

	public boolean isNative() {
		return true;
	}

	public void  registerListener(fAsyncReadListener aListener) throws Exception
	{
		// Drivers whose supportAsyncReading() is false reject every listener. Otherwise the new
		// listener replaces any earlier one.
		if (!supportAsyncReading()) {
			throw new Exception("Driver does not support async reading");
		}
		this.myListener = aListener;
	}

	/** <pre>
	 * This method sets an async read listener, to be notified when there is available
	 * data for read.
	 * </pre>
	 * @param aListener
	 * @param suspend - not currently used.
	 * @throws Exception
	 */
	public void  registerListener(fAsyncReadListener aListener,boolean suspend) throws Exception
	{
		registerListener(aListener);
	}


	/**
	 * This gets the current Asynchronous listener for this driver or null if none is registered
	 */
	public fAsyncReadListener getListener() {
		return myListener;
	}

	/**
	 * Called when a server or client wants to associate/disassociate with a resource
	 */
	public void updateResource(String aResource,Object[] aReason) throws fException
	{
		//Do nothing ...
	}


	public fVendorDriver getVendingDriver()
	{
		return myServer;
	}

	/**
	 * Gets the Input Stream for this driver
	 */
	public abstract InputStream getInputStream() throws IOException;

	/**
	 * Gets the Output Stream for this driver
	 */
	public abstract OutputStream getOutputStream() throws IOException;

	public long getLastRead()
	{
		return myLastRead;
	}

	public long getLastWrite()
	{
		return myLastWrite;
	}

	public void setLastWrite()
	{
		myLastWrite = fTimer.getTicks();
	}

	public void setLastRead()
	{
		// A read also refreshes the write stamp, so a read counts as activity in both directions.
		// setLastWrite touches only the write stamp.
		myLastRead = myLastWrite = fTimer.getTicks();
	}

	protected synchronized InputStream createInputStream(InputStream anIS)
	{
		// The first stream passed is kept. Later calls return the cached stream and ignore their
		// argument. The method is synchronized so that two first calls wrap only once. The
		// monitoring flag is read only on that first call.
		if(myInputStream == null)
		{
			if(fConnectionDetails.sAllowBandwidthMonitoring)
			{
				myInputStream = new MonitoredInputStream(anIS, this);
			}
			else
			{
				myInputStream = anIS;
			}
		}
		return myInputStream;
	}

	protected synchronized OutputStream createOutputStream(OutputStream anOS)
	{
		if(myOutputStream == null)
		{
			if(fConnectionDetails.sAllowBandwidthMonitoring)
			{
				myOutputStream = new MonitoredOutputStream(anOS, this);
			}
			else
			{
				myOutputStream =  anOS;
			}
		}
		return myOutputStream;
	}


	/**	Abstract Methods		*/
	public abstract void setTimeout(int aTimeout);
	public abstract int getTimeout();
	public abstract String getId();
	public abstract String getLocalId();
	public abstract int getLocalPort();
	public abstract boolean supportAsyncReading();
	public abstract boolean supportAsyncWriting();
	public boolean sendTimeOutEvent(){ return true;};
	public boolean isClosed() { return isClosed;}
	/**
	 * Detaches this driver from its vending driver, if it has one. close() calls this last.
	 */
	protected void remove()
	{
		if (this.myServer != null)
		{
			myServer.remove(this);
		}
	}
	public fSubject getSubject()
	{
		return mySubject;
	}
	public void setSubject(fSubject aSubject)
	{
		mySubject = aSubject;
	}
	public String getType(){return myType;}
	public abstract fConnectionDetails getConnectionDetails();
	public void setProtocolId(String aId)
	{
		myProtocolId = aId;
	}
	protected void setID(String aID)
	{
		myID = aID;
		// The local ID takes the first ID given and does not follow later setID calls.
		if(myLocalID == null)myLocalID = aID;
	}
	public abstract boolean isSecure();
	/**
	 * Bytes are counted only when monitoring is enabled and a vending driver is set. Exceptions
	 * are logged and swallowed, so a failure in accounting never breaks the I/O path.
	 */
	public void updateReceived(int noOfBytes)
	{
		try
		{
			if(fConnectionDetails.sAllowBandwidthMonitoring)
			{
				if(myServer != null)
				{
					myServer.getUsage().updateRead(noOfBytes);
				}
			}
		}catch(Exception e){fLogger.println(e);}
	}

	public void updateSent(int noOfBytes)
	{
		try
		{
			if(fConnectionDetails.sAllowBandwidthMonitoring)
			{
				if(myServer != null)
				{
					myServer.getUsage().updateWrite(noOfBytes);
				}
			}
		}catch(Exception e){fLogger.println(e);}
	}

}
