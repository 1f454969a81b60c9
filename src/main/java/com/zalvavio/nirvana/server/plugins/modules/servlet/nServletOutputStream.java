package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Overrides the bulk writes so they go to the wrapped stream in one call. close also closes that
 * stream.
 */
public class nServletOutputStream extends ServletOutputStream {

	private nHTTPOutputStream myOut;

	public nServletOutputStream(nHTTPOutputStream aOut) {
		myOut = aOut;
	}

	public void flush() throws IOException {
		myOut.flush();
	}

	public void close() throws IOException {
		myOut.close();
	}

	public void write(int b) throws IOException {
		myOut.write(b);
	}

	public void write(byte[] someBytes) throws IOException {
		myOut.write(someBytes);
	}

	public void write(byte[] someBytes, int anOffset, int aLength)
			throws IOException {
		myOut.write(someBytes, anOffset, aLength);
	}

	/**
	 * Servlet 3.1: writes never block the caller here, so the stream is always ready
	 */
	public boolean isReady() {
		return true;
	}

	/**
	 * Servlet 3.1: non-blocking output needs asynchronous processing, which this plugin does not
	 * offer
	 */
	public void setWriteListener(WriteListener aListener) {
		throw new IllegalStateException("Asynchronous processing is not supported");
	}
}
