/*
 * Accepts connections from an underlying socket server driver, reads each connection's opening
 * bytes into a pooled header, and decides whether it is a raw stream or an HTTP request. Raw
 * streams go through the login context and then to the accept handler. HTTP requests are wrapped
 * as an HTTP/1.0, HTTP/1.1 or WebSocket driver. Acceptance runs either inline (syncAccept) or
 * through AsyncAcceptHelper, which gathers bytes as they arrive and then finishes on the common
 * thread pool. Parsed requests return through processRequest, which routes them to subclass
 * handlers or to the status handler, while a scheduled SessionTrimmer closes unauthorized sessions
 * that have outlived the timeout.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.fStatusHandler;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fCompositeServerLoginContext;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.security.fSSLServerLoginContext;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fDebugConfigManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.security.auth.login.LoginException;

/**
 * Subclasses supply the request and connect packet handlers, and this base class owns accept,
 * protocol detection, header pooling and session cleanup.
 */
public abstract class fServerHTTPBaseDriver extends fServerDriver implements fAcceptHandler
{
	protected static final fDebugConfigManager myDebugManager = fDebugConfigManager.getInstance();
	/**
	 * Both master switches are read only in the constructor and are ANDed with the per-config
	 * flags, so changing them later does not affect an instance already built.
	 */
	public static boolean sMasterEnable_1_1 = true;
	public static boolean sMasterWebSocketEnable = true;
	
	/**
	 * Sets the period between SessionTrimmer runs; reSchedule reads it again each time, so a
	 * setScanRate call takes effect from the next scheduling.
	 */
	protected static long myCheckInterval = 5000;
	/**
	 * Sets the age limit for unauthorized sessions, compared against fTimer ticks in
	 * SessionTrimmer; it is static, so setTimeoutValue changes it for every instance at its next
	 * scan.
	 */
	protected static long myTimeOutValue = 120 * 1000;
	protected static int myReadTimeout = 20 * 1000;

	public static void setTimeoutValue(long timeout)
    {
        myTimeOutValue = timeout;
    }

    public static long getTimeoutValue()
    {
        return myTimeOutValue;
    }

    public static void setScanRate(long rate)
    {
        myCheckInterval = rate;
    }

    public static long getScanRate()
    {
        return myCheckInterval;
    }
    public static int getReadTimeOut()
    {
    	return myReadTimeout;
    }
    public static void setReadTimeOut(int readTimeout)
    {
    	myReadTimeout = readTimeout;
    }
    

	/**
	 * The session maps are shared with subclasses; close empties the first two, and SessionTrimmer
	 * iterates the unauthorized map while holding that map's own monitor.
	 */
	protected final fClientDriverMap	mySessions						= new fClientDriverMap();
	protected final fClientDriverMap	myMultiplexedSessions			= new fClientDriverMap();
	protected final fClientDriverMap	myUnauthorizedSessions			= new fClientDriverMap();

	protected final boolean isStrictCORS;
	protected final fServerLoginContext myLoginCtx;
	protected final fDriverConnectionMonitor	myConnectionMonitor;
	private final fHTTPHeaderFactory myHeaderFactory;
	/**
	 * A fixed pool of reusable headers with one slot per configured thread; a null slot means that
	 * header is currently lent out.
	 */
	private final fHTTPHeader[] myHeaderInfos;

	private static final byte[] sMyContentType = "binary/stream".getBytes();
	private static final byte[] sMyContentTypeJavascript = "text/html; charset=UTF-8".getBytes();
	private static final byte[] sMyContentTypeJavascriptSSE = "text/event-stream".getBytes();

	protected fServerDriver myServerDriver;
	protected fStatusHandler myStatusHandler;
	protected final String myCookieId;
	protected boolean isSSL;

	private final boolean enable11;
	private final boolean enableWebSocket;
	private final boolean enableComet;
	
	/**
	 * this.config must be assigned before the fHTTPConfig casts below read it; the trimmer is
	 * scheduled last, so it starts running as soon as the object is built, even before commsInit.
	 */
	public fServerHTTPBaseDriver(fAcceptHandler listener, fHTTPConfig config)
	{
		super(listener, 0, config.getName());
	
		this.config = config;
		myConnectionMonitor = new fDriverConnectionMonitor("HTTP Parser:" + config.getName(), config.getBacklog(),
				config.getAuthTimeOut(), 2);
		myStatusHandler = null;
		myLoginCtx = fServerLoginContext.getInstance(config.getProtocol());
		
		// nextInt() % 4096 lies in -4095..4095, so after the sign flip the id is 0..4095; for
		// example -123 becomes 123, giving the cookie name "nirvana_123=".
		short id = (short) (new Random(System.currentTimeMillis()).nextInt() % 4096);
		if (id < 0) 
			id *= -1;
		
		myCookieId = "nirvana_" + id + "=";

		enableWebSocket = (((fHTTPConfig) this.config).isWebSocketEnabled() && sMasterWebSocketEnable);
		enableComet = (((fHTTPConfig) this.config).isNativeCometAllowed());
		
		enable11 = (((fHTTPConfig) this.config).isHTTP11Enabled() && sMasterEnable_1_1);
		
		myHeaderFactory = new fHTTPHeaderFactory(((fHTTPConfig) this.config).getCustomHeaders());
		// Each slot is filled up front so the first allocate calls reuse pooled headers rather
		// than creating new ones.
		myHeaderInfos = new fHTTPHeader[config.getThreadCount()];
		
		for (int i=0; i < myHeaderInfos.length; i++)
			myHeaderInfos[i] = new fHTTPHeader();
		
		// Any value of the property, including an empty one, turns strict CORS on; only its
		// absence leaves it off.
		isStrictCORS = (System.getProperty("EnforceStrictCORS") != null);
		
		fThreadScheduler.getInstance().addTask(new SessionTrimmer(), myCheckInterval);
	}

	/**
	 * The login context receives the config only when it is an SSL context, or a composite context
	 * that reports SSL; the protocol name then picks the socket server driver and sets isSSL to
	 * match.
	 */
	protected void commsInit() throws IOException
	{
		if ((myLoginCtx instanceof fSSLServerLoginContext)
			|| ((myLoginCtx instanceof fCompositeServerLoginContext) && ((fCompositeServerLoginContext) myLoginCtx).isSSL()))
			myLoginCtx.setConfig(config);

		if (config.getProtocol().equals("nhps"))
		{
			myServerDriver = fServerDriverFactory.getServerDriver(config, this, "nrsps");
			myServerDriver.setName("HTTP-SSLSocketAccept");
			isSSL = true;
		}
		else if (config.getProtocol().equals("nhp"))
		{
			myServerDriver = fServerDriverFactory.getServerDriver(config, this, "nrsp");
			myServerDriver.setName("HTTP-SocketAccept");
			isSSL = false;
		}

		// Usage is taken from the underlying server driver, so a protocol name matching neither
		// branch leaves myServerDriver unset before this call.
		myUsage = myServerDriver.getUsage();
	}

	public byte[] getContentEncoding()
	{
		return sMyContentType;
	}
	
	public byte[] getContentEncodingJavascript()
	{
		return sMyContentTypeJavascript;
	}

	public byte[] getContentEncodingJavascriptSSE()
	{
		return sMyContentTypeJavascriptSSE;
	}
	
	public fHTTPHeaderFactory getHeaderFactory()
	{
		return myHeaderFactory;
	}

	/**
	 * Only removes the session entry by key; the driver itself is not closed here.
	 */
	public void closeDriver(fHTTPInstanceDriver driver)
	{
		mySessions.remove(driver.getKey());
	}

	/**
	 * One header is taken from the pool before branching; any Throwable from either accept path is
	 * logged and the new connection is closed.
	 */
	public void accept(fDriver newDriver, fServerDriver driver)
	{
		// Logs at the failure level so the line shows whenever a debug entry exists for this
		// connection id.
		if (myDebugManager != null && myDebugManager.getConfig(newDriver.getId()) != null)
			fLogger.println(fLogger.sFailure,"Protocol: HTTPD: Connection from "+newDriver.getId());
		
		try
		{
			fHTTPHeader header = allocate();
			
			if (newDriver.supportAsyncReading() == true)
				asyncAccept(newDriver, header);
			else
				syncAccept(newDriver, header);
				
		}
		catch (Throwable t)
		{
			fLogger.log.report(fLogger.sInformative, "Accept-" + this.getClass().getName() + " failed on driver=" + this.getClass().getName() + " - " + t);
			try
			{
				newDriver.close();
			}
			catch (Throwable tt)
			{
				fLogger.log.report(fLogger.sInformative, "Failed to close driver after Accept failure - " + newDriver + " - " + tt);
			}
		}
	}
	
	/**
	 * Constructing the helper adds it to the connection monitor, and start makes a first read
	 * attempt; if either fails, pending I/O is aborted before the connection is closed.
	 */
	private void asyncAccept(fDriver newDriver, fHTTPHeader header)
	{
		try
		{
			new AsyncAcceptHelper(newDriver, header).start();
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sInformative, "asyncAccept-" + this.getClass().getName() + " failed on driver=" + this.getClass().getName() + " - " + e);
			try
			{
				newDriver.abortAllIO();
				newDriver.close();
			}
			catch (Exception e1){}
		}
	}

	/**
	 * Reads the header on the calling thread; a false result from readHeader means the bytes are
	 * not HTTP and the connection goes down the raw login path.
	 */
	private void syncAccept(fDriver newDriver, fHTTPHeader header)
	{
		try
		{
			if (header.readHeader(newDriver.getInputStream()) == false)
			{
				fEventInputStream in = null;
				// The bytes read so far are copied into an exact-size array before release,
				// because release clears the header; if no bytes were read, buffer[0] throws and
				// the catch closes the connection.
				byte[] buffer = new byte[header.getBufferEnd()];
				System.arraycopy(header.getBuffer(), 0, buffer, 0, buffer.length);
				release(header);
				// With a negative first byte, the captured bytes are pushed back in front of the
				// live socket stream so login reads them first and then keeps reading the socket;
				// otherwise login reads only the captured bytes.
				if (buffer[0]<0)
				{
					in = new fEventInputStream(newDriver.getInputStream());
					in.rollback(buffer);
				}
				else
				{
					ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
					in = new fEventInputStream(bin);
				}
	
				fEventOutputStream out = new fEventOutputStream(newDriver.getOutputStream());
	
				// Login has to complete before the accept handler is given the connection.
				myLoginCtx.login(newDriver, in, out);
	
				myAcceptHandler.accept(newDriver, this);
			}
			else
			{
				// HTTP/1.0 is forced for connect-type requests, when 1.1 is disabled, or when the
				// client sent 1.0; only this path returns the header to the pool here, while the
				// 1.1 and WebSocket paths keep it.
				if (header.getConnectionType() == fHTTPHeader.sConnectTypeConnect || enable11 == false || header.getVersion() == fHTTPHeader.sHTTPVersion10)
				{
					header.setVersion(fHTTPHeader.sHTTPVersion10);
					newDriver = new fHTTP10Driver(this, header, newDriver);
					release(header);
				}
				else if (newDriver.isClosed() == false)
				{
					// Only the WebSocket driver is handed to the accept handler from here; the
					// HTTP/1.1 driver is just constructed around the connection.
					if (header.isWebSocket() && enableWebSocket == true)
					{
						newDriver = fWebSocketDriver.createInstance(this, header, newDriver);
						myAcceptHandler.accept(newDriver, this);
					}
					else
						newDriver = new fHTTP11Driver(this, header, newDriver);
				}
			}
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sInformative, "syncAccept-" + this.getClass().getName() + " failed on driver=" + this.getClass().getName() + " - " + e);
			try
			{
				newDriver.close();
			}
			catch (Exception e1){}
		}
	}
	
	/**
	 * Request and connect types go to the subclass handlers. Other native requests with a known
	 * type are either passed to plug-ins (when comet is disabled and the request is Javascript) or
	 * answered with not-OK headers and closed. Everything else goes to plug-ins.
	 */
	public void processRequest(fHTTPHeader header, final fHTTPDriver driver, InputStream input) throws Exception
	{
		if (myDebugManager != null && myDebugManager.getConfig(driver.getId()) != null)
			fLogger.println(fLogger.sFailure,"Protocol: HTTPD: Request being processed from  " + driver.getId() + " Headers : "+header.toString());
		
		if (header.getConnectionType() == fHTTPHeader.sConnectTypeRequest
			|| header.getConnectionType() == fHTTPHeader.sConnectTypeRequestJS)
			handleRequestPacket(header, driver, input);
		else if (header.getConnectionType() == fHTTPHeader.sConnectTypeConnect 
				|| header.getConnectionType() == fHTTPHeader.sConnectTypeConnectJS)
			handleConnectPacket(header, driver);
		else if (header.isNativeNirvana() == true)
		{
			if (header.getConnectionType() != fHTTPHeader.sConnectTypeUnknown)
			{	
				if (enableComet == false && header.isJavascript() == true)
					handlePluginRequest(header, driver);
				else
				{
					if (fLogger.canLog(fLogger.sWarning))
						fLogger.log.report(fLogger.sWarning, "Protocol: HTTPD: Invalid protocol handshake detected. Invalid request received. Warning " + driver.getId());
					
					driver.sendNotOKHeaders();
					driver.close();
				}
			}
			else
				handlePluginRequest(header, driver);
		}
		else
			handlePluginRequest(header, driver);
	}
	
	/**
	 * Closes the driver when sendStatus reports false, which happens when no status handler is set
	 * or the handler threw.
	 */
	protected void handlePluginRequest(final fHTTPHeader header, final fHTTPDriver driver) throws Exception
	{
		if (fLogger.canLog(fLogger.sSuccess))
			fLogger.log.report(fLogger.sSuccess, "Protocol: HTTPD: Passing request to application plug-ins for " + driver.getId());

		if (sendStatus(header, driver) == false)
			driver.close();
	}

	protected abstract void handleRequestPacket(fHTTPHeader header, final fHTTPDriver driver, InputStream input) throws Exception;
	protected abstract void handleConnectPacket(fHTTPHeader header, final fHTTPDriver driver) throws Exception;
	
	/**
	 * These statistics and settings all delegate to myServerDriver, so they depend on commsInit
	 * having set it.
	 */
	@Override
	public long getZeroThreadTime()
	{
		return myServerDriver.getZeroThreadTime();
	}

	@Override
	public int getZeroThreadCount()
	{
		return myServerDriver.getZeroThreadCount();
	}

	@Override
	public int getThreadIdleCount()
	{
		return myServerDriver.getThreadIdleCount();
	}

	@Override
	public int getCurrentThreadSize()
	{
		return myServerDriver.getCurrentThreadSize();
	}

	@Override
	public long getAuthTime()
	{
		return myServerDriver.getAuthTime();
	}

	@Override
	public long getTotalConnections()
	{
		return myServerDriver.getTotalConnections();
	}

	@Override
	public long getTotalFailedConnections()
	{
		return myServerDriver.getTotalFailedConnections();
	}

	@Override
	public void setCurrentThreadSize(int size)
	{
		myServerDriver.setCurrentThreadSize(size);
	}

	@Override
	public void setAuthenticationTimeout(long time)
	{
		myServerDriver.setAuthenticationTimeout(time);
	}

	public void setStatusHandler(fStatusHandler statusHandler)
	{
		myStatusHandler = statusHandler;
	}
	
	public fStatusHandler getStatusHandler()
	{
		return myStatusHandler;
	}
	
	/**
	 * Works in two phases: expired unauthorized sessions are collected and removed while the map
	 * is locked, then closed after the lock is released so slow closes do not hold up other users
	 * of the map.
	 */
	class SessionTrimmer extends fScheduledTask
	{
		private final LinkedList<fHTTPDSession> myCloseQueue = new LinkedList<fHTTPDSession>();

		public SessionTrimmer()
		{
		}

		public long reSchedule()
		{
			return myCheckInterval;
		}

		public String getName()
		{
			return "I/O HTTP session timeout manager";
		}

		public void execute()
		{
			long time = fTimer.getTicks();
			fHTTPDSession session = null;

			synchronized (myUnauthorizedSessions)
			{
				Iterator i = myUnauthorizedSessions.getDrivers();
				while (i.hasNext())
				{
					session = (fHTTPDSession) i.next();
					// For example, with a creation time of 1000, a timeout of 120000 and a current
					// tick of 121001, 121000 < 121001, so the session is queued for closing.
					if (session.getCreationTime() + myTimeOutValue < time)
					{
						myCloseQueue.add(session);
						i.remove();
					}
				}
			}

			// The queue is drained completely on each run, and a failing close is swallowed so the
			// remaining sessions still get closed.
			while (myCloseQueue.size() != 0)
			{
				try
				{
					session = myCloseQueue.removeFirst();
					
					if (fLogger.canLog(fLogger.sSecurity))
						fLogger.println(fLogger.sSecurity, "Closing unauthorised HTTP connection " + session.getId() +
								" Cookie: " + fStringByteConverter.convert(session.getCookieAsBytes()));
					
					session.close();
				}
				catch (Exception e)
				{
					// Safe to ignore
				}
			}
		}
	}

	@Override
	public String getName() throws IOException
	{
		return myServerDriver.getName();
	}


	/**
	 * Every driver passes validation at this level.
	 */
	@Override
	public boolean validate(fDriver driver) throws IOException
	{
		return true;
	}

	/**
	 * Returns true even when the driver is not an fDriver and the handler is never called; it
	 * returns false only for a missing handler or an exception from it.
	 */
	protected boolean sendStatus(final fHTTPHeader header, final fHTTPDriver driver)
	{
		if (myStatusHandler == null)
			return false;
		
		try
		{
			if (driver instanceof fDriver)
				myStatusHandler.processRequest(header.getHashTable(), (fDriver)driver);
			return true;
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
		
		return false;
	}
	
	/**
	 * The underlying server driver is closed first, then this driver. Instance sessions are copied
	 * into a list before removal so the map is not changed under its live iterator. Multiplexed
	 * sessions are removed through the iterator itself. Close failures on individual sessions are
	 * ignored.
	 */
	@Override
	public void close() throws IOException
	{
		myServerDriver.close();
		super.stop();
		super.close();
		Iterator i = mySessions.getDrivers();

		LinkedList<fHTTPInstanceDriver> list = new LinkedList<fHTTPInstanceDriver>();

		while (i.hasNext())
			list.add((fHTTPInstanceDriver)i.next());
		
		for (fHTTPInstanceDriver hDriver : list)
		{
			mySessions.remove(hDriver.getKey());
			
			try
			{
				hDriver.close();
			}
			catch (Exception e) {}
		}

		i = myMultiplexedSessions.getDrivers();
		while (i.hasNext())
		{
			fDriver driver = (fDriver) i.next();
			i.remove();
			
			try
			{
				driver.close();
			}
			catch (Exception e) {}
		}
		
		myConnectionMonitor.close();
	}

	/**
	 * Returns null because connections are delivered through the accept callback from
	 * myServerDriver instead.
	 */
	@Override
	public fDriver performAccept() throws IOException
	{
		return null;
	}
	
	/**
	 * Takes the first non-null slot and empties it; when every slot is lent out, a new header is
	 * created outside the pool. For example, with slots {null, null, h, h}, slot 2 is taken.
	 */
	public fHTTPHeader allocate()
	{
		fHTTPHeader header;

		synchronized (myHeaderInfos)
		{
			int i = 0;
			for (;i < myHeaderInfos.length && (myHeaderInfos[i] == null); i++);
			if (i == myHeaderInfos.length)
			{
				header = new fHTTPHeader();
			}
			else
			{
				header = myHeaderInfos[i];
				myHeaderInfos[i] = null;
			}
		}
		
		return header;
	}
	
	/**
	 * The header is cleared first, then stored in the first empty slot; if no slot is empty, for
	 * instance a header created beyond the pool size, it is simply dropped.
	 */
	public void release(fHTTPHeader header)
	{
		header.clear();

		synchronized (myHeaderInfos)
		{
			for (int i = 0; i < myHeaderInfos.length && header != null; i++)
			{
				if (myHeaderInfos[i] == null)
				{
					myHeaderInfos[i] = header;
					header = null;
				}
			}
		}
	}

	/**
	 * completed is set once scanBuffer finds a full header or the raw marker; allDone makes the
	 * final hand-off in execute run at most once; isQueued stops a second dataReady from running
	 * update at the same time; isRegisted records whether this helper is registered as the read
	 * listener.
	 */
	class AsyncAcceptHelper extends fDriverMonitorEntry implements fAsyncReadListener, fTask
	{
		private fHTTPHeader myHeader;
		private InputStream myInput;
		private boolean isRaw;
		private boolean completed = false;
		private boolean allDone = false;
		private boolean isQueued;
		private boolean isRegisted;
		
		/**
		 * The helper is added to the connection monitor before any byte is read; execute and close
		 * remove it again.
		 */
		public AsyncAcceptHelper(fDriver driver, fHTTPHeader header) throws Exception
		{
			super(driver);
			
			myConnectionMonitor.add(this);
			
			myHeader = header;
			myInput = myDriver.getInputStream();
			
			isQueued = false;
			isRegisted = false;
		}
		
		public void start() throws Exception
		{
			update();
		}
		
		/**
		 * The flag checks happen under the lock, but update runs outside it, and reading is
		 * resumed only after update returns.
		 */
		public void dataReady() throws IOException
		{
			synchronized(this)
			{
				if (completed == true)
					return;
				
				if (isQueued == true)
					return;
				
				isQueued = true;
			}
			
			update();
			
			synchronized(this)
			{
				isQueued = false;
				myDriver.resumeReading();
			}
		}
		
		/**
		 * Reads at most the bytes currently available into the header's free space. For example,
		 * with a 1024-byte buffer already full, the buffer grows and toRead becomes the new free
		 * space, capped at available.
		 */
		public void update()
		{
			if (completed == false)
			{
				// The timeout is reset to 60 * 1000 on every pass, so each arrival of data
				// restarts it.
				myDriver.setTimeout(60 * 1000);
				
				try
				{
					int available = myInput.available();
					
					if (available > 0)
					{
						int toRead = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
						if (toRead == 0)
						{
							myHeader.growBuffer();
							toRead = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
						}
						if (toRead > available)
							toRead = available;
						
						int real = myInput.read(myHeader.getBuffer(), myHeader.getEndOfBuffer(), toRead);
						if (real > 0)
							myHeader.setEndOfBuffer(real + myHeader.getEndOfBuffer());
					}
				
					// The listener is cleared only if it was registered, so further data no longer
					// triggers dataReady.
					if (scanBuffer() == true)
					{
						completed = true;
						if ( isRegisted == true )
							myDriver.registerListener(null);
					}
				}
				catch (Exception e)
				{
					close();
				}
			}
	
			// A completed scan hands the rest of the work to the common thread pool through
			// execute; an incomplete one registers this helper once so later data calls dataReady.
			if (completed == true)
				fThreadPool.getCommonThreadPool().addTask(this);
			else
			{
				try
				{
					if (isRegisted == false)
					{
						isRegisted = true;
						myDriver.registerListener(this);
					}
				}
				catch (Exception e){}
			}
		}
		
		/**
		 * The allDone check under the lock makes repeated queueing harmless; the helper leaves the
		 * connection monitor before login or driver creation starts.
		 */
		public void execute()
		{
			synchronized (this)
			{
				if (allDone)
					return;
				
				allDone = true;
			}
			
			myConnectionMonitor.remove(this);
			
			try
			{
				if (isRaw)
					callRawAcceptHandler();
				else
					processHTTPRequest();
			}
			catch (Throwable e)
			{
				// Expected I/O and authentication failures, whether thrown directly or wrapped in
				// fException, are logged in short form with the login context; anything else is
				// logged as the full throwable, and the connection is closed either way.
				if (e instanceof IOException || e instanceof fAuthenticationException
					|| e instanceof LoginException)
				{
					fLogger.println(fLogger.sInformative,this.getClass().getName() + " failed to do Accept for driver=" + fServerHTTPBaseDriver.this.getClass().getSimpleName()+" with context="+myLoginCtx+" - "+e);
				}
				else if (e instanceof fException && (e.getCause() instanceof IOException || e.getCause() instanceof fAuthenticationException))
					fLogger.println(fLogger.sInformative,this.getClass().getName() + " failed to do Accept for driver=" + fServerHTTPBaseDriver.this.getClass().getSimpleName()+" with context="+myLoginCtx+" - "+e);
				else
					fLogger.println(fLogger.sInformative,e);
				
				close();
			}
		}
	
		public boolean reQueue()
		{
			return false;
		}
	
		/**
		 * Close failures are ignored so that removal from the monitor and aborting pending I/O
		 * still happen.
		 */
		public void close()
		{
			try
			{
				myDriver.close();
			}
			catch (Exception e){}
			myConnectionMonitor.remove(this);
			myDriver.abortAllIO();
		}

		/**
		 * The buffer is sized to the bytes read and filled before release clears the header; the
		 * read listener is removed before login so async notifications stop while login reads the
		 * stream.
		 */
		private void callRawAcceptHandler() throws Exception
		{
			fEventInputStream in;
			byte[] buffer = fMemoryManager.getInstance().allocateBuffer(myHeader.getEndOfBuffer());
			System.arraycopy(myHeader.getBuffer(), 0, buffer, 0, buffer.length);
			release(myHeader);
			if (buffer[0]<0)
			{
				in = new fEventInputStream(myDriver.getInputStream());
				in.rollback(buffer);
			}
			else
			{
				ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
				in = new fEventInputStream(bin);
			}

			fEventOutputStream out = new fEventOutputStream(myDriver.getOutputStream());
			myDriver.registerListener(null);
			myLoginCtx.login(myDriver, in, out);

			myAcceptHandler.accept(myDriver, fServerHTTPBaseDriver.this);
		}

		/**
		 * Connect requests always drop to 1.0. Javascript connect requests drop to 1.0 unless they
		 * use comet chunking or long polling. Disabling 1.1 forces 1.0 for every request.
		 */
		private void processHTTPRequest() throws Exception
		{
			if (myHeader.getConnectionType() == fHTTPHeader.sConnectTypeConnect)
				myHeader.setVersion(fHTTPHeader.sHTTPVersion10);
			else if (myHeader.getConnectionType() == fHTTPHeader.sConnectTypeConnectJS
					&& myHeader.isCometChunking() == false && myHeader.isLongPoll() == false)
				myHeader.setVersion(fHTTPHeader.sHTTPVersion10);

			if (enable11 == false)
				myHeader.setVersion(fHTTPHeader.sHTTPVersion10);
			
			if (myHeader.getVersion() == fHTTPHeader.sHTTPVersion11)
			{
				if (myHeader.isWebSocket() && enableWebSocket == true)
				{
					myDriver = fWebSocketDriver.createInstance(fServerHTTPBaseDriver.this, myHeader, myDriver);
					myAcceptHandler.accept(myDriver, fServerHTTPBaseDriver.this);
				}
				else
				{
					// An HTTP/1.1 driver is built only if the connection is still open; the
					// instance is not stored by this method.
					if (myDriver.isClosed() == false)
					{
						@SuppressWarnings("unused")
						fHTTP11Driver http11 = new fHTTP11Driver(fServerHTTPBaseDriver.this, myHeader, myDriver);
					}
				}
			}
			else
			{
				@SuppressWarnings("unused")
				fHTTP10Driver http10 = new fHTTP10Driver(fServerHTTPBaseDriver.this, myHeader, myDriver);
				release(myHeader);
			}
		}
		
		/**
		 * With four or fewer bytes buffered the raw-marker test is skipped, and the bytes are
		 * passed to processBufferFull as HTTP.
		 */
		private boolean scanBuffer() throws Exception
		{
			// A leading non-positive byte followed by zero bytes marks a raw (non-HTTP) protocol stream
			if (myHeader.getEndOfBuffer() > 4 
				&& myHeader.getBuffer()[0] <= 0 && myHeader.getBuffer()[1] == 0 && myHeader.getBuffer()[2] == 0
				&& (myHeader.getBuffer()[3] == 0 || myHeader.getBuffer()[3] == 1))
			{
				// isRaw tells execute to take the login path instead of building an HTTP driver.
				isRaw = true;
				return true;
			}
			else
			{
				isRaw = false;
				return myHeader.processBufferFull();
			}
		}
	}
}
