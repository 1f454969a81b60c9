package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.nirvana.server.plugins.nHTTPInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ReadListener;

/**
 * Only single-byte read is overridden, so inherited bulk reads call it once per byte.
 */
public class nServletInputStream extends ServletInputStream {
	private nHTTPInputStream myIn;

	public nServletInputStream(nHTTPInputStream aIn) {
		myIn = aIn;
	}

	public int read() throws IOException {
		int b = myIn.read();
		if (b == -1) {
			myFinished = true;
		}
		return b;
	}

	private boolean myFinished = false;

	/**
	 * Servlet 3.1: true once a read has reached the end of the body
	 */
	public boolean isFinished() {
		return myFinished;
	}

	/**
	 * Servlet 3.1: reads block until data arrives, so the stream is always ready
	 */
	public boolean isReady() {
		return true;
	}

	/**
	 * Servlet 3.1: non-blocking input needs asynchronous processing, which this plugin does not
	 * offer
	 */
	public void setReadListener(ReadListener aListener) {
		throw new IllegalStateException("Asynchronous processing is not supported");
	}
}
