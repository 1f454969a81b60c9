package com.zalvavio.nirvana.nJMS;

import java.util.ArrayList;
import java.util.List;

import javax.jms.MessageListener;

/**
 * This class is used to control operations on MessagListenerWrapper instances.
 * It keeps a list of wrappers associated with a consumer and performs add,
 * remove and replace operations on this list. The wrappers remember usage by
 * one or more subscribes. The wrapper remains on a consumer until the usage
 * count reaches 1;
 */
class MessageListenerWrapperHandler
{
  private final List<MessageListenerWrapper> messageListenerWrappers = new ArrayList<MessageListenerWrapper>();

  /**
   * Creates a new wrapper and adds to messageListenerWrappers. If the
   * listener already has a wrapper defined for this consumer than the usage
   * counter is incremented.
   * @param listener to wrap
   * @return MessageListenerWrapper
   */
  MessageListenerWrapper createListenerWrapper(MessageListener listener)
  {
    synchronized (messageListenerWrappers)
    {
      for (MessageListenerWrapper wrapper : messageListenerWrappers)
      {
        if (wrapper.listener == listener)
        {
          wrapper.usageCounter++;
          return wrapper;
        }
      }
      MessageListenerWrapper wrapper = new MessageListenerWrapper(listener);
      wrapper.usageCounter++;
      messageListenerWrappers.add(wrapper);
      return wrapper;
    }
  }

  /**
   * Remove a wrapper from messageListenerWrappers. If the wrapper is not null
   * and has a usage count greater than 1 then it is retained and its usage
   * counter is decremented. If the usage counter is 1 then it is completely
   * removed from the consumer.
   * @param wrapper the wrapper to release, may be null
   */
  void removeListener(MessageListenerWrapper wrapper)
  {
    synchronized (messageListenerWrappers)
    {
      if (wrapper == null)
        return;
      if (wrapper.canRemove())
      {
        messageListenerWrappers.remove(wrapper);
      }
      else
      {
        wrapper.usageCounter--;
      }
    }
  }

  /**
   * A wrapper is replaced by another for the same consumer. Unless the new
   * listener matches that is already wrapped
   * @param listenerToReplace the wrapper currently in use
   * @param listenerToAdd the listener to wrap instead
   * @return MessageListenerWrapper
   */
  MessageListenerWrapper replaceListener(MessageListenerWrapper listenerToReplace, MessageListener listenerToAdd)
  {
    synchronized (messageListenerWrappers)
    {
      if (listenerToReplace.listener == listenerToAdd)
      {
        return listenerToReplace;
      }
      removeListener(listenerToReplace);
      for (MessageListenerWrapper wrapper : messageListenerWrappers)
      {
        if (wrapper.listener == listenerToAdd)
        {
          wrapper.usageCounter++;
          return wrapper;
        }
      }

      MessageListenerWrapper wrapper = new MessageListenerWrapper(listenerToAdd);
      wrapper.usageCounter++;
      messageListenerWrappers.add(wrapper);
      return wrapper;
    }
  }
}
