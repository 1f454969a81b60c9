/*
 * Adapts the server's parsed HTTP input stream to the servlet request interface, answering most
 * queries by delegating to nHTTPInputStream, while several methods return fixed null or false
 * values or do nothing. Sessions are tracked through an NSESSIONID cookie: getSession looks the id
 * up through nHttpSession. When getSession creates a session or changeSessionId renames one, the
 * new id is kept in mySessionId and a cookie is queued on the shared nHTTPOutputStream. Parameters
 * load lazily on the first parameter call, adding form pairs from the body to the table returned
 * by myIn.getParameters(). The body is left unread if getInputStream or getReader was called
 * first.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;
import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.Principal;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;
import javax.servlet.http.HttpUpgradeHandler;

public class nHttpServletRequest implements HttpServletRequest{
	private nHTTPOutputStream myOut;
	private nHTTPInputStream myIn;
	private Authentication myAuth;
	private ServletContext myContext;
	/**
	 * Set once the body has been handed out as a stream or reader; loadParameters then skips
	 * reading the body, so the two readers do not compete for the same bytes.
	 */
	private boolean hasReturnedInputStream = false;
	/**
	 * Guards loadParameters so the body is read at most once; it is set before the body read
	 * begins.
	 */
	private boolean hasLoaded;
	/**
	 * True when the input's protocol equals "https" ignoring case; copied onto every session
	 * cookie this class issues.
	 */
	private boolean setSecure = false;
	private Hashtable myAttributes = new Hashtable();
	// Id of the session this request made or changed, which its cookie does not yet carry
	private String mySessionId;
	/**
	 * The scheme check runs once here, so myIn must already know its protocol; hasLoaded starts
	 * false so parameters load on first use.
	 */
	public nHttpServletRequest(nHTTPInputStream in, Authentication auth, ServletContext context, nHTTPOutputStream out){
		myIn = in;
		setSecure = myIn.getProtocol().equalsIgnoreCase("https");
		myAuth = auth;
		myContext = context;
		myOut = out;
		hasLoaded = false;
	}
	
	@Override
	public String getAuthType() {
		return myAuth.getAuthType();
	}

	@Override
	public String getContextPath() {
		//Shouldnt really support this
		return "";
	}

	@Override
	public Cookie[] getCookies() {
		String cookies[] = myIn.getCookies();
		Cookie retVal[] = null;
		if(cookies!=null){
			Vector temp = new Vector();
			for(int i=0;i<cookies.length;i++){
				if(cookies[i].indexOf("=")!=-1){
					String cookieName = cookies[i].substring(0, cookies[i].indexOf("="));
					String cookieValue = cookies[i].substring(cookies[i].indexOf("=")+1);
					Cookie newCookie = new Cookie(cookieName, cookieValue);
					temp.addElement(newCookie);
				}
			}
			retVal = new Cookie[temp.size()];
			for(int i=0;i<retVal.length;i++){
				retVal[i] = (Cookie) temp.elementAt(i);
			}
		}
		return retVal;
	}

	@Override
	public long getDateHeader(String name) {
		String value = getHeader(name);
		if(value!=null){
			return new Date(value).getTime();
		}
		return 0;
	}

	@Override
	public String getHeader(String name) {
		return myIn.getHeaderField(name);
	}


	public fDriver getDriver(){
		return myOut.getDriver();
	}

	@Override
	public Enumeration getHeaderNames() {
		return myIn.getHeaderKeys();
	}

	@Override
	public Enumeration getHeaders(String name) {
		String item = getHeader(name);
		Vector items = new Vector();
		if(item!=null){
			items.addElement(item);
		}
		return items.elements();
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		// A missing header (null) returns -1, and a non-numeric value returns 0.
		if(value==null){
			return -1;
		}
		try{
			return Integer.parseInt(value);
		}catch(Throwable t){
			//Ignored
		}
		return 0;
	}

	@Override
	public String getMethod() {
		return myIn.getMethod();
	}

	@Override
	public String getPathInfo() {
		String path = myIn.getRelativePath();
		if(path.indexOf(myContext.getServletContextName())>=0){
			path = path.substring(0, path.indexOf(myContext.getServletContextName()));
		}
		return path;
	}

	@Override
	public String getPathTranslated() {
		return getPathInfo();
	}

	@Override
	public String getQueryString() {
		return myIn.getQueryString();
	}

	@Override
	public String getRemoteUser() {
		return myIn.getUsername();
	}

	@Override
	public String getRequestURI() {
		return myIn.getRelativePath();
	}



	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(myIn.getRequestURL());
	}

	@Override
	public String getRequestedSessionId() {
		HttpSession sess = getSession(false);
		//Obtain current http session
		//return session ID.
		if(sess!=null){
			return sess.getId();
		}else{
			return null;
		}
	}

	@Override
	public String getServletPath() {
		//Strip off the root servlet name from the relative path
		String root = ((nServletContext)myContext).getPlugin().getMount();
		String path = myIn.getRelativePath().substring(root.length());
		if(path.indexOf("/")!=-1){
			path = path.substring(0, path.indexOf("/"));
		}
		if(getQueryString()!=null && !getQueryString().equals("") && path.indexOf(getQueryString())!=-1){
			path = path.substring(path.indexOf(getQueryString()));
		}
		return myIn.getRelativePath().substring(0, myIn.getRelativePath().indexOf(path)+path.length());
	}

	@Override
	public HttpSession getSession() {		
		return getSession(true);
	}

	/**
	 * The session id is read from a cookie named NSESSIONID, matched case-insensitively; if
	 * several match, the last one wins; a session this request made or changed is found by its
	 * new id. A new session gets a cookie scoped to getPathInfo(). If adding that cookie fails,
	 * the session is still returned.
	 */
	@Override
	public synchronized HttpSession getSession(boolean create) {
		//Utilise a cookie to get the SessionID
		Cookie[] myCookies = getCookies();
		// mySessionId takes precedence over the cookies, so once this request has created or
		// renamed a session, the id its cookie arrived with is no longer used.
		String id = mySessionId;
		if(id==null && myCookies!=null){
			for(int i=0;i<myCookies.length;i++){
				if(myCookies[i].getName().equalsIgnoreCase("NSESSIONID")){
					id = myCookies[i].getValue();
				}
			}
		}
		HttpSession sess = null;
		if(id!=null){
			// The cookie id is only a lookup key. If locateSession does not find it, sess stays
			// null, and with create a fresh session is made under a new id rather than reusing the
			// old one.
			sess =  nHttpSession.locateSession(id);
		}
		if(sess==null && create){
			sess = nHttpSession.createSession(myContext);
			// Recording the id here lets later calls in the same request find this session, even
			// though the client has not yet sent the cookie back.
			mySessionId = sess.getId();
			Cookie s = null;
			try{
				s = new Cookie("NSESSIONID",sess.getId());
				s.setPath(getPathInfo());
				s.setSecure(setSecure);
				// The servlet Cookie is converted by cookieHelper into the server's own cookie
				// type before it is queued on the output.
				myOut.addCookie(nHttpServletResponse.cookieHelper(s));
			}catch(IOException e){
				//Ignored
			}
		}
		return sess;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		//This should really check the URL (if we ever get that far) to see if the session id was submitted
		//because of a really long URL or someone copied a session ID to the query string.
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	@Override
	public void login(String username, String password) throws ServletException {
		
	}

	@Override
	public void logout() throws ServletException {
		
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return null;
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public Object getAttribute(String key) {
		return myAttributes.get(key);
	}

	@Override
	public Enumeration getAttributeNames() {
		return myAttributes.keys();
	}

	@Override
	public String getCharacterEncoding() {
		//The charset parameter of the Content-Type header, or null when none is given.
		String type = myIn.getHeaderField("Content-Type");
		if(type!=null){
			int idx = type.toLowerCase(Locale.ENGLISH).indexOf("charset=");
			if(idx!=-1){
				String charset = type.substring(idx+8);
				if(charset.indexOf(";")!=-1){
					charset = charset.substring(0, charset.indexOf(";"));
				}
				return charset.trim().replace("\"", "");
			}
		}
		return null;
	}

	@Override
	public void setCharacterEncoding(String env)
			throws UnsupportedEncodingException {
		//No way of adding a header to the input stream?
	}

	@Override
	public int getContentLength() {
		return myIn.getContentLength();
	}

	@Override
	public String getContentType() {
		return myIn.getContentType();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Each call wraps myIn anew. If parameters were loaded first, loadParameters has already
		// read the body from myIn.
		hasReturnedInputStream  = true;
		return new nServletInputStream(myIn);
	}

	@Override
	public Locale getLocale() {
		// Uses the JVM default locale; no request header is consulted.
		return Locale.getDefault();
	}

	@Override
	public Enumeration getLocales() {
		Vector v = new Vector();
		v.addElement(getLocale());
		return v.elements();
	}

	/**
	 * Reads at most Content-Length bytes in 1 KB chunks. It stops early on a socket timeout, on
	 * another read error, or once more than cConstants.getMaxBufferSize() bytes have arrived, and
	 * it logs the timeout and the size limit. Being synchronized, with the hasLoaded check inside,
	 * concurrent callers trigger only one read.
	 */
	private synchronized void loadParameters(){
		if(!hasLoaded){
			Hashtable temp = myIn.getParameters();
			hasLoaded = true;
			//Parse out the body stuff as well
			if(!hasReturnedInputStream){
				int bodyLength = myIn.getContentLength();
				if(bodyLength>0){
					// When a body is present, its pairs are added to the table from getParameters,
					// so entries already in it are kept alongside the body's pairs.
					int totalBytesRead = 0;
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte buff[] = new byte[1024];
					int bytesRead = 0;
					int readLength;
					while(totalBytesRead<bodyLength){
						try{
							readLength=buff.length;
							// Clamps each read to the bytes still owed, so myIn is never read past
							// the declared body: a length of 2500 reads 1024, 1024 and then 476.
							if(readLength>(bodyLength - totalBytesRead)){
								readLength = bodyLength - totalBytesRead;
							}
							// A read returning 0 adds nothing, and the loop tries again.
							bytesRead = myIn.read(buff,0,readLength); 

							if(bytesRead >0){
								body.write(buff,0,bytesRead);
							}

						}catch(SocketTimeoutException e){
							bytesRead = -1;
							try{
								nPluginManager.getErrorLog().write("Timeout on read body, processed ["+totalBytesRead+"]\n");
							}catch(IOException e2){
								//ignored
							}
						}catch(IOException ex){
							bytesRead = -1; 				
						}
						if(bytesRead==-1){
							// Shrinking bodyLength to what has arrived ends the loop and keeps the
							// bytes already buffered.
							bodyLength = totalBytesRead;
						}else{
							totalBytesRead += bytesRead;
						}
						// Checked after adding a chunk, so the body can pass the limit by less
						// than one chunk before reading stops.
						if(totalBytesRead > (cConstants.getMaxBufferSize())){
							bodyLength = totalBytesRead;
							try {
								nPluginManager.getErrorLog().write("Unable to process HTTP Body since content-length+["+bodyLength+"] exceeded max buffer size ["+cConstants.getMaxBufferSize()+"]\n");
							} catch (IOException e) {
							}
						}

					}	

					// Compared against the header value rather than bodyLength, since bodyLength
					// may have been shrunk above.
					if(myIn.getContentLength()!=totalBytesRead){
						try {
							nPluginManager.getErrorLog().write("Mismatch in Content-Length header ["+myIn.getContentLength()+"] and actual body length ["+totalBytesRead+"]\n");
						} catch (IOException e) {
							
						}
					}

					int startPos = 0;
					try{
						body.flush();
					}catch(IOException exc){
						//ignored
					}
					byte[] tempBody = new byte[totalBytesRead];
					byte[] messageBody = body.toByteArray(); 
					// Copies only bytes above 31, read as unsigned, so tab, CR and LF are removed
					// and bytes 128 to 255 are kept: "a=1\r\n&b=2" becomes "a=1&b=2".
					for(int i=0;i<totalBytesRead;i++){
						// remove any control characters (most notably carriage returns and new lines)
						if((messageBody[i] & 0xFF) > 31){
							tempBody[startPos] = messageBody[i];
							startPos++;
						}
					}
					String dataStr = new String(tempBody).trim();		
					String key;
					String value;
					//Parse and add the parameters as in the get
					StringTokenizer st1 = new StringTokenizer(dataStr,"&");
					while(st1.hasMoreElements()){
						String keyValue = st1.nextElement().toString();
						// skip entries that are not key=value pairs
						if(keyValue.indexOf("=")==-1){
							continue;
						}
						key = keyValue.substring(0, keyValue.indexOf("="));
						// Splits at the first '=', so "k=a=b" gives value "a=b", and "=v" gives an
						// empty key.
						value = keyValue.substring(key.length()+1);
						// Repeated keys grow into a String[] in arrival order: "x=1&x=2&x=3"
						// stores "1", then {"1","2"}, then {"1","2","3"}. If the existing entry is
						// neither a String nor a String[], it is left as is and the new value is
						// dropped.
						if(temp.containsKey(key)){
							Object temp2 = temp.get(key);
							if(temp2 instanceof java.lang.String){
								String[] arraytemp = new String[2];
								arraytemp[0] = (String)temp2;
								arraytemp[1] = value;
								temp.remove(key);
								temp.put(key, arraytemp);
							}else if(temp2 instanceof java.lang.String[]){
								String[] arraytemp = new String[((String[])temp2).length+1];
								System.arraycopy(temp2, 0, arraytemp, 0, arraytemp.length -1);
								arraytemp[arraytemp.length -1] = value;
								temp.remove(key);
								temp.put(key, arraytemp);
							}
						}else{
							temp.put(key, value);
						}
					}

				}
			}
		}
		
	}
	
	@Override
	public String getParameter(String name) {
		if(!hasLoaded){
			loadParameters();
		}
		return myIn.getParameter(name);
	}

	@Override
	public Map getParameterMap() {
		if(!hasLoaded){
			loadParameters();
		}
		return null;
	}

	@Override
	public Enumeration getParameterNames() {
		if(!hasLoaded){
			loadParameters();
		}
		return myIn.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		if(!hasLoaded){
			loadParameters();
		}
		Vector temp = new Vector();
		Object temp2 = myIn.getParameters().get(name);
		if(temp2!=null){
			if(temp2 instanceof String[]){
				String[] vals = (String[]) temp2;
				for(int i=0;i<vals.length;i++){
					temp.add(vals[i]);
				}
			}else{
				temp.add(temp2.toString());
			}
		}
		if(temp.size()==0){
			return null;
		}else{
			String vals[] = new String[temp.size()];
			for(int i=0;i<temp.size();i++){
				vals[i] = temp.elementAt(i).toString();
			}
			return vals;
		}
	}

	@Override
	public String getProtocol() {
		return "HTTP /"+myIn.getScheme();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		hasReturnedInputStream  = true;
		// InputStreamReader without a charset decodes with the platform default, not with
		// getCharacterEncoding().
		return new BufferedReader(new InputStreamReader(myIn));
	}

	@Override
	public String getRealPath(String path) {
		//Creating a real path from the server root is not exactly covered by this server
		return null;
	}

	@Override
	public String getRemoteAddr() {
		return myIn.getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return myIn.getRemoteHost();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@Override
	public String getScheme() {
		return myIn.getProtocol();
	}

	@Override
	public String getServerName() {
		return myIn.getServerName();
	}

	@Override
	public int getServerPort() {
		return myIn.getPort();
	}

	@Override
	public boolean isSecure() {
		// Tests the last character case-sensitively: "https" gives true and "HTTPS" gives false,
		// while the constructor's setSecure check ignores case.
		return myIn.getProtocol().endsWith("s");
	}

	@Override
	public void removeAttribute(String key) {

	}

	@Override
	public void setAttribute(String key, Object object) {
		
	}

	@Override
	public int getRemotePort() {
		return myIn.getPort();
	}

	@Override
	public String getLocalName() {
		return myIn.getServerName();
	}

	@Override
	public String getLocalAddr() {
		String temp = myIn.getHeaderField("Host").trim();
		if(temp.indexOf(":")!=-1){
			return temp.substring(0,temp.indexOf(":"));
		}
		return temp;
	}

	@Override
	public int getLocalPort() {
		String temp = myIn.getHeaderField("Host").trim();
		if(temp.indexOf(":")>=0){
			return Integer.parseInt(temp.substring(temp.indexOf(":")+1));
		}
		return 0;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		return null;
	}

	@Override
	public AsyncContext startAsync(ServletRequest request,
			ServletResponse response) throws IllegalStateException {
		return null;
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return null;
	}

	/**
	 * Servlet 3.1: the long form of getContentLength
	 */
	public long getContentLengthLong() {
		return getContentLength();
	}

	/**
	 * Servlet 3.1: the session gets a new id, which a new cookie carries, and the new id is returned
	 */
	public String changeSessionId() {
		// Requires an existing session that is an nHttpSession. Storing the new id in mySessionId
		// makes later getSession calls in this request skip the stale cookie id.
		HttpSession sess = getSession(false);
		if(sess==null){
			throw new IllegalStateException("No session");
		}
		mySessionId = ((nHttpSession) sess).changeId();
		try{
			Cookie s = new Cookie("NSESSIONID",mySessionId);
			s.setPath(getPathInfo());
			s.setSecure(setSecure);
			myOut.addCookie(nHttpServletResponse.cookieHelper(s));
		}catch(IOException e){
			//Ignored
		}
		return sess.getId();
	}

	/**
	 * Servlet 3.1: protocol upgrade is not supported by this plugin
	 */
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new ServletException("Protocol upgrade is not supported");
	}
}
