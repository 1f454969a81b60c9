package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nHeader;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class provides access to a published events attribute data. All header
 * attributes are exposed through this class.
 */
public class nEventAttributes
{
   /** Where the actual attributes are stores */
   protected nHeader myHeader;

   /**
    * Constructs a new set of EventAttributes.
    */
   public nEventAttributes()
   {
      // Each instance built this way owns a fresh header; the protected constructor below wraps an
      // existing one instead.
      myHeader = new nHeader();
   }

   /**
    * Returns this events replyTo value ( if set )
    * 
    * @return the replyTo值 nEvent#REPLY_NULL if not set
    * @see #setReplyType(byte)
    */
   public byte getReplyType()
   {
      return myHeader.getReplyType();
   }

   /**
    * Sets the replyType of this event.<br>
    * Valid values are:
    * <ul>
    * <li>nEvent#REPLY_CHANNEL_QUEUE</li>
    * <li>nEvent#REPLY_QUEUE_WITH_EID</li>
    * <li>nEvent#REPLY_QUEUE</li>
    * </ul>
    * 
    * @param replyType 新的replyType值
    */
   public void setReplyType(byte replyType)
   {
      // Any byte is passed on; this setter does not restrict it to the reply types listed above.
      myHeader.setReplyType(replyType);
   }

   /**
    * Returns the delivery mode for the event.
    * 
    * @return the deliveyMode of this event ( nEvent#DELIVERY_MODE_NORMAL /
    *         nEvent#DELIVERY_MODE_PERSISTENT )
    * @see com.zalvavio.nirvana.client.nEvent#getDeliveryMode() 
    */
   public byte getDeliveryMode()
   {
      return myHeader.getDeliveryMode();
   }

   /**
    * Sets the deliveryMode for this event (either
    * nEvent#DELIVERY_MODE_NORMAL or nEvent#DELIVERY_MODE_PERSISTENT)
    * 
    * @param deliveryMode the new deliveryMode
    * @see com.zalvavio.nirvana.client.nEvent#setDeliveryMode(byte) 
    */
   public void setDeliveryMode(byte deliveryMode)
   {
      // Nothing here limits the mode to the two listed values.
      myHeader.setDeliveryMode(deliveryMode);
   }

   /**
    * Gets the priority for this event
    * 
    * @return the priority for this event
    * @see com.zalvavio.nirvana.client.nEvent#getPriority() 
    */
   public byte getPriority()
   {
      return myHeader.getPriority();
   }

   /**
    * Sets the priority value on this event (-128&lt;=p&lt;=127)
    * 
    * @param priority 新的优先级
    * @see com.zalvavio.nirvana.client.nEvent#setPriority(byte)
    */
   public void setPriority(byte priority)
   {
      // Any byte is accepted, so the whole -128 to 127 range is valid.
      myHeader.setPriority(priority);
   }

   /**
    * Returns the message type for this event
    * 
    * @return the messageType of this event
    * @see com.zalvavio.nirvana.client.nEvent#getMessageType() 
    */
   public byte getMessageType()
   {
      return myHeader.getMessageType();
   }

   /**
    * Sets the messageType of this event. ( 0x00 to 0x0f are reserved )<br>
    * Possible values are: <ul> <li>0x01 (normal message)nEvent#EVENT_TYPE()
    * </li> <li>0x02 (recovery message)nEvent#EVENT_TYPE_RECOVERY()
    * </li> <li>0x03 (external control message)nEvent#EVENT_TYPE_EXT_CON()
    * </li> <li>0x04 (join fragment)nEvent#EVENT_TYPE_JF() </li> <li>0x10
    * (status request message)nEvent#EVENT_TYPE_STATUS_REQUEST()
    * </li> <li>0x20 (authentication request message)nEvent#EVENT_TYPE_AUTH()
    * </li> <li>0x21 (join request)nEvent#EVENT_TYPE_JOIN() </li>
    * </ul>
    * 
    * @param messageType 新的messageType值
    * @see com.zalvavio.nirvana.client.nEvent#setMessageType(byte)
    */
   public void setMessageType(byte messageType)
   {
      // The reserved range 0x00 to 0x0f is documented but this setter passes any value through.
      myHeader.setMessageType(messageType);
   }

   /**
    * Gets the timestamp for this event. Note there is a save operation so the
    * timestamp is never set on the event attributes but filled when the header
    * is prepared for the send.
    *
    * @return the timestamp for this event
    */
   public long getTimestamp()
   {
      // This class has no timestamp setter; the value is read straight from the header field.
      return myHeader.myTimestamp;
   }

   /**
    * Gets the expiration for this event
    * 
    * @return the expiration for this event
    * @see #setExpiration(long)
    */
   public long getExpiration()
   {
      return myHeader.myExpiration;
   }

   /**
    * Sets the expiration value on this event.<br>
    * This value will be used to calculate the actual expiration value of the
    * event as follows:<br>
    * ( timestamp + expiration ) = expiration time. <br>
    * <br>
    * Once this time passes this message will be deleted and cannot be
    * recovered<br>
    * <br>
    * Please note that it is the channels that hold the messages for the
    * duration of the expiration time so even once the expiration time has
    * passed the new message will be added to the channel where the old
    * messages will be purged.<br>
    * A new application that comes along at this point will receive the latest
    * message but not the old expired message.<br>
    * <br>
    * An expiration of -1 (default) will cause the message to live forever and
    * will only be purged once the total memory capacity is reached.
    * 
    * @param expiration 过期时间,单位毫秒,负数表示永久有效
    */
   public void setExpiration(long expiration)
   {
      // Stored as given, with no range check, so a negative value reaches the header unchanged.
      myHeader.myExpiration = expiration;
   }

   /**
    * Gets the correlationId for this event
    * 
    * @return 事件的相关id
    * @see com.zalvavio.nirvana.client.nEvent#getCorrelationId()
    */
   public byte[] getCorrelationId()
   {
      // Returns the header's own array, so writing into it changes the event's correlation id.
      return myHeader.myCorrelationId;
   }

   /**
    * Sets the correlationId on this event ( may be used for any purpose )
    * 
    * @param correlationId correlationId
    * @see com.zalvavio.nirvana.client.nEvent#setCorrelationId(byte[]) 
    */
   public void setCorrelationId(byte[] correlationId)
   {
      // Byte arrays here and in the other byte[] setters are stored by reference, not copied, so
      // later changes by the caller show up in the header.
      myHeader.myCorrelationId = correlationId;
   }

   /**
    * Gets the messageId for this event
    * 
    * @return event messageId
    * @see com.zalvavio.nirvana.client.nEvent#getMessageId() 
    */
   public byte[] getMessageId()
   {
      return myHeader.myMessageId;
   }

   /**
    * Sets the messageId value on this event
    * 
    * @param messageId 新消息ID
    * @see com.zalvavio.nirvana.client.nEvent#setMessageId(byte[]) 
    */
   public void setMessageId(byte[] messageId)
   {
      myHeader.myMessageId = messageId;
   }

   /**
    * Gets the type for this event
    * 
    * @return the type for this event
    */
   public byte[] getType()
   {
      return myHeader.myType;
   }

   /**
    * Sets the type value on this event
    * 
    * @param type 新的消息类型
    */
   public void setType(byte[] type)
   {
      myHeader.myType = type;
   }

   /**
    * Gets the destination for this event
    * 
    * @return destination for this event
    * @see com.zalvavio.nirvana.client.nEvent#getDestination() 
    */
   public byte[] getDestination()
   {
      return myHeader.myDestination;
   }

   /**
    * Sets the destination value on this event
    * 
    * @param destination 新的消息通道
    * @see com.zalvavio.nirvana.client.nEvent#setDestination(byte[]) 
    */
   public void setDestination(byte[] destination)
   {
      myHeader.myDestination = destination;
   }

   /**
    * Gets the applicationID for this event
    * 
    * @return applicationID for this event 
    * @see com.zalvavio.nirvana.client.nEvent#getApplicationId() 
    */
   public byte[] getApplicationId()
   {
      return myHeader.myApplicationId;
   }

   /**
    * Sets the applicationID on this event
    * 
    * @param applicationId 应用标识
    * @see com.zalvavio.nirvana.client.nEvent#setApplicationId(byte[]) 
    */
   public void setApplicationId(byte[] applicationId)
   {
      myHeader.myApplicationId = applicationId;
   }

   /**
    * Gets the userID for this event
    * 
    * @return userID for this event 
    * @see com.zalvavio.nirvana.client.nEvent#getUserId() 
    */
   public byte[] getUserId()
   {
      return myHeader.myUserId;
   }

   /**
    * Sets the userID of this event. This is set by the server to be the user id
    * that was passed into the the nSession#init() method.
    * 
    * @param userId 新用户标识
    * @see com.zalvavio.nirvana.client.nEvent#setUserId(byte[]) 
    */
   public void setUserId(byte[] userId)
   {
      myHeader.myUserId = userId;
   }

   /**
    * Gets the homechannel/name of this event
    * 
    * @return the homechannel/name of this event
    */
   public byte[] getReplyToName()
   {
      return myHeader.myReplyToName;
   }

   /**
    * Sets the replyTo value on this event
    * 
    * @param replyToName 新返回通道
    */
   public void setReplyToName(byte[] replyToName)
   {
      myHeader.myReplyToName = replyToName;
   }

   /**
    * Returns the name of the publisher of this event ( note only set on
    * subscriber side )
    * 
    * @return 发布者的名字
    */
   public byte[] getPublisherName()
   {
      return myHeader.myPubName;
   }

   /**
    * Sets the name of the publisher that sent this event
    * 
    * @param publisherName 新的发布者名
    */
   public void setPublisherName(byte[] publisherName)
   {
      myHeader.myPubName = publisherName;
   }

   /**
    * Gets the name of the publisher host
    * 
    * @return 发布者主机
    */
   public byte[] getPublisherHost()
   {
      return myHeader.myPubHost;
   }

   /**
    * Sets the name of the publisher host that sent this event
    * 
    * @param publisherHost 发布者主机
    */
   public void setPublisherHost(byte[] publisherHost)
   {
      myHeader.myPubHost = publisherHost;
   }

   /**
    * Gets the name of the subscriber ( note only set on the subscriber side )
    * 
    * @return 此消息的订阅者主机
    */
   public byte[] getSubscriberName()
   {
      return myHeader.mySubName;
   }

   /**
    * Sets the name of the subscriber for this event
    * 
    * @param name 消息的订阅名
    */
   public void setSubscriberName(byte[] name)
   {
      // Unlike most setters, this goes through the header's setter instead of assigning a field
      // directly.
      myHeader.setSubName(name);
   }

   /**
    * Sets the names of the subscribers for this event
    *
    * @param names a String array of subscribers name
    * @throws nIllegalArgumentException
    */
   public void setSubscriberNames(String[] names) throws nIllegalArgumentException
   {
      // At most Short.MAX_VALUE (32767) names are accepted; 32768 or more is rejected before the
      // header is touched. A null array throws NullPointerException here.
      if (names.length > Short.MAX_VALUE)
      {
         throw new nIllegalArgumentException("The maximum amount of subscriber names allowed in the array are "
                 + Short.MAX_VALUE);
      }
      myHeader.setSubNames(names);
   }
   
   /**
    * Gets the name of the subscriber host ( note only set on subscriber side )
    * 
    * @return 该消息的订阅者主机
    */
   public byte[] getSubscriberHost()
   {
      return myHeader.mySubHost;
   }

   /**
    * Sets the host name of the subscriber for this event
    * 
    * @param subscriberHost 订阅主机
    */
   public void setSubscriberHost(byte[] subscriberHost)
   {
      myHeader.mySubHost = subscriberHost;
   }

   /**
    * Returns the id of the active subscription by which the event was delivered
    * 
    * @return 订阅ID
    */
   public int getSubscriberId()
   {
      return myHeader.mySubId;
   }

   /**
    * Sets the id of the subscription this event was delivered on
    * 
    * @param subscriptionId 新订阅ID
    */
   public void setSubscriberId(int subscriptionId)
   {
      myHeader.mySubId = subscriptionId;
   }

   /**
    * Returns the name of the realm root of this event. If this value is null
    * the event did not come from a federation realm
    * 
    * @return 实域的名字
    */
   public byte[] getJoinChannel()
   {
      return myHeader.myJoinChannel;
   }

   /**
    * Returns the realm of this event. If this value is null the event did not
    * come from a federation realm
    * 
    * @return the realm of this event
    */
   public byte[] getJoinRealm()
   {
      return myHeader.myJoinRealm;
   }

   /**
    * Returns the source object descriptor of the fed event. If this value is
    * null the event did not come from a federation realm
    * 
    * @return 根通道的名字
    */
   public byte[] getJoinPath()
   {
      return myHeader.myJoinPath;
   }

   /**
    * Returns the EID of the event in the federation realm. If this EID is -1
    * the event did not come from a federation realm
    * 
    * @return 实域中事件的ID
    */
   public long getJoinEID()
   {
      return myHeader.myJoinEID;
   }

   /**
    * Returns the name of the channel that this event was originally published
    * to, null when normal event
    * 
    * @return 数据的原始频道
    */
   public byte[] getDeadEventChannel()
   {
      return myHeader.myDeadEventChannel;
   }

   /**
    * Returns the destination EID of the channel that this event was originally
    * published to, -1 when normal event
    * 
    * @return 原始EID
    */
   public long getDeadEID()
   {
      return myHeader.myDeadEID;
   }

   /**
    * Returns true if this event has been previously delivered to a subscriber
    * but not received an ACK.
    * 
    * @return true if has been redelivered
    */
   public boolean isRedelivered()
   {
      // Read straight from the header field; this class offers no way to set it.
      return myHeader.redelivered;
   }

   /**
    * Returns the number of times this event has been redelivered
    * 
    * @return redeliver计数
    */
   public int getRedeliveredCount()
   {
      return myHeader.redeliveredCount;
   }

   /**
    * Returns if the event allows merging
    * 
    * @return true if allow merge
    */
   public boolean allowMerging()
   {
      return myHeader.isAllowedMerge();
   }

   /**
    * Sets if the event allows merging
    *
    * @param allowMerging true if can be merged on redelivery
    */
   public void setAllowMerge(boolean allowMerging)
   {
      myHeader.setAllowMerge(allowMerging);
   }

   /**
    * Returns an iterator for the keys (as Strings) in these Attributes
    * 
    * @return iterator to list of the keys of the attributes
    */
   public Iterator getAttributeNames()
   {
      // Each call asks the header afresh for its object keys.
      return myHeader.getObjectKeys().iterator();
   }

   /**
    * Returns an Enumeration for the keys (as Strings) in these Attributes
    * 
    * @return enumeration to list of the keys of the attributes
    */
   public Enumeration getAttributeNamesEnumeration()
   {
      // The enumeration wraps a single iterator fetched once, so it can be walked only one time;
      // call again for a fresh pass.
      final Iterator it = getAttributeNames();
      return new Enumeration()
      {

         @Override
         public boolean hasMoreElements()
         {
            return it.hasNext();
         }

         @Override
         public Object nextElement()
         {
            // Once the keys are exhausted this throws the iterator's NoSuchElementException.
            return it.next();
         }
      };
   }

   /**
    * Returns a named attribute
    * 
    * @param attrName 要访问的数据项名
    * @return 与数据项关联的对象
    */
   public Object getAttribute(String attrName)
   {
      // Lookup is by String name only; the header decides what an unknown name yields.
      return myHeader.getObjectFromString(attrName);
   }

   /**
    * The event instance controlled by this interface allows a consumer publish
    * an event as regardless of the deep copy flag in the server settings. By
    * default the event consumed in the listerner can be changed but will not be
    * persisted in the local copy. With this flag the event can persisted
    * partially(the attributes) or fully(the content) of the event.<br>
    * The publishing is complex and needs to clone the event obtained into the
    * listener which can be expensive. Hence it is recommended to use this only
    * if needed.
    *
    * @return true if registered for republish
    */
   public boolean isRegistered()
   {
      return myHeader.isRegistered();
   }
   
   /**
    * Returns true if the event contains delta updates only. If then the full 
    * public event can be obtained by asking nInfosphere Mediator.
    *
    * @return true if the event contains deltas only
    */
   public boolean isDelta()
   {
      return myHeader.isDelta();
   }

   /**
    * Constructs a new EventAttributes object around an existing header
    * 
    * @param myHeader the backing nHeader object
    */
   protected nEventAttributes(nHeader myHeader)
   {
      // Wraps the given header without copying, so this object and any other holder of that header
      // see each other's changes.
      this.myHeader = myHeader;
   }

   protected nHeader getHeader()
   {
      // Exposes the live header, not a copy.
      return myHeader;
   }
}
