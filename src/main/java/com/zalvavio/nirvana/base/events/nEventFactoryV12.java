/*
 * Reports version 12 and inherits all of its event mappings from the V13 chain.
 */
package com.zalvavio.nirvana.base.events;

public class nEventFactoryV12 extends nEventFactoryV13
{
  public int getVersion()
  {
    return 12;
  }
}
