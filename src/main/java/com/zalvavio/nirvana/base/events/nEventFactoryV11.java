/*
 * A version-11 factory that maps MGR_NAMEDSUB to the older named-subscription layout and hands all
 * other types to its parent.
 */
package com.zalvavio.nirvana.base.events;

public class nEventFactoryV11 extends nEventFactoryV12
{
  protected nEvent getObject(int _type)
  {
    switch (_type) {
    case MGR_NAMEDSUB:
      return new nManageNamedSubV11();
    }
    return super.getObject(_type);
  }

  public int getVersion()
  {
    return 11;
  }
}
