package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * A logical client connection carried over a series of HTTP requests, identified by its
 * session cookie. The server HTTP driver pushes the body of every request bearing the cookie
 * into it.
 */
public abstract class fHTTPInstanceDriver extends fDriver
{
	public fHTTPInstanceDriver(fLoginContext aContext)
	{
		super(aContext);
	}

	/**
	 * @return the long value of the session cookie
	 */
	public abstract long getKey();

	public abstract byte[] getCookieAsBytes();

	/**
	 * Takes the data of one request.
	 * @return true if the caller should send the OK headers for the request
	 */
	public abstract boolean pushData(InputStream anIn, fHTTPDriver aSource, fHTTPHeader aHeader) throws IOException;
}
