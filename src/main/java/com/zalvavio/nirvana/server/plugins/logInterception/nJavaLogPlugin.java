/*
 * Passes messages to a java.util.logging Logger, turning integer levels into Level values through
 * a table. setName must run first, because it creates both the logger and the table; report
 * without a level logs at INFO.
 */
package com.zalvavio.nirvana.server.plugins.logInterception;

import com.zalvavio.nirvana.server.plugins.logInterception.nLogInterception;

import java.util.logging.Level;
import java.util.logging.Logger;

public class nJavaLogPlugin implements nLogInterception
{
  private Logger logger;
  private Level[] myMapping;

  private void init(String classname)
  {
    logger = Logger.getLogger(classname);
    // Levels 3 and 4 both map to INFO, and 6 and 7 both map to SEVERE; an index outside 0 to 7
    // throws ArrayIndexOutOfBoundsException.
    myMapping = new Level[8];
    myMapping[0] = Level.FINEST;
    myMapping[1] = Level.FINER;
    myMapping[2] = Level.FINE;
    myMapping[3] = Level.INFO;
    myMapping[4] = Level.INFO;
    myMapping[5] = Level.WARNING;
    myMapping[6] = Level.SEVERE;
    myMapping[7] = Level.SEVERE;
  }

  public void report(int level, String message)
  {
    logger.log(myMapping[level],message);
  }

  public void report(String message)
  {
    logger.log(myMapping[4],message);
  }

  public String getName()
  {
    return logger.getName();
  }

  public void setName(String classname)
  {
    init(classname);
  }
}
