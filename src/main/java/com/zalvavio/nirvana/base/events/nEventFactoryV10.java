/*
 * A version-10 factory that builds the older classes for ADD_CHANNEL and type 114 and passes every
 * other type up the chain of versions.
 */
package com.zalvavio.nirvana.base.events;

public class nEventFactoryV10 extends nEventFactoryV11
{
  protected nEvent getObject(int _type)
  {
    switch (_type) {
    case ADD_CHANNEL:
      return new nMakeChannelV10();
    case 114:
      return new nChannelNotFoundExceptionEventV10();
    }
    // Types not handled here fall through to the V11 mapping, so MGR_NAMEDSUB still yields
    // nManageNamedSubV11.
    return super.getObject(_type);
  }

  public int getVersion()
  {
    return 10;
  }
}
