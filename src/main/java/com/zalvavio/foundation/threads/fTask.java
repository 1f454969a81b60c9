/*
 * Work item handed to thread pools: execute performs the work, and reQueue answers whether it
 * stays scheduled.
 */
package com.zalvavio.foundation.threads;

public interface fTask 
{
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

  public void execute();

  public boolean reQueue();
}
