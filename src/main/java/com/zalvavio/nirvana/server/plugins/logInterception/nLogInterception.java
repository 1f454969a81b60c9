package com.zalvavio.nirvana.server.plugins.logInterception;

/**
 * This interface is implemented in order to intercept Nirvana log messages. This can be useful for other plugins i.e security 
 * to display messages in a specific way.
 */
public interface nLogInterception
{
  public String getName();
  public void setName(String name);
  public void report(String message);
  /**
   * Variant carrying a numeric log level; the other report form carries none.
   */
  public void report(int level, String message);
}
