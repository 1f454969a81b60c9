/*
 * Adapts the server's nHTTPOutputStream to the servlet response interface, forwarding header,
 * status and cookie calls to it. Many of the setters swallow IOException, while sendError and
 * sendRedirect pass it on. The body is written through a lazily created nServletOutputStream or
 * PrintWriter, both wrapping the same myOut. flushBuffer flushes whichever of them exist and then
 * myOut, and finish sets the content length just before that flush.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class nHttpServletResponse implements HttpServletResponse{

	private nHTTPOutputStream myOut;
	private nServletOutputStream myOutS;
	private PrintWriter myPW;
	/**
	 * Only stored and returned by the character-encoding accessors; the writer from getWriter is
	 * built without it.
	 */
	private String myCharacterEncoding = "UTF8";
	public nHttpServletResponse(nHTTPOutputStream out){
		myOut = out;
		// Drops any Connection and Keep-Alive headers already on the shared output stream, so the
		// response carries them only if the servlet sets them again.
		myOut.removeHeader("Connection");
		myOut.removeHeader("Keep-Alive");
	}
	@Override
	public void addCookie(Cookie cookie) {
		try{
			myOut.addCookie(cookieHelper(cookie));
		}catch(IOException e){
			//ignored
		}
	}
	
	public void allocateOutputStream(){
		myOut.allocateOutput();
	}
	
	public OutputStream getDriverOutputStream(){
		return myOut.getDriverOutputStream();
	}

	/**
	 * Goes through myOut.setHeader exactly as setDateHeader does, so whether this adds or replaces
	 * a header depends on myOut.
	 */
	@Override
	public void addDateHeader(String name, long date) {
		Date dateTmp = new Date(date);
		try {
			myOut.setHeader(name,dateTmp);
		} catch (IOException e) {
			// Ignored
		}
	}

	@Override
	public void addHeader(String name, String value) {
		try {
			myOut.setHeader(name, value);
		} catch (IOException e) {
			// ignored
		}
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, ""+value);
	}

	@Override
	public boolean containsHeader(String name) {
		return myOut.containsHeader(name);
	}

	@Override
	public String encodeRedirectURL(String url) {
		return url;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return encodeRedirectURL(url);
	}

	@Override
	public String encodeURL(String url) {
		return url;
	}

	@Override
	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	@Override
	public void sendError(int sc) throws IOException {
		myOut.setStatusCode(sc);

	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		myOut.setStatusCode(sc);
		// The message goes through the buffered PrintWriter, so it reaches myOut only when
		// flushBuffer or finish runs.
		getWriter().write(msg +"\n");
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// Sends a 302 with only a Location header; no body is written.
		myOut.setStatusCode(SC_MOVED_TEMPORARILY);
		myOut.setHeader("Location",location);
	}

	@Override
	public void setDateHeader(String name, long date) {
		Date dateTmp = new Date(date);
		try {
			myOut.setHeader(name,dateTmp);
		} catch (IOException e) {
			// Ignored
		}
	}

	@Override
	public void setHeader(String name, String value) {
		try {
			myOut.setHeader(name,value);
		} catch (IOException e) {
			//ignored
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, ""+value);
	}

	@Override
	public void setStatus(int statusCode) {
		try {
			myOut.setStatusCode(statusCode);
		} catch (IOException e) {
			//ignored
		}
	}

	@Override
	public void setStatus(int sc, String sm) {
		setStatus(sc);
	}

	@Override
	public int getStatus() {
		return myOut.getStatusCode();
	}

	@Override
	public String getHeader(String name) {
		return myOut.getHeader(name);
	}

	@Override
	public Collection<String> getHeaders(String name) {
		//Not implemented yet
		return myOut.getHeaders();
	}

	@Override
	public Collection<String> getHeaderNames() {
		return myOut.getHeaderNames();
	}
	

	public void finish() throws IOException{
		// Before flushing any headers lets add the content length if its not already been set
		myOut.setContentLength();
		flushBuffer();
	}


	@Override
	public void flushBuffer() throws IOException {
		if(myPW!=null){
			myPW.flush();
		}
		if(myOutS!=null){
			myOutS.flush();
		}
		myOut.flush();
	}

	@Override
	public int getBufferSize() {
		// Always 1024; setBufferSize does not change it.
		return 1024;
	}

	@Override
	public String getCharacterEncoding() {
		return myCharacterEncoding;
	}

	@Override
	public String getContentType() {
		return myOut.getHeader("Content-type");
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if(myOutS==null){
			myOutS = new nServletOutputStream(myOut);
		}
		return myOutS;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if(myPW== null){
			// PrintWriter(OutputStream) encodes with the platform default charset and buffers
			// until flushed; it is cached like the servlet stream.
			myPW = new PrintWriter(myOut);
		}
		return myPW;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		myCharacterEncoding = charset;
	}

	@Override
	public boolean isCommitted() {
		return myOut.hasSentHeader();
	}

	@Override
	public void reset() {
		//Should destroy the underlying connection, add a header and write (as long as the header hasnt been sent)
	}

	@Override
	public void resetBuffer() {
		myOut.clear();
	}

	@Override
	public void setBufferSize(int size) {
		// no op
	}

	@Override
	public void setContentLength(int len) {
		try {
			myOut.setHeader("Content-Length", ""+len);
		} catch (IOException e) {
			//Ignored
		}
	}

	@Override
	public void setContentType(String type) {
		myOut.setContentType(type);		
	}

	@Override
	public void setLocale(Locale loc) {
		
	}
	
	/**
	 * Copies name, value, comment, domain, max age, path, secure flag and version onto the
	 * server's cookie type; no other attribute of the servlet Cookie is carried over. The request
	 * class uses it for its session cookies.
	 */
	public static com.zalvavio.nirvana.server.plugins.Cookie cookieHelper(Cookie cookie){
		com.zalvavio.nirvana.server.plugins.Cookie temp = new com.zalvavio.nirvana.server.plugins.Cookie(cookie.getName(),cookie.getValue());
		temp.setComment(cookie.getComment());
		temp.setDomain(cookie.getDomain());
		temp.setMaxAge(cookie.getMaxAge());
		temp.setPath(cookie.getPath());
		temp.setSecure(cookie.getSecure());
		temp.setVersion(cookie.getVersion());
		return temp;
	}

	/**
	 * Servlet 3.1: the long form of setContentLength
	 */
	public void setContentLengthLong(long len) {
		try {
			myOut.setHeader("Content-Length", ""+len);
		} catch (IOException e) {
			//Ignored
		}
	}
}
