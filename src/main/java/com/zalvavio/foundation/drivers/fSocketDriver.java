/*
 * Wraps a blocking java.net.Socket as an fDriver, either around a socket a server has already
 * accepted or around one it connects itself to a host and port. socketSetup must run once a socket
 * exists. It wraps the socket's streams in SocketInput and SocketOutput, which record activity
 * through setLastRead, and buffers them. getInputStream and getOutputStream then pass those
 * buffered streams through the fDriver factory methods. The socket also supplies the driver's ids,
 * timeout and connection details, and close shuts it after the base driver has closed.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class is a socket implementation of the fDriver interface.
 */
public class fSocketDriver extends fDriver
{
	/** CVS version information for this class */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.40 $";

	/** Socket reference */
	protected Socket mySocket;
	/**
	 * Buffered streams built by socketSetup; they stay null until it runs.
	 */
	private OutputStream out;
	private InputStream in;

	/**
	 * Plain sockets are never secure.
	 */
	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * Constructs the Socket driver, setting the driver socket reference.
	 * 
	 * @param s
	 *            the Socket
	 * @param ctx
	 *            the login context which knows how to authenticate
	 * @throws Exception
	 */
	public fSocketDriver(Socket s, fLoginContext ctx) throws Exception {
		super(ctx);
		mySocket = s;
		// Unlike the host/port constructor, this one applies no socket options; only the streams
		// are set up.
		myType = "nsp";
		socketSetup();
	}

	/**
	 *
	 * Create a fSocketDriver for the given host and port with the specified login context.
	 * 
	 * @param h
	 *            the hostname
	 * @param p
	 *            the port number
	 * @param ctx
	 *            the login context which knows how to authenticate
	 * @throws Exception
	 */
	public fSocketDriver(String h, int p, fLoginContext ctx) throws Exception {
		super(ctx);
		myType = "nsp";
		createSocket(h, p);
		// Failing to apply the performance socket options is only logged; the driver continues
		// with the socket as created.
		try {
			fJDKHelper.setupSocket(mySocket);
		} catch (Exception e) {
			fLogger.println(fLogger.sInformative,
					"Unable to set socket options for optimal performance : "
							+ e.getMessage());
		}
		socketSetup();
	}

	/**
	 * Construct a fSocketDriver without a socket
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public fSocketDriver(fLoginContext ctx) throws Exception {
		// mySocket, in and out stay null, so a subclass must create the socket and call
		// socketSetup before ids, streams, timeouts or close are used.
		super(ctx);
		myType = "nsp";
	}

	protected void createSocket(String h, int p) throws IOException {
		mySocket = fJDKHelper.createSocket(h, p);
	}

	protected void socketSetup() throws Exception {
		in = new BufferedInputStream(new SocketInput(mySocket.getInputStream()));
		out = new BufferedOutputStream(new SocketOutput(mySocket
				.getOutputStream()));
	}

	/**
	 * Reads and writes block on the socket streams, so asynchronous I/O is reported unsupported in
	 * both directions.
	 */
	@Override
	public boolean supportAsyncReading() {
		return false;
	}

	@Override
	public boolean supportAsyncWriting() {
		return false;
	}

	public Object getConnectionParameter(String s) {
		// Only the name "Socket", in any letter case, returns the socket; every other name gives
		// null.
		if (s.equalsIgnoreCase("Socket") == true) {
			return mySocket;
		}
		return null;
	}

	/**
	 * Returns the Id of the fSocketDriver; format as follows
	 * remote IP address + ":" + remote socket port.
	 */
	@Override
	public String getId() {
		if (myID == null) {
			myID = mySocket.getInetAddress().getHostAddress() + ":"
					+ mySocket.getPort();
		}
		return myID;
	}

	/**
	 * Returns the local address / port for the socket
	 */
	@Override
	public String getLocalId() {
		if (myLocalID == null) {
			myLocalID = mySocket.getLocalAddress().getHostAddress() + ":"
					+ mySocket.getLocalPort();
		}
		return myLocalID;
	}
	
	/**
	 * Returns the local port number
	 */
	@Override
	public int getLocalPort() {
		return mySocket.getLocalPort();
	}


	@Override
	public void updateResource(String key, Object value[]) throws fException {
		// Resources can be updated only through fDefaultLoginContext; with any other auth handler
		// the call does nothing. After an update, the driver's subject is refreshed from the
		// context.
		if (myAuthHandler instanceof fDefaultLoginContext == false) {
			return;
		}
		fDefaultLoginContext auth = (fDefaultLoginContext) myAuthHandler;
		auth.setResource(key, value);
		setSubject(auth.getSubject());
	}

	@Override
	public int getTimeout() {
		// If reading SO_TIMEOUT fails, 0 is returned, which is the same value a socket with no
		// timeout reports.
		try {
			return mySocket.getSoTimeout();
		} catch (Exception e) {
		}
		return 0;
	}

	@Override
	public void setTimeout(int timeout) {
		// Errors are logged rather than thrown to the caller.
		try {
			mySocket.setSoTimeout(timeout);
		} catch (Exception e) {
			fLogger.log.report(
					fLogger.sFailure,
					"Unable to set time out on socket : Exception > "
							+ e.getMessage());

		}
	}

	@Override
	public fConnectionDetails getConnectionDetails() {
		String conStr = "";
		int port = 0;
		int t = 0;

		// Reverse DNS runs only when it is enabled globally; if the lookup throws, the numeric
		// address is used.
		if (fConnectionDetails.sEnableReverseDNSLookups) {

			try {
				conStr = mySocket.getInetAddress().getHostName();
			} catch (Exception e) {
				conStr = mySocket.getInetAddress().getHostAddress();
			}
		} else {
			conStr = mySocket.getInetAddress().getHostAddress();
		}

		// The port reported is the socket's local port, not the remote one; the protocol type
		// stays 0 when no protocol id is set or the lookup throws.
		try {
			port = mySocket.getLocalPort();
			if (myProtocolId != null) {
				t = fConnectionDetails.getProtocolType(myProtocolId);
			}
		} catch (Exception e) {
		}

		return new fConnectionDetails(t, conStr, port, "");
	}

	@Override
	public void open() throws IOException, fException {
		super.open();
		if (fLogger.getLogLevel() <= fLogger.sSuccess) {
			fLogger.log.report( fLogger.sSuccess, "Protocol: NSP: " + getId() + " connected.");
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return createInputStream(in);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return createOutputStream(out);
	}

	/**
	 * Attempts to close the current socket.
	 * 
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException, fException {
		// The base driver closes first. Lingering is then switched off so the socket close does
		// not wait for unsent data; the linger time of 10 is ignored while lingering is off.
		super.close();
		try {
			mySocket.setSoLinger(false, 10);
		} catch (Exception e) {
		}
		mySocket.close();
		if (fLogger.getLogLevel() <= fLogger.sSuccess) {
			fLogger.log.report( fLogger.sSuccess, "Protocol: NSP: " + getId() + " disconnected.");
		}
	}

	/**
	 * Passes reads through to the socket stream, calling setLastRead before each one so the driver
	 * records read activity. Skip, close and reset are refused with IOException, and mark and
	 * markSupported with Error; the socket itself is closed through the driver's close.
	 */
	public class SocketInput extends InputStream {
		private InputStream mySource;

		public SocketInput(InputStream in) {
			mySource = in;
		}

		@Override
		public int available() throws IOException {
			return mySource.available();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			setLastRead();
			return mySource.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			setLastRead();
			return mySource.read(buffer, offset, length);
		}

		@Override
		public int read() throws IOException {
			setLastRead();
			return mySource.read();
		}

		@Override
		public long skip(long n) throws IOException {
			throw new IOException("Not Supported");
		}

		@Override
		public void close() throws IOException {
			throw new IOException("Not Supported");
		}

		@Override
		public synchronized void mark(int readLimit) {
			throw new Error("Not Supported");
		}

		@Override
		public synchronized void reset() throws IOException {
			throw new IOException("Not Supported");
		}

		@Override
		public boolean markSupported() {
			throw new Error("Not Supported");
		}
	}

	/**
	 * Writes go straight to the socket stream; setLastRead runs only when flush is called, not on
	 * writes.
	 */
	public class SocketOutput extends OutputStream {
		private OutputStream mySource;

		public SocketOutput(OutputStream out) {
			mySource = out;
		}

		@Override
		public void flush() throws IOException {
			setLastRead();
			mySource.flush();
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			mySource.write(buffer);
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			mySource.write(buffer, offset, length);
		}

		@Override
		public void write(int c) throws IOException {
			mySource.write(c);
		}

	}

	
	public InetAddress getLocalAddress() {
		return this.mySocket.getLocalAddress();
	}
}
