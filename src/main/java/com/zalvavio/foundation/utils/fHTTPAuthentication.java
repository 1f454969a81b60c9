package com.zalvavio.foundation.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class will attempt to authenticate with the remote URL using basic,
 * digest or form based authentication.
 * 
 */
public class fHTTPAuthentication {
	private String myURL, myPassword, myUsername, myAuthUser, myHomeId;
	private int[] myGroupId;
	private String[] myGroupName, myGroupDesc;
	private boolean isValid;
	private String myToken;
	private String myDesc;
	private BitSet myPerms;
	/**
	 * instantiate with basic authentication.
	 */
	public static final int BASIC = 0;
	/**
	 * instantiate with digest authentication.
	 */
	public static final int DIGEST = 1;
	/**
	 * instantiate with form based authentication.
	 */
	public static final int FORM = 2;

	/**
	 * Creates a class to attempt authentication with a remote URL.
	 * 
	 * @param aURL url to authenticate with.
	 * @param aUsername username to authenticate with.
	 * @param aPassword password to authenticate with.
	 * @param someAuthType whether digest, basic or form based.
	 * @throws IOException if there is an error establishing a connection.
	 */
	public fHTTPAuthentication(String aURL, String aUsername, String aPassword,
			int someAuthType) throws IOException {
		this(aURL, aUsername, aPassword, false, someAuthType);
	}

	/**
	 * Creates a class to attempt authentication with a remote URL.
	 * 
	 * @param aURL url to authenticate with.
	 * @param aUsername username to authenticate with.
	 * @param aPassword password to authenticate with.
	 * @param isToken whether to request token.
	 * @param someAuthType whether digest, basic or form based.
	 * @throws IOException if there is an error establishing a connection.
	 */
	public fHTTPAuthentication(String aURL, String aUsername, String aPassword,
			boolean isToken, int someAuthType) throws IOException {
		// Only BASIC (0), DIGEST (1) and FORM (2) are accepted; any other value fails before a
		// connection is opened.
		if (someAuthType > FORM | someAuthType < BASIC) {
			throw new IOException(
					"Unknown authentication type, must be basic, digest or form");
		} else {
			myURL = aURL;
			myUsername = aUsername;
			// Holds the Base64 of "username:password", not the password alone. For user "bob" and
			// password "pw" the encoded text is "bob:pw". check() sends it as the Basic
			// Authorization value for BASIC.
			myPassword = Base64.encode(fStringByteConverter.convert(myUsername + ":" + aPassword));
			myPerms = new BitSet(64);
			myToken = null;
			// BASIC sends a Basic header; DIGEST answers the server's Digest challenge with the
			// password through the connection's Authenticator.
			if (someAuthType == DIGEST || someAuthType == BASIC) {
				check(isToken, someAuthType == DIGEST ? aPassword : null);
			} else {
				try {
					performServletLogin(aUsername, aPassword, aURL);
				} catch (Exception e) {
					// Any failure of the form login, checked or not, reaches the caller as an
					// IOException with the original kept as its cause.
					IOException iox = new IOException(
							"Error during cloud authentication. Details: "
									+ e.getMessage());
					iox.initCause(e);
					throw iox;
				}
			}
		}
	}

	/**
	 * Creates a class from the headers of an existing connection.
	 * 
	 * @param aURLConnection connection to query.
	 * @throws IOException if there is an error reading the connection.
	 */
	public fHTTPAuthentication(URLConnection aURLConnection) throws IOException {
		// The BitSet must exist before set() runs, because loadPerms writes into it rather than
		// creating it.
		myPerms = new BitSet(64);
		set(aURLConnection);
	}

	/**
	 * Check whether login was successful.
	 * 
	 * @return true if successful.
	 */
	public boolean isValid() {
		return isValid;
	}


	/**
	 * get a header value. Some servers return the header in camel case, others return the same headers in lower case!!:-(
	 * 
	 * @param urlConn(java.net.URLConnection) connection to read the header from
	 * @param headerName(String) name of the header parameter to check for in the URL connection
	 * @return String value of the header parameter 
	 */	
	private String getHeaderField(URLConnection urlConn,String headerName) {
		// The exact-case name is tried first. The lower-case name is only tried when the first
		// lookup gives null.
		if (urlConn.getHeaderField(headerName) == null) {
			return urlConn.getHeaderField(headerName.toLowerCase());
		} else {
			return urlConn.getHeaderField(headerName);
		}
	}
	
	/**
	 * Login to a plain servlet using a form post
	 * 
	 * @param aUsername Name of the account to authenticate
	 * @param aPassword Password for the account
	 * @param anURL URL to post the login form to
	 * @throws Exception if the login fails
	 */
	protected void performServletLogin(String aUsername, String aPassword, String anURL) throws Exception {
		// Thirty seconds in milliseconds, applied below as the read timeout.
		long timeout = 30 * 1000;/*We will timeout in 30 seconds...*/
		String username_parameter_name = System.getProperty("USERNAME_PARAMETER_NAME","login");
		String password_parameter_name = System.getProperty("PASSWORD_PARAMETER_NAME","password");
		String cookie_name = System.getProperty("COOKIE_NAME","mcsessionid");
		boolean follow_redirects = false;
		// When FOLLOW_REDIRECTS is absent the default stays false. parseBoolean gives true only
		// for "true", in any case.
		if  (System.getProperty("FOLLOW_REDIRECTS") != null) {
			follow_redirects = Boolean.parseBoolean(System.getProperty("FOLLOW_REDIRECTS"));
		}
		String aRedirect = "index.html";

		URL url = new URL(anURL);
		URLConnection urlConn = url.openConnection();
		
		// The proxy header is only added when the proxy string is non-blank.
		String proxyAuth = fEnvironment.getProxyAuthString(); //We have to apply the Authorization for the proxy anyway
		if (proxyAuth != null && proxyAuth.trim().length() > 0) {
			urlConn.setRequestProperty("Proxy-Authorization", "Basic "+ proxyAuth);
		}
			
		try {
			// Let URLConnection post
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			
			// Doesn't make sense to use caches...
			urlConn.setUseCaches(false);
			
			// http connection for easier use...e.g. http methods...
			HttpURLConnection httpUrlConn = (HttpURLConnection) urlConn;
			
			// Set timeout so we do not hang indefinitely
			httpUrlConn.setReadTimeout((int) timeout);
			
			// We prohibit user interaction
			httpUrlConn.setAllowUserInteraction(false);
			
			// Follow redirects only if requested, otherwise the Location header is read below
			httpUrlConn.setInstanceFollowRedirects(follow_redirects);
			
			// Asking for the output stream with doOutput set makes this request a POST.
			OutputStream out = httpUrlConn.getOutputStream();
			PrintWriter pout = new PrintWriter(out);
			
			// Build post string 
			StringBuffer postData = new StringBuffer();
			// Values are URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c". Parameter names
			// from the system properties are sent as given.
			postData.append(username_parameter_name).append("=").append(URLEncoder.encode(aUsername, "UTF-8")).append("&");
			postData.append(password_parameter_name).append("=").append(URLEncoder.encode(aPassword, "UTF-8")).append("&");
			postData.append("success_redirect").append("=").append(aRedirect);
			
			// Write post data and close writer
			pout.write(postData.toString());
			pout.flush();
			// The writer must be closed before any response header is read, because reading the
			// response ends the request body.
			pout.close();
						
			// Check for cookie name on return
			myToken = getCookie(cookie_name,urlConn);
			int loginResponseCode = httpUrlConn.getResponseCode();
			// Success needs both the session cookie and a status below 400. A 302 that carries the
			// cookie therefore counts as a login.
			if (myToken != null && loginResponseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				// Assume we authenticated...
				isValid = true;
			} else {
				String errMsg = "Login request not valid for auth user " + aUsername + " [" + aUsername + "]";
				throw new Exception(errMsg);
			}
			
			// These headers go through getHeaderField so that lower-case header names from the
			// server are also found.
			myDesc = getHeaderField(urlConn,"userDesc");
			loadPerms(myPerms,getHeaderField(urlConn,"userPerms"));
			StringTokenizer tk = null;
			String[] tmp = null;
			int index = 0;
			String groupName = getHeaderField(urlConn,"groupName");
			// Group descriptions are only read when group names are present.
			if (groupName != null) {
				tk = new StringTokenizer(groupName, ",");
				// StringTokenizer skips empty tokens, so "a,,b" gives an array of two entries.
				tmp = new String[tk.countTokens()];
				index = 0;
				while (tk.hasMoreElements()) {
					tmp[index] = tk.nextToken();
					index++;
				}
				myGroupName = tmp;
	
				
				groupName = getHeaderField(urlConn,"groupDesc");
				tk = new StringTokenizer(groupName, ",");
				tmp = new String[tk.countTokens()];
				index = 0;
				while (tk.hasMoreElements()) {
					tmp[index] = tk.nextToken();
					index++;
				}
				myGroupDesc = tmp;
			}
			String groupp = getHeaderField(urlConn,"groupId");
			if (groupp != null) {
				tk = new StringTokenizer(groupp, ",");
				myGroupId = new int[tk.countTokens()];
				index = 0;
				while (tk.hasMoreElements()) {
					// A non-numeric group id throws NumberFormatException. That exception fails
					// the whole login.
					myGroupId[index] = Integer.parseInt(tk.nextToken());
					index++;
				}
			}
			
			myHomeId = getHeaderField(urlConn,"homeId");
			try {
				// Closing the input stream releases the connection. An error here is ignored
				// because the login result is already set.
				urlConn.getInputStream().close();
			} catch (IOException ignore) {
			}
			String store = getHeaderField(urlConn, "Location");
			if (store != null && follow_redirects) {
				url = new URL(store);
				urlConn = url.openConnection();
				if (proxyAuth != null && proxyAuth.trim().length() > 0) {
					urlConn.setRequestProperty("Proxy-Authorization", "Basic "+ proxyAuth);
				}
				urlConn.setRequestProperty("Cookie", getHeaderField(httpUrlConn,"Set-Cookie"));
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;
				httpConn.setInstanceFollowRedirects(false);
				httpConn.setUseCaches(false);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Check whether login was successful.
	 * 
	 * @param isToken(boolean) whether to retrieve token or not
	 * @param aDigestPassword password for digest authentication, or null for basic
	 * @throws IOException if there is an error.
	 */
	private void check(boolean isToken, final String aDigestPassword) throws IOException {
		URL url = null;
		if (isToken) {
			// The query is appended directly, so myURL is expected to carry no query string of its
			// own.
			url = new URL(myURL + "?Token=true");
		} else {
			url = new URL(myURL);
		}
		URLConnection urlConn = url.openConnection();
		String proxyAuth = fEnvironment.getProxyAuthString();
		urlConn.setRequestProperty("Proxy-Authorization", "Basic "+ proxyAuth);
		if (aDigestPassword == null) {
			// This is the precomputed Base64 "username:password" value built in the constructor.
			urlConn.setRequestProperty("Authorization", "Basic " + myPassword);
		} else {
			((HttpURLConnection) urlConn).setAuthenticator(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(myUsername, aDigestPassword.toCharArray());
				}
			});
		}
		InputStream yyy = null;
		try {
			yyy = urlConn.getInputStream();
			byte[] data = new byte[1024];
			try {
				// The body is read to the end and discarded. Only the headers are used, and read
				// errors are ignored.
				while (yyy.read(data) != -1) {}
			} catch (IOException e) {
			}
			// Header field 0 is the status line, e.g. "HTTP/1.1 200 OK". Any status line
			// containing "OK" passes.
			String responseCode = urlConn.getHeaderField(0);
			// The server reports the authenticated user in the AUTHUSER cookie. That user must
			// equal the requested username exactly, including case.
			myAuthUser = getCookie("AUTHUSER", urlConn);
			// The response must contain OK and the authenticated user must match
			if (responseCode.indexOf("OK") != -1) {
				// A missing AUTHUSER cookie throws here. The exception lands in the catch below,
				// which leaves the object invalid.
				if (myAuthUser.equals(myUsername)) {
					isValid = true;
					
					if (isToken) {
						myToken = urlConn.getHeaderField("token");
					}
					
					myDesc = urlConn.getHeaderField("userDesc");
					loadPerms(myPerms, urlConn.getHeaderField("userPerms"));
				
					StringTokenizer tk = null;
					String[] tmp = null;
					int index = 0;
					String groupName = urlConn.getHeaderField("groupName");
					// Here the group headers are required. If one is absent the tokenizer throws,
					// and the catch below marks the login invalid.
					tk = new StringTokenizer(groupName, ",");
					tmp = new String[tk.countTokens()];
					index = 0;
					while (tk.hasMoreElements()) {
						tmp[index] = tk.nextToken();
						index++;
					}
					myGroupName = tmp;
		
					
					groupName = urlConn.getHeaderField("groupDesc");
					tk = new StringTokenizer(groupName, ",");
					tmp = new String[tk.countTokens()];
					index = 0;
					while (tk.hasMoreElements()) {
						tmp[index] = tk.nextToken();
						index++;
					}
					myGroupDesc = tmp;
					String groupp = urlConn.getHeaderField("groupId");
					tk = new StringTokenizer(groupp, ",");
					myGroupId = new int[tk.countTokens()];
					index = 0;
					while (tk.hasMoreElements()) {
						myGroupId[index] = Integer.parseInt(tk.nextToken());
						index++;
					}
					myHomeId = urlConn.getHeaderField("homeId");
					// This early return is the only way isValid stays true. Every other path falls
					// through to the reset at the end.
					return;
				}
			}
		} catch (Exception e) {
			// Any failure, including malformed group ids, is printed and ends as an invalid login
			// rather than an exception.
			e.printStackTrace();
		} finally {
			if (yyy != null) {
				try {
					yyy.close();
				} catch (IOException ignore) {
				}
			}
		}
		isValid = false;
	}

	/**
	 * Parse the headers of the supplied connection.
	 * 
	 * @param aURLConnection http connection.
	 */
	private void set(URLConnection aURLConnection) throws IOException {
		try {
			// Reading the status line first makes the connection fetch its response before the
			// named headers are read.
			aURLConnection.getHeaderField(0);
			myDesc = aURLConnection.getHeaderField("userDesc");
			loadPerms(myPerms, aURLConnection.getHeaderField("userPerms"));
			StringTokenizer tk = null;
			String[] tmp = null;
			int index = 0;
			// Absent headers are treated as empty strings, which gives zero-length arrays instead
			// of null.
			String groupName = "";
			if (aURLConnection.getHeaderField("groupName") != null) {
				groupName = aURLConnection.getHeaderField("groupName");
			}
			tk = new StringTokenizer(groupName, ",");
			tmp = new String[tk.countTokens()];
			index = 0;
			while (tk.hasMoreElements()) {
				tmp[index] = tk.nextToken();
				index++;
			}
			myGroupName = tmp;

			
			groupName = "";
			if (aURLConnection.getHeaderField("groupDesc") != null) {
				groupName = aURLConnection.getHeaderField("groupDesc");
			}
			tk = new StringTokenizer(groupName, ",");
			tmp = new String[tk.countTokens()];
			index = 0;
			while (tk.hasMoreElements()) {
				tmp[index] = tk.nextToken();
				index++;
			}
			myGroupDesc = tmp;
			String groupp = "";
			if (aURLConnection.getHeaderField("groupId") != null) {
				groupp = aURLConnection.getHeaderField("groupId");
			}
			tk = new StringTokenizer(groupp, ",");
			myGroupId = new int[tk.countTokens()];
			index = 0;
			while (tk.hasMoreElements()) {
				myGroupId[index] = Integer.parseInt(tk.nextToken());
				index++;
			}
			myHomeId = aURLConnection.getHeaderField("homeId");
			isValid = true;
		} catch (Exception e) {
			e.printStackTrace();
			// On a parse failure the error is printed and the object is left invalid. Fields
			// parsed before the failure keep their values.
			isValid = false;
			return;
		}
	}

	/**
	 * The group ids assigned to a user.
	 * 
	 * @return array of group ids.
	 */
	public int[] getGroupId() {
		// The internal array is returned as it is, so changes made by the caller show up in this
		// object.
		return myGroupId;
	}

	/**
	 * returns the group names .
	 * 
	 * @return array of group names.
	 */
	public String[] getGroupName() {
		return myGroupName;
	}

	/**
	 * returns the home id.
	 * 
	 * @return String home id.
	 */
	public String getHomeId() {
		return myHomeId;
	}

	/**
	 * returns the description of the groups .
	 * 
	 * @return array of group descriptions.
	 */
	public String[] getGroupDesc() {
		return myGroupDesc;
	}

	/**
	 * returns the permission associated with this user.
	 * 
	 * @return bitset of permissions.
	 */
	public BitSet getPermissions() {
		// The internal BitSet is returned as it is, so setting bits on it changes this object's
		// permissions.
		return myPerms;
	}

	/**
	 * returns the description of the user.
	 * 
	 * @return description.
	 */
	public String getDescription() {
		return myDesc;
	}

	/**
	 * Returns the token for this authentication.
	 * 
	 * @see String
	 */
	public String getToken() {
		return myToken;
	}

	/**
	 * Returns the username of the authenticated user.
	 * 
	 * @see String
	 */
	public String getAuthUser() {
		return myAuthUser;
	}

	/**
	 * searches headers for cookie value.
	 * 
	 * @param search(String) the name of the cookie
	 * @param aURLConnection (URLConnection) The connection to check
	 * @see String
	 */
	public String getCookie(String search, URLConnection aURLConnection) {
		// keys[y] and ccc[y] are paired by position between the key and value views of the header
		// map.
		Object keys[] = aURLConnection.getHeaderFields().keySet().toArray();
		Object ccc[] = aURLConnection.getHeaderFields().values().toArray();
		List value = null;
		String ret = null;
		for (int y = 0; y < keys.length; y++) {
			try {
				// The status line has a null key. The exception it causes is swallowed by the
				// empty catch, and the loop moves on.
				if (((String) keys[y]).equalsIgnoreCase("Set-Cookie")) {
					value = (List) ccc[y];
					Object cookies[] = value.toArray();
					for (int k = 0; k < cookies.length; k++) {
						String split = (String) cookies[k];
						int z = split.indexOf(";");
						while (z != -1) {
							String tmp = split.substring(0, z);
							// The name is matched as a substring anywhere in a segment, and the
							// first segment containing it wins. For "mcsessionid=abc; Path=/" with
							// search "mcsessionid" the result is "abc".
							if (tmp.indexOf(search) != -1) {
								ret = tmp.substring(tmp.indexOf("=") + 1);
								return ret;
							} else {
								// Skips the "; " separator, which assumes exactly one space
								// follows each semicolon.
								split = split.substring(z + 2);
								z = split.indexOf(";");
							}
						}
						// The last segment, or a cookie with no semicolon at all.
						if (split.indexOf(search) != -1) {
							ret = split.substring(split.indexOf("=") + 1);
							return ret;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		// Null when no Set-Cookie segment contains the name.
		return ret;
	}

	/**
	 * populates bitset from supplied permission string.
	 * 
	 * @param aString the permission string.
	 * @param aBitset bitset to initialise.
	 */
	protected static void loadPerms(BitSet aBitset, String aString) {
		// Accepts both the BitSet.toString form "{0, 5}" and a bare list "0,5"; either sets bits 0
		// and 5. Every entry must be a non-negative integer, or this throws.
		int index = aString.indexOf("{");
		if (index != -1) {
			aString = aString.substring(index + 1);
		}
		index = aString.indexOf("}");
		if (index != -1) {
			aString = aString.substring(0, index);
		}
		StringTokenizer tk = new StringTokenizer(aString, ",");
		while (tk.hasMoreElements()) {
			aBitset.set(Integer.parseInt(((String) tk.nextElement()).trim()));
		}
	}
}
