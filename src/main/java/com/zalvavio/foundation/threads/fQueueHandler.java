/*
 * Receives objects from a process queue with a count and flush flag, and is told when watermarks
 * are crossed.
 */
package com.zalvavio.foundation.threads;

import java.io.IOException;

public interface fQueueHandler
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
  
    public void processObject( Object ev, long count, boolean flush)     throws IOException;
    public void reachedHWM();
    public void reachedLWM();
}
