package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One HTTP connection on the server side: it carries requests over a lower (socket) driver and
 * writes the response headers of the protocol.
 */
public interface fHTTPDriver
{
	public String getVersion();

	public fDriver getLowerDriver();

	public void sendOKHeaders(fHTTPHeader aHeader, boolean aCloseConnection);

	public void sendInitOKHeaders(fHTTPHeader aHeader);

	public void sendNotOKHeaders();

	/**
	 * @return true if the connection can carry further requests (HTTP 1.1)
	 */
	public boolean supportMultipleRequests();

	/**
	 * Marks the connection as taken by a session that will answer later (long poll).
	 */
	public void allocate();

	public void deallocate();

	public boolean isAllocated();

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public String getId();

	public fSubject getSubject();

	public void close() throws IOException, fException;
}
