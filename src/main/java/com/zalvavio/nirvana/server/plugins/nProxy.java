/*
 * Proxies HTTP requests from a mount point to a configured upstream host. Each doX method passes
 * its method name to doWork. doWork opens a fresh socket per request and sends an HTTP/1.0 request
 * line with the client's headers (Host rewritten when HOSTRewrite is set) and the body. It then
 * parses the upstream status line and headers by hand. A 302 is answered with a rewritten Location
 * header and the cookies. Other responses are relayed either buffered through nURLRewriteHelper
 * (text or JSON, with URLRewrite set) or streamed as they arrive. init supplies host, port and
 * flags. setMount must run before doWork, because it builds myParser and sets the mount prefix
 * used for Location, Content-Location and cookie paths.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.Authentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class nProxy implements nPlugin
{
	/**
	 * Character code of CR, used to find line ends while parsing the upstream response.
	 */
	private static final int _r = (int)'\r';
	/**
	 * Size of the copy buffer; it also caps each single read.
	 */
	private static final int myBufferSize = 1024;
	/**
	 * Built by setMount and passed to nURLRewriteHelper.rewriteURL.
	 */
	private nURLRewriteParser myParser;
	
	private String myHost;
	private int myPort;
	private String myMount;
	/**
	 * Both flags default to true and are replaced only by the matching config keys.
	 */
	private boolean URLRewrite= true;
	private boolean HOSTRewrite= true;

	public nProxy()
	{
	}

	/**
	 * Get a new instance of this nPlugin.
	 */
	public nPlugin makeInstance()
	{
		return new nProxy();
	}

	/**
	 * Initialize this nPlugin with the given configuration items.
	 */
	public void init(Hashtable configItems)
	{
		try
		{
			// Defaults apply when keys are absent. A blank HostName, or a Port that does not
			// parse, is written back into configItems as the default.
			myPort = 80;
			myHost = "www.upstream.example";
		    if (configItems.containsKey("HostName"))
			{
				String temp = configItems.get("HostName").toString();
				if(temp.trim().length() != 0)
				myHost = temp.trim();
				else
				{
				   myHost = "www.upstream.example";
				   configItems.put("HostName", myHost);	
				}
			}
		    if (configItems.containsKey("Port"))
			{
		    	myPort = 80;
		    	try{
		    		myPort = Integer.parseInt(configItems.get("Port").toString());
		    	}catch(Exception e){
            		myPort = 80;
                    configItems.put("Port", ""+myPort);		    		
		    	}
			}
		    if (configItems.containsKey("URLRewrite"))
			{
		    	// Boolean.valueOf gives true only for "true" in any case; any other string turns
		    	// the flag off. A non-String value throws ClassCastException, which the empty
		    	// catch swallows, leaving later settings unchanged.
		    	URLRewrite = Boolean.valueOf((String)configItems.get("URLRewrite"));
			}
		    if (configItems.containsKey("HostRewrite"))
			{
		    	HOSTRewrite = Boolean.valueOf((String)configItems.get("HostRewrite"));
			}
		}
		catch (Exception e)
		{
		}
	}

	public void destroy()
	{
	}

	/**
	 * Return the mount point that this plugin is mapped to.
	 */
	public String getMount()
	{
		return myMount;
	}

	/**
	 * Set the mount point that this plugin is mapped to.
	 */
	public void setMount(String theMount)
	{
		// myMount keeps the raw value; the parser gets it with one leading and one trailing slash
		// removed, e.g. "/proxy/" becomes "proxy", while "/" stays "/".
		myMount = theMount;
		String temp = theMount;
		if(temp.startsWith("/") && temp.length() > 1)
			temp = temp.substring(1);
		if(temp.endsWith("/") && temp.length() > 1)
			temp = temp.substring(0,temp.length()-1);
		myParser = nURLRewriteParser.createParser(temp);
	}

	/**
	 * Return a hashtable that contains all of the configuration items that this
	 * plugin require. The name is the name of the parameter that is expected,
	 * any value mapped to that vale is a short description. The items will be added
	 * to the configuration of the mount point and passed in to the init method.
	 */
	public Hashtable getConfigurationNames()
	{
		// Keys here must match the names read in init.
		Hashtable returnValue = new Hashtable();
		returnValue.put("HostName", "Host name to send the request");
		returnValue.put("Port", "Port on which the connection to the host will be made");
		returnValue.put("URLRewrite", "Parse the response and rewrite the URLs to match");
		returnValue.put("HostRewrite", "Rewrite the HOST header to match");
		return returnValue;
	}

	/**
	 * Process a GET request to some resource
	 */
	public void doGet(String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		doWork("GET", mount, input, output);
	}

	/**
	 * Process a POST request to some resource
	 */
	public void doPost(String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		doWork("POST", mount, input, output);
	}

	/**
	 * Process a PUT request to some resource
	 */
	public void doPut(String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		doWork("PUT", mount, input, output);
	}

	/**
	 * Process a DELETE request to some resource
	 */
	public void doDelete(String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		doWork("DELETE", mount, input, output);
	}

	/**
	 * Process a HEAD request to some resource
	 */
	public void doHead(String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		doWork("HEAD", mount, input, output);
	}

	/**
	 * Process a OPTIONS request to some resource
	 */
	public void doOptions(String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		doWork("OPTIONS", mount, input, output);
	}


	/**
	 * Get the name of this plugin.
	 */
	public String getName()
	{
		return "Proxy Pass through Plugin";
	}

	/**
	 * Get a description of this plugin that can be used in the admin app.
	 */
	public String getDescription()
	{
		return "Handles web requests for files";
	}
	
	private static Object getIgnoreCase(String name, Hashtable myHashTable)
	{
	  // Linear scan returning the first key that matches case-insensitively. Hashtable enumeration
	  // order is not fixed, so with two keys differing only in case, either may be returned.
	  Enumeration enumeration = myHashTable.keys();
	  while (enumeration.hasMoreElements())
	  {
	    String key = (String) enumeration.nextElement();
	    if (key.equalsIgnoreCase(name))
	    {
	      return myHashTable.get(key);
	    }
	  }
	  return null;
	}
	
	private static void removeIgnoreCase(String name, Hashtable myHashTable)
	{
	  // Removes only the first case-insensitive match.
	  Enumeration enumeration = myHashTable.keys();
	  while (enumeration.hasMoreElements())
	  {
	    String key = (String) enumeration.nextElement();
	    if (key.equalsIgnoreCase(name))
	    {
	    	myHashTable.remove(key);
	    	return;
	    }
	  }
	}

	/**
	 * Process the request
	 */
	private void doWork(String method, String mount, nHTTPInputStream input, nHTTPOutputStream output) throws IOException
	{
		// One upstream connection per request; the finally block closes it on every path,
		// including exceptions.
		Socket mySocket = new Socket(myHost, myPort);

		try
		{
			// The 30-second read timeout means a stalled upstream ends with SocketTimeoutException
			// thrown out of doWork.
			mySocket.setSoLinger(false, 10);
			mySocket.setTcpNoDelay(true);
			mySocket.setSoTimeout(30000);
			InputStream socketInput = mySocket.getInputStream();
			OutputStream socketOutput = mySocket.getOutputStream();
			String host = null;
			PrintWriter printWriter = new PrintWriter(socketOutput);
			// Always HTTP/1.0, whatever the client sent, using the mount argument as the path.
			printWriter.write(method + " " + mount + " HTTP/1.0\r\n");

			Enumeration enumeration = input.getHeaderKeys();
			while (enumeration.hasMoreElements())
			{
				String key = enumeration.nextElement().toString();
				String value = input.getHeaderField(key);

				if (HOSTRewrite)
				{
					if (key.equalsIgnoreCase("Host"))
					{
						// The client's Host value is kept for rewriteURL; it stays null when
						// HOSTRewrite is off or no Host header arrives.
						host = value.trim();
						printWriter.write(key + ": " + myHost + ":" + myPort + "\r\n");
					}
					else
					{
						printWriter.write(key + ": " + value + "\r\n");
					}
				}
				else
				{
					printWriter.write(key + ": " + value + "\r\n");
				}

			}
			printWriter.write("\r\n");
			printWriter.flush();
			byte[] myBuffer = new byte[myBufferSize];
			// The body is copied only when the declared length is positive, and until the client
			// stream returns -1.
			if (input.getContentLength() > 0)
			{
				int amount = 0;
				while (amount != -1)
				{
					amount = input.read(myBuffer);
					if (amount != -1)
					{
						socketOutput.write(myBuffer, 0, amount);
						socketOutput.flush();
					}
				}
				socketOutput.flush();
			}

			// Integer.MAX_VALUE means "until end of stream" for the body reads below when upstream
			// sends no Content-Length.
			int contentLength = Integer.MAX_VALUE;
			boolean lastFound = false;
			Hashtable header = new Hashtable();
			StringBuffer val = new StringBuffer();
			StringBuffer statusString = new StringBuffer();
			Vector cookies = new Vector();
			// issue is false while reading the status line and becomes true at its first CR.
			boolean issue = false;

			// At each CR, the next byte (LF) is skipped and one more byte is read. A second CR
			// marks the end of headers. Example: for "HTTP/1.0 200 OK\r\nA: b\r\n\r\n",
			// statusString gets "HTTP/1.0 200 OK", then 'A' starts val, and "A: b" is stored at
			// the next CR.
			while (!lastFound)
			{
				int code = socketInput.read();
				if (code == -1)
				{
					lastFound = true;
				}
				else
				{
					if (code == _r)
					{
						if (issue)
						{
							// Current entry may potentually be a header entry,
							// see
							// if that is the case else its just a blank line i.e
							// end of headers section
							int index = val.indexOf(":");
							if (index != -1)
							{
							    String name = val.substring(0, index).trim();
								String value = val.substring(index + 1).trim();
								if(name.equalsIgnoreCase("set-cookie"))
								{
									// Set-Cookie lines accumulate in order; any other repeated
									// header name keeps only its last value.
									cookies.add(processCookie(value));
								}
								else
								{
									header.put(name, value);
								}
								val = new StringBuffer();
							}
						}
						else
						{
							issue = true;
						}

						socketInput.read();
						code = socketInput.read();

						if (code == _r)
						{
							// We have end of headers section
							code = socketInput.read();
							lastFound = true;
						}
					}

					if (issue)
					{
						// Already passed first line so this must be a header
						val.append((char) code);
					}
					else
					{
						statusString = statusString.append((char) code);
					}
				}
			}

			int amount = 0;
			// Substring search over the whole status line, so "200" anywhere in it counts as OK.
			boolean isOk = statusString.indexOf("200") != -1;
			boolean isCreated = false;
			if (!isOk)
			{
				isOk = statusString.indexOf("201") != -1;
				if(isOk)
				{
					isCreated = true;
				}
			}
			
			String temp = (String) getIgnoreCase("content-length",header);
			if (temp != null)
			{
				contentLength = Integer.parseInt(temp);
			}
			else
			{
				// A non-2xx response without Content-Length sets amount to -1, so no body is read
				// or forwarded afterwards.
				if(!isOk)
				amount = -1;
			}

			if (statusString.indexOf("302") != -1)
			{
				String location = (String) getIgnoreCase("location",header);
				if (location != null)
				{
					String t = location;
					if (t.indexOf("//") != -1)
					{
						t = t.substring(t.indexOf("//") + 2);
						t = t.substring(t.indexOf("/") + 1);
					}
					else if (t.startsWith("/"))
					{
						t = t.substring(1);
					}
					String host1 = input.getHeaderField("Host") == null ? "" : input.getProtocol() + "://" + input.getHeaderField("Host").trim();
					output.setHeader("Location", (host1 + myMount + t).trim());
				}
				// Cookies pass on as read: the name before the first "=", the rest as the value
				for (int i = 0; i < cookies.size(); i++)
				{
					String cookie = (String) cookies.elementAt(i);
					if (cookie.indexOf("=") != -1)
						output.addCookie(new Cookie(cookie.substring(0, cookie.indexOf("=")), cookie.substring(cookie.indexOf("=") + 1)));
				}

				// The 302 reply goes out through the output API alone; the upstream body is not
				// forwarded.
				output.setContentLength();
				output.setStatusCode(302);
				output.flush();
				return;
			}
			
			if (isCreated)
			{
				output.setStatusCode(201);
			}

			String contentType = (String) getIgnoreCase("content-type",header);
			OutputStream out = output.getRawStream();
			boolean isText = false;
			if (contentType != null)
			{
				// Case-sensitive substring test, so "text/html" and "application/json" both count
				// as text.
				isText = contentType.contains("text") || contentType.contains("json");
			}
			String contentLocation =(String)getIgnoreCase("Content-Location",header);
			if(contentLocation != null)
			{
				// Rewritten like Location: the text after "//" and then after the next "/" is
				// kept. The old key is removed case-insensitively and the value stored as
				// "Content-Location".
				String t = contentLocation.substring(contentLocation.indexOf("//") + 2);
				t = t.substring(t.indexOf("/") + 1);
				String host1 = input.getHeaderField("Host") == null ? "" : input.getProtocol() + "://" + input.getHeaderField("Host").trim();
				String headerValue = (host1 + myMount + t).trim();
				removeIgnoreCase("Content-Location", header);
				header.put("Content-Location", headerValue);
			}
			if (isText && URLRewrite)
			{
				String encoding = (String) getIgnoreCase("content-encoding",header);
				boolean isZipped=false;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				// A gzip body is read to end of stream, ignoring contentLength, then rewritten and
				// compressed again.
				if (encoding != null && encoding.equalsIgnoreCase("gzip"))
				{
					GZIPInputStream zipIn = new GZIPInputStream(socketInput);
					isZipped=true;
					while (amount != -1)
					{
						amount = zipIn.read(myBuffer);
						if (amount != -1)
						{
							baos.write(myBuffer, 0, amount);
							len+=amount;
						}
					}
					zipIn.close();
				}
				else
				{
					// A plain body is read up to contentLength in chunks of at most 1024 bytes,
					// each limited to the bytes still remaining.
					int toRead = Math.min(contentLength,myBuffer.length);
					while (amount != -1 && len < contentLength)
					{
						amount = socketInput.read(myBuffer,0,toRead);
						if (amount != -1)
						{
							baos.write(myBuffer, 0, amount);
							len+=amount;
							toRead = Math.min(contentLength-len,myBuffer.length);
						}
					}
				}
				baos.flush();
				byte[] bytes = baos.toByteArray();
				bytes = nURLRewriteHelper.rewriteURL(header, host, myHost, myMount, bytes,myParser);

				if(isZipped)
				{
					baos.reset();
					GZIPOutputStream gsOut = new GZIPOutputStream(baos);
					gsOut.write(bytes,0,bytes.length);
					gsOut.finish();
					bytes = baos.toByteArray();
					gsOut.close();
				}
				// Rewriting or recompression can change the size, so Content-Length is replaced.
				// Without an upstream Content-Length, contentLength is Integer.MAX_VALUE, so the
				// header is always added here.
				if (bytes.length != contentLength)
				{
					if(temp != null)
						removeIgnoreCase("content-length",header);
					header.put("Content-Length", bytes.length + "");
				}
				PrintWriter outputWriter = new PrintWriter(out);
				// The upstream status line and headers are written straight to the raw stream,
				// bypassing the output's header methods.
				writeHeaders(statusString, header, cookies, outputWriter);
				outputWriter.flush();
				out.write(bytes, 0, bytes.length);
				out.flush();
			}
			else
			{
					
				PrintWriter outputWriter = new PrintWriter(out);
				// The length passed on is Integer.MAX_VALUE when upstream gave no Content-Length.
				output.setRawLength(contentLength);
				writeHeaders(statusString, header, cookies, outputWriter);
				outputWriter.flush();
				out.flush();
				int len = 0;
				while (amount != -1 && len < contentLength)
				{
				    // Each read asks for at most the bytes still missing, so no bytes past
				    // contentLength are taken from upstream.
				    int toRead = myBuffer.length;
				    if((contentLength-len) < toRead)
				    {
				        toRead = (contentLength-len);
				    }
					amount = socketInput.read(myBuffer,0,toRead);
					if (amount != -1)
					{					    
					    len += amount;
						out.write(myBuffer, 0, amount);
					}
				}
			}

			socketInput.close();
			out.flush();
		}
		finally
		{
			mySocket.close();
		}
	}
	
	private String processCookie(String value)
	{
		String returnValue = value;
		int index = value.indexOf("Path", value.indexOf(";") + 1);
		if(index == -1)
		{
			// Only "Path" and "path" are checked; other spellings leave the cookie unchanged.
			index = value.indexOf("path", value.indexOf(";") + 1);
		}
		if(index != -1)
		{
			String prefix = value.substring(0,value.lastIndexOf(";", index));
			String pathValue = value.substring(index);
			String path = pathValue.substring(pathValue.indexOf("=")+1).trim();
			if(path.startsWith("/"))
			{
				path = path.substring(1);
			}
			if(path.indexOf("authentication") != -1)
			{
				path = getMount();
			}
			else
			{
				path = getMount()+path;
			}
			returnValue = prefix+"; Path="+path;
		}
	return returnValue;	
	}

	private void writeHeaders(StringBuffer statusString, Hashtable header, Vector cookies, PrintWriter outputWriter)
	{
		outputWriter.println(statusString);
		Enumeration keys = header.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String value = (String) header.get(key);
			outputWriter.println(key + ": " + value);
		}
		for(int i=0; i< cookies.size(); i++)
		{
			outputWriter.println("Set-Cookie: "+cookies.elementAt(i));
		}
		outputWriter.println();
	}

	public Authentication getAuthenticator()
	{
		// No authentication module is supplied for this plugin.
		return null;
	}
}
