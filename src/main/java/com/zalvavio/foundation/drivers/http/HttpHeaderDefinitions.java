/*
 * Holds HTTP header names and fixed strings, plus three enums that each pair a wire token with its
 * byte form. The bytes are converted once, when each constant is built, so writers can emit a
 * token without converting it again; toString gives the wire token, not the constant name.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.utils.fStringByteConverter;

public class HttpHeaderDefinitions
{
	public static final String HTTP_VERSION_BASE = "HTTP/";
	public static final String HEADER_UM_COOKIE = "nirvana_";

	public static final String HEADER_UM_CONNECTION_TYPE = "Connection-Type";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
	
	public static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
	public static final String HEADER_UPGRADE = "Upgrade";
	public static final String HEADER_WEBSOCKET_VERSION = "Sec-WebSocket-Version";
	public static final String HEADER_WEBSOCKET_KEY = "Sec-WebSocket-Key";
	public static final String HEADER_ORIGIN = "Origin";

	public static final String CONTENT_TYPE_TEXT_HTML = "text/html";

	/**
	 * Some tokens are short forms, e.g. requestJS writes "JR" and connectJS "JC", while unknown
	 * maps to "UNKNOWN".
	 */
	public static enum ConnectionType
	{
		unknown("UNKNOWN"), 
		request("REQUEST"), 
		connect( "CONNECT" ),
		requestJS("JR"), 
		connectJS("JC");
				
		private final String verb;
		private final byte[] verbBytes;

		private ConnectionType( String verb )
		{
			this.verb = verb;
			this.verbBytes = fStringByteConverter.convert( this.verb);
		}

		public byte[] getVerbBytes()
		{
			// Returns the stored array itself, so every caller shares it and a change to it alters
			// the token for all.
			return ( this.verbBytes );
		}

		@Override
		public String toString()
		{
			return ( this.verb );
		}
	}

	public static enum HttpVersion
	{
		unknown("UNKNOWN"), 
		/**
		 * Holds just the version number; the "HTTP/" prefix is kept apart in HTTP_VERSION_BASE.
		 */
		version_1_0("1.0"), 
		version_1_1("1.1");

		private final String verb;
		private final byte[] verbBytes;

		private HttpVersion( String verb )
		{
			this.verb = verb;
			this.verbBytes = fStringByteConverter.convert( this.verb);
		}

		public byte[] getVerbBytes()
		{
			return ( this.verbBytes );
		}

		@Override
		public String toString()
		{
			return ( this.verb );
		}
	}

	public static enum RequestMethods
	{
		unknown("UNKNOWN"), get("GET"), post( "POST" );

		private final String verb;
		private final byte[] verbBytes;

		private RequestMethods( String verb )
		{
			this.verb = verb;
			this.verbBytes = fStringByteConverter.convert( this.verb);
		}
		public byte[] getVerbBytes()
		{
			return ( this.verbBytes );
		}

		@Override
		public String toString()
		{
			return ( this.verb );
		}
	}

	
}
