package com.zalvavio.foundation.system;

/**
 * An instance loaded by fServletClassLoader, with its class name and the modification time of
 * the class file it was loaded from.
 */
public class fClassConfig
{
  private final Object myObject;

  private final String myClassName;

  private final long myLastModTime;

  public fClassConfig(Object anObject, String aClassName, long aLastModTime)
  {
    myObject = anObject;
    myClassName = aClassName;
    myLastModTime = aLastModTime;
  }

  public Object getObject()
  {
    return myObject;
  }

  public long getLastModTime()
  {
    return myLastModTime;
  }
}
