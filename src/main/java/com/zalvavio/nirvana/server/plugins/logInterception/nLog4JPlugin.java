/*
 * Passes messages to a log4j Logger, turning integer levels into Level values through an
 * eight-entry table. setName must run before report or getName, because init creates both the
 * logger and the table. report without a level uses entry 4, which is FATAL, and getName returns
 * the logger's own name.
 */
package com.zalvavio.nirvana.server.plugins.logInterception;

import com.zalvavio.nirvana.server.plugins.logInterception.nLogInterception;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class nLog4JPlugin implements nLogInterception
{
  private Logger logger;
  private Level[] myMapping;

  private void init(String classname)
  {
    logger = Logger.getLogger(classname);
    // Valid levels are 0 to 7; any other value throws ArrayIndexOutOfBoundsException. Levels 5, 6
    // and 7 all give FATAL.
    myMapping = new Level[8];
    myMapping[0] = Level.DEBUG;
    myMapping[1] = Level.INFO;
    myMapping[2] = Level.WARN;
    myMapping[3] = Level.ERROR;
    myMapping[4] = Level.FATAL;
    myMapping[5] = Level.FATAL;
    myMapping[6] = Level.FATAL;
    myMapping[7] = Level.FATAL;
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
