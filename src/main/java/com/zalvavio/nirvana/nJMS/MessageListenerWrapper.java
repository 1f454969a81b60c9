package com.zalvavio.nirvana.nJMS;

import javax.jms.MessageListener;

/**
 * A simple wrapper for a messageListener. Allows use of mutex and useage
 * counting. This allows a single consumer to be used with multiple subscribes
 * to the server
 */
class MessageListenerWrapper
{

  protected final MessageListener listener;
  protected int usageCounter = 0;
  private final Object lock;

  /**
   * Constructor
   * 
   * @param listener
   *          to wrap
   */
  MessageListenerWrapper(MessageListener listener)
  {
    this.listener = listener;
    this.lock = new Object();
  }

  /**
   * @return mutex for synchronisation
   */
  public Object getListenerMutex()
  {
    return lock;
  }

  /**
   * @return true if the counter indicates that this wrapper can be removed
   *         from the consumer
   */
  public boolean canRemove()
  {
    return usageCounter == 1;
  }

  /**
   * @return the listener
   */
  public MessageListener getListener()
  {
    return listener;
  }
}
