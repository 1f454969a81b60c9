/*
 * Reports version 13 and inherits all of its event mappings from the V14 chain.
 */
package com.zalvavio.nirvana.base.events;

public class nEventFactoryV13 extends nEventFactoryV14
{
  public int getVersion()
  {
    return 13;
  }
}
