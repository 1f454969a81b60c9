/*
 * Exception type for this package that only passes its message to fException.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fException;

public class nException extends fException
{
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

  public nException(String s)
  {
    super(s);
  }
}
