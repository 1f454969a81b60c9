package com.zalvavio.nirvana.nAdmin;

/**
 * A listener for the server status
 */

public interface nStatusListener
{
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";   //$NON-NLS-1$


  /**
   * Invoked when a new status update arrives
   *
   * @param aStatus   The realm status
   */
  public void go(nServerStatus aStatus);

}
