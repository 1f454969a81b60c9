package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.http.fHTTP11Driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Response view over an HTTP connection, the counterpart of nHTTPInputStream. Status and headers
 * are held until the first flush; the body written before then is buffered. At the first flush the
 * status line, the headers and the buffered body go out together; later writes go straight to the
 * connection.
 * <p>
 * setContentLength asks for a Content-Length header worked out from the buffered body when the
 * headers go out: it is added when none was set, and replaces one that was set when a body is
 * buffered. bufferStream holds every flush back until finaliseRequest. A response that goes out
 * with no length known, or to a request that carried a body, is sent with "Connection: close" and
 * the connection is closed once the request completes. Body bytes beyond a Content-Length already
 * sent are dropped, so they cannot spoil the next response on the connection; so are bodies of 1xx,
 * 204 and 304 responses. A HEAD response sends headers only.
 */
public class nHTTPOutputStream extends OutputStream
{
	private static final String[] sReasons = new String[600];

	static
	{
		sReasons[100] = "Continue";
		sReasons[101] = "Switching Protocols";
		sReasons[200] = "OK";
		sReasons[201] = "Created";
		sReasons[202] = "Accepted";
		sReasons[203] = "Non-Authoritative Information";
		sReasons[204] = "No Content";
		sReasons[205] = "Reset Content";
		sReasons[206] = "Partial Content";
		sReasons[300] = "Multiple Choices";
		sReasons[301] = "Moved Permanently";
		sReasons[302] = "Found";
		sReasons[303] = "See Other";
		sReasons[304] = "Not Modified";
		sReasons[305] = "Use Proxy";
		sReasons[307] = "Temporary Redirect";
		sReasons[400] = "Bad Request";
		sReasons[401] = "Unauthorized";
		sReasons[402] = "Payment Required";
		sReasons[403] = "Forbidden";
		sReasons[404] = "Not Found";
		sReasons[405] = "Method Not Allowed";
		sReasons[406] = "Not Acceptable";
		sReasons[407] = "Proxy Authentication Required";
		sReasons[408] = "Request Timeout";
		sReasons[409] = "Conflict";
		sReasons[410] = "Gone";
		sReasons[411] = "Length Required";
		sReasons[412] = "Precondition Failed";
		sReasons[413] = "Request Entity Too Large";
		sReasons[414] = "Request-URI Too Long";
		sReasons[415] = "Unsupported Media Type";
		sReasons[500] = "Internal Server Error";
		sReasons[501] = "Not Implemented";
		sReasons[502] = "Bad Gateway";
		sReasons[503] = "Service Unavailable";
		sReasons[504] = "Gateway Timeout";
		sReasons[505] = "HTTP Version Not Supported";
	}

	private final OutputStream myOut;
	private final Map myRequestHeaders;
	private final boolean isHead;
	private final fDriver myDriver;
	private final LinkedHashMap<String, String> myHeaders = new LinkedHashMap<String, String>();
	private final ArrayList<String> myCookies = new ArrayList<String>();
	private final ByteArrayOutputStream myBuffer = new ByteArrayOutputStream();
	private int myStatusCode = 200;
	private boolean myHeaderSent = false;
	private boolean myAutoLength = false;
	private boolean myBuffering = false;
	private boolean myOutputAllocated = false;
	private boolean myClosed = false;
	private long myLength = 0;
	private long myDeclaredLength = -1;

	/**
	 * @param pOut the connection's output stream
	 * @param pRequestHeaders the request headers; a "Connection: close" there ends the connection
	 * after this response
	 * @param pIsHead true for a HEAD request: no body is sent
	 * @param pDriver the driver of the connection
	 */
	public nHTTPOutputStream(OutputStream pOut, Map pRequestHeaders, boolean pIsHead, fDriver pDriver)
	{
		myOut = pOut;
		myRequestHeaders = pRequestHeaders;
		isHead = pIsHead;
		myDriver = pDriver;
		String connection = getRequestHeader("Connection");
		if (connection != null && connection.trim().equalsIgnoreCase("keep-alive"))
		{
			myHeaders.put("Connection", "keep-alive");
			myHeaders.put("Keep-Alive", "timeout=15, max=100");
		}
	}

	/**
	 * Returns the reason phrase of an HTTP status code, "Unknown" for codes it does not know
	 */
	public static String getStringValue(int pCode)
	{
		if (pCode >= 0 && pCode < sReasons.length && sReasons[pCode] != null)
			return sReasons[pCode];
		return "Unknown";
	}

	private String getRequestHeader(String pName)
	{
		if (myRequestHeaders == null)
			return null;
		Iterator it = myRequestHeaders.keySet().iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			if (key != null && key.toString().equalsIgnoreCase(pName))
			{
				Object v = myRequestHeaders.get(key);
				return v == null ? null : v.toString();
			}
		}
		return null;
	}

	private String findKey(String pName)
	{
		for (String key : myHeaders.keySet())
		{
			if (key.equalsIgnoreCase(pName))
				return key;
		}
		return null;
	}

	public void setStatusCode(int pCode) throws IOException
	{
		myStatusCode = pCode;
	}

	public int getStatusCode()
	{
		return myStatusCode;
	}

	/**
	 * Sets a header, replacing any header of the same name in any case. Headers set after they
	 * went out are dropped.
	 */
	public void setHeader(String pName, String pValue) throws IOException
	{
		if (pName == null)
			return;
		String key = findKey(pName);
		if (key != null)
			myHeaders.remove(key);
		if (pValue != null)
			myHeaders.put(pName, pValue);
	}

	/**
	 * Sets a date header in the HTTP date format, for example "Tue, 15 Nov 1994 08:12:31 GMT"
	 */
	public void setHeader(String pName, Date pDate) throws IOException
	{
		setHeader(pName, httpDate(pDate));
	}

	/**
	 * Formats a date in the HTTP date format, for example "Tue, 15 Nov 1994 08:12:31 GMT"
	 */
	private static String httpDate(Date pDate)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(pDate);
	}

	public String getHeader(String pName)
	{
		String key = findKey(pName);
		return key == null ? null : myHeaders.get(key);
	}

	public boolean containsHeader(String pName)
	{
		return findKey(pName) != null;
	}

	public void removeHeader(String pName)
	{
		String key = findKey(pName);
		if (key != null)
			myHeaders.remove(key);
	}

	/**
	 * Returns the values of all headers set
	 */
	public Collection<String> getHeaders()
	{
		return new ArrayList<String>(myHeaders.values());
	}

	public Collection<String> getHeaderNames()
	{
		return new ArrayList<String>(myHeaders.keySet());
	}

	public void setContentType(String pType)
	{
		if (pType == null)
			removeHeader("Content-Type");
		else
		{
			removeHeader("Content-Type");
			myHeaders.put("Content-Type", pType);
		}
	}

	/**
	 * Adds a Set-Cookie header for the cookie
	 */
	public void addCookie(Cookie pCookie) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(pCookie.getName()).append("=").append(pCookie.getValue() == null ? "" : pCookie.getValue());
		if (pCookie.getComment() != null)
			sb.append("; Comment=").append(pCookie.getComment());
		if (pCookie.getDomain() != null)
			sb.append("; Domain=").append(pCookie.getDomain());
		if (pCookie.getMaxAge() >= 0)
		{
			sb.append("; Max-Age=").append(pCookie.getMaxAge());
			sb.append("; Expires=").append(httpDate(new Date(System.currentTimeMillis() + pCookie.getMaxAge() * 1000L)));
		}
		if (pCookie.getPath() != null)
			sb.append("; Path=").append(pCookie.getPath());
		if (pCookie.getVersion() > 0)
			sb.append("; Version=").append(pCookie.getVersion());
		if (pCookie.getSecure())
			sb.append("; Secure");
		myCookies.add(sb.toString());
	}

	/**
	 * Asks for a Content-Length header worked out from the buffered body when the headers go out,
	 * unless one has been set by then
	 */
	public void setContentLength()
	{
		myAutoLength = true;
	}

	/**
	 * Holds every flush back until finaliseRequest, so the whole body is buffered
	 */
	public void bufferStream()
	{
		myBuffering = true;
	}

	/**
	 * Ends buffering and sends what is held
	 */
	public void finaliseRequest() throws IOException
	{
		myBuffering = false;
		flush();
	}

	public boolean hasSentHeader()
	{
		return myHeaderSent;
	}

	/**
	 * True once any body byte has been written
	 */
	public boolean hasBody()
	{
		return myLength > 0 || myBuffer.size() > 0;
	}

	/**
	 * Number of body bytes written so far
	 */
	public long getLength()
	{
		return myLength + myBuffer.size();
	}

	/**
	 * Records the body length of a response written through getRawStream
	 */
	public void setRawLength(int pLength)
	{
		myLength = pLength;
	}

	/**
	 * Drops the buffered body; it cannot take back what has gone out
	 */
	public void clear()
	{
		myBuffer.reset();
	}

	/**
	 * Hands the connection's stream to a caller that writes status line, headers and body itself.
	 * This stream sends nothing more, and the connection is closed after the request.
	 */
	public OutputStream getRawStream()
	{
		myHeaderSent = true;
		myBuffer.reset();
		closeAfterRequest();
		return myOut;
	}

	/**
	 * The connection's own stream, with nothing of this response written to it
	 */
	public OutputStream getDriverOutputStream()
	{
		return myOut;
	}

	public fDriver getDriver()
	{
		return myDriver;
	}

	/**
	 * Marks the connection as taken over by the plugin: the plugin manager then neither completes
	 * nor closes it
	 */
	public void allocateOutput()
	{
		myOutputAllocated = true;
	}

	public boolean isOutputAllocated()
	{
		return myOutputAllocated;
	}

	public void write(String pText) throws IOException
	{
		if (pText == null)
			pText = "null";
		write(pText.getBytes(StandardCharsets.UTF_8));
	}

	public void println(String pText) throws IOException
	{
		write(pText + "\r\n");
	}

	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (myHeaderSent)
		{
			int send = len;
			if (myDeclaredLength >= 0)
				send = (int) Math.max(0, Math.min(len, myDeclaredLength - myLength));
			if (!isHead && send > 0)
				myOut.write(b, off, send);
			myLength += send;
		}
		else
			myBuffer.write(b, off, len);
	}

	/**
	 * Sends status and headers if they have not gone out, then the buffered body. Does nothing
	 * while bufferStream is in force.
	 */
	public void flush() throws IOException
	{
		if (myBuffering || myClosed)
			return;
		if (!myHeaderSent)
		{
			sendHeaders();
			byte[] body = myBuffer.toByteArray();
			myBuffer.reset();
			write(body, 0, body.length);
		}
		myOut.flush();
	}

	/**
	 * Flushes; the connection itself is left to the plugin manager
	 */
	public void close() throws IOException
	{
		boolean wasBuffering = myBuffering;
		myBuffering = false;
		if (!wasBuffering)
			flush();
		else
			finaliseRequest();
		myClosed = true;
	}

	private void closeAfterRequest()
	{
		if (myDriver instanceof fHTTP11Driver)
			((fHTTP11Driver) myDriver).closeRead();
	}

	private void sendHeaders() throws IOException
	{
		myHeaderSent = true;
		boolean noBody = myStatusCode == 204 || myStatusCode == 304 || (myStatusCode >= 100 && myStatusCode < 200);
		if (!noBody && myAutoLength && !containsHeader("Transfer-Encoding")
				&& (!containsHeader("Content-Length") || (myBuffer.size() > 0 && !isHead)))
			setHeader("Content-Length", "" + myBuffer.size());
		try
		{
			myDeclaredLength = containsHeader("Content-Length") ? Long.parseLong(getHeader("Content-Length").trim()) : -1;
		}
		catch (NumberFormatException e)
		{
			myDeclaredLength = -1;
		}
		// 1xx, 204 and 304 responses carry no body
		if (noBody)
			myDeclaredLength = 0;
		boolean delimited = noBody || containsHeader("Content-Length");
		String requested = getRequestHeader("Connection");
		// a request body the plug-in left unread would be read as the start of the next request
		String requestLength = getRequestHeader("Content-Length");
		boolean keepAlive = delimited && (myDriver instanceof fHTTP11Driver)
				&& (requested == null || !requested.trim().equalsIgnoreCase("close"))
				&& getRequestHeader("Transfer-Encoding") == null && (requestLength == null || requestLength.trim().equals("0"));
		if (!keepAlive)
		{
			removeHeader("Keep-Alive");
			setHeader("Connection", "close");
			closeAfterRequest();
		}
		if (!containsHeader("Date"))
			setHeader("Date", new Date());
		if (!containsHeader("Server"))
			myHeaders.put("Server", "Nirvana");

		StringBuilder sb = new StringBuilder();
		sb.append(myDriver instanceof fHTTP11Driver ? "HTTP/1.1 " : "HTTP/1.0 ");
		sb.append(myStatusCode).append(' ').append(getStringValue(myStatusCode)).append("\r\n");
		for (Map.Entry<String, String> e : myHeaders.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		for (String cookie : myCookies)
			sb.append("Set-Cookie: ").append(cookie).append("\r\n");
		sb.append("\r\n");
		myOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
