package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Describes an interface to be implemented by listeners to events being
 * added to and/or removed from a store.
 */
public interface fStoreChangeListener
{
  /**
   * Call back to indicate that a new event has been added
   * 
   * @param aEvent The event added
   */
  void add(fBaseEvent aEvent);
  /**
   * Call back to indicate that an event has been removed
   * 
   * @param aEvent The event removed
   */
  void del(fBaseEvent aEvent);
}
