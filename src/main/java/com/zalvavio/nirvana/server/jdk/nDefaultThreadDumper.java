/*
 * No-op thread dumper that writes nothing and reports an empty PID.
 */
package com.zalvavio.nirvana.server.jdk;

import java.io.OutputStream;

public class nDefaultThreadDumper implements nThreadDumperInterface {
	public nDefaultThreadDumper() {
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void produceThreadDump(OutputStream aStream) {
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPID() {
		return "";
	}
}
