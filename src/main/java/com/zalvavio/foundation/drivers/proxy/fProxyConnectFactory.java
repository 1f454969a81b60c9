package com.zalvavio.foundation.drivers.proxy;

import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens a tunnel through a web proxy with HTTP CONNECT. When the proxy answers 407 and a
 * credentials callback is registered with fAuthFactory, the request is repeated once with Basic
 * credentials on a new connection.
 */
public class fProxyConnectFactory
{
	private static final int sConnectTimeout = 30000;
	private static final int sMaxHeader = 16384;

	/**
	 * @param aProxy the proxy to go through
	 * @param aURL the end point to reach (host and port are used)
	 * @return a socket connected to the end point through the proxy
	 */
	public static Socket getProxySocket(fProxyInfo aProxy, URL aURL) throws IOException
	{
		String target = aURL.getHost() + ":" + ((aURL.getPort() != -1) ? aURL.getPort() : aURL.getDefaultPort());
		Response resp = connect(aProxy, target, null);
		if (resp.myStatus == HttpURLConnection.HTTP_PROXY_AUTH)
		{
			resp.mySocket.close();
			fUserAuthenticationRequest callback = fAuthFactory.getUserAuthenticationCallback();
			String credentials = (callback == null) ? null : callback.getUsernameCredentials(resp.myChallenge);
			if (credentials == null)
			{
				throw new IOException("Proxy " + aProxy.getHost() + ":" + aProxy.getPort() + " requires authentication");
			}
			resp = connect(aProxy, target, Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (resp.myStatus != HttpURLConnection.HTTP_OK)
		{
			resp.mySocket.close();
			throw new IOException("Proxy " + aProxy.getHost() + ":" + aProxy.getPort() + " refused tunnel to " + target + ": " + resp.myStatusLine);
		}
		fLogger.println(fLogger.sInformative, "Proxy tunnel established to " + target + " through " + aProxy.getHost() + ":" + aProxy.getPort());
		return resp.mySocket;
	}

	private static Response connect(fProxyInfo aProxy, String aTarget, String aBasic) throws IOException
	{
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(aProxy.getHost(), aProxy.getPort()), sConnectTimeout);
			s.setSoTimeout(sConnectTimeout);
			StringBuilder req = new StringBuilder();
			req.append("CONNECT ").append(aTarget).append(" HTTP/1.1\r\n");
			req.append("Host: ").append(aTarget).append("\r\n");
			req.append("Proxy-Connection: Keep-Alive\r\n");
			if (aBasic != null)
			{
				req.append("Proxy-Authorization: Basic ").append(aBasic).append("\r\n");
			}
			req.append("\r\n");
			OutputStream os = s.getOutputStream();
			os.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
			Response resp = readResponse(s);
			s.setSoTimeout(0);
			return resp;
		}
		catch (IOException e)
		{
			try
			{
				s.close();
			}
			catch (IOException ignored)
			{
			}
			throw e;
		}
	}

	/**
	 * Reads the proxy's response headers byte by byte, so nothing of the tunnelled stream that
	 * may follow is consumed.
	 */
	static Response readResponse(Socket aSocket) throws IOException
	{
		InputStream is = aSocket.getInputStream();
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = is.read()) != -1)
		{
			sb.append((char) c);
			int len = sb.length();
			if (len >= 4 && sb.charAt(len - 1) == '\n' && sb.charAt(len - 2) == '\r' && sb.charAt(len - 3) == '\n' && sb.charAt(len - 4) == '\r')
			{
				break;
			}
			if (len > sMaxHeader)
			{
				throw new IOException("Proxy response header too long");
			}
		}
		String[] lines = sb.toString().split("\r\n");
		if (lines.length == 0 || !lines[0].startsWith("HTTP/"))
		{
			throw new IOException("Invalid proxy response");
		}
		Response resp = new Response();
		resp.mySocket = aSocket;
		resp.myStatusLine = lines[0];
		String[] parts = lines[0].split(" ");
		try
		{
			resp.myStatus = Integer.parseInt(parts[1].trim());
		}
		catch (Exception e)
		{
			throw new IOException("Invalid proxy response: " + lines[0]);
		}
		for (int i = 1; i < lines.length; i++)
		{
			int idx = lines[i].indexOf(':');
			if (idx > 0 && lines[i].substring(0, idx).trim().equalsIgnoreCase("Proxy-Authenticate"))
			{
				resp.myChallenge = lines[i].substring(idx + 1).trim();
			}
		}
		return resp;
	}

	static final class Response
	{
		Socket mySocket;
		int myStatus;
		String myStatusLine;
		String myChallenge;
	}
}
