/*
 * Reports version 14 and inherits all of its event mappings from nEventFactory.
 */
package com.zalvavio.nirvana.base.events;

public class nEventFactoryV14 extends nEventFactory
{
  public int getVersion()
  {
    return 14;
  }
}
