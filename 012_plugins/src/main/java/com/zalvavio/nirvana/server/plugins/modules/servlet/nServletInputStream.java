package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Only single-byte read is overridden, so inherited bulk reads call it once per byte.
 */
public class nServletInputStream extends ServletInputStream {
	private nHTTPInputStream myIn;

	public nServletInputStream(nHTTPInputStream aIn) {
		myIn = aIn;
	}

	public int read() throws IOException {
		return myIn.read();
	}
}
