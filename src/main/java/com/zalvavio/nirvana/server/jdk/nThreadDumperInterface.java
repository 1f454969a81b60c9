package com.zalvavio.nirvana.server.jdk;

import java.io.OutputStream;

/**
 * Per-JDK thread dump and process id access.
 */
public interface nThreadDumperInterface {
      public void produceThreadDump(OutputStream aStream);
      public String getPID();
}
