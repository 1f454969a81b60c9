package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.nRuntime;

/**
 The nChannelAttributes class describes the set of attributes used to create a remote channel.

 */
public class nChannelAttributes {

  /** Reliable channel type. */
  public static final int RELIABLE_TYPE = 1;
  /** Persistent channel type. */
  public static final int PERSISTENT_TYPE = 2;
  /** Mixed channel type. */
  public static final int MIXED_TYPE = 3;
  /** Off-heap channel type. */
  public static final int OFF_HEAP_TYPE = 7;
  /** Paged channel type. */
  public static final int PAGED_TYPE = 8;
  /** Simple channel type. */
  public static final int SIMPLE_TYPE = 4;
  /** Transient channel type. */
  public static final int TRANSIENT_TYPE = 5;


  public static final int CHANNEL_MODE = 100;

  public static final int QUEUE_MODE = 101;

  //a bit is used to determine if the ACL access can be made by name.
  public static final long sAllowNamedAccess = 0x0800;  


  // a bit is used to determine if the ACL access under QUEUE mode can be made by Get/Pop.
  public static final long sAllowQueuePopAccess = 0x0400;

  // a bit is used to determine if the ACL access can be made by Get Last Event Id.
  public static final long sAllowLastEIDAccess = 0x0200;

  // purge events ACL
  public static final long sAllowPurgeAccess = 0x0080;

  // subscribe ACL
  public static final long sAllowSubscribeAccess = 0x0040;

  // publish ACL
  public static final long sAllowPublishAccess = 0x0020;

  // full access ACL
  public static final long sAllowFullAccess = 0x0008;

  // get the read access
  public static final long sAllowReadACLAccess = 0x0004;

  // get the manage access
  public static final long sAllowManageACLAccess = 0x0003;

  public static final int DICTIONARY_STAMPING_ENABLED = 1;
  public static final int DICTIONARY_STAMPING_DISABLED = -1;
  public static final int DICTIONARY_STAMPING_DEFAULT = 0;

  private nStoreProperties myProperties;
  protected com.zalvavio.nirvana.base.nChannelAttributes myAttributes;

  
  /**
   * Sets the channel's protobuf descriptor sets and their names from the given descriptors, in
   * list order.
   */
  public void setProtobufDescriptors(java.util.List<ProtobufDescriptor> descriptors) throws nIllegalArgumentException
  {
	  byte[][] sets = new byte[descriptors.size()][];
	  String[] names = new String[descriptors.size()];
	  for (int i = 0; i < sets.length; i++)
	  {
		  sets[i] = descriptors.get(i).getData();
		  names[i] = descriptors.get(i).getName();
	  }
	  setProtobufDescriptorSets(sets);
	  setProtobufDescriptorNames(names);
  }

  public void setProtobufDescriptorSets(byte[][] descriptor) throws nIllegalArgumentException
  {
	  myAttributes.setProtobufDescriptors(descriptor);
  }
  
  public byte[][] getProtobufDescriptorSets() throws nIllegalArgumentException
  {
	  return myAttributes.getProtobufDescriptors();
  }
  
  public void setProtobufDescriptorNames(String[] names)
  {
	  myAttributes.setProtobufDescriptorNames(names);
  }
  
  public String[] getProtobufDescriptorNames()
  {
	  return myAttributes.getProtobufDescriptorNames();
  }
  
  
  private void setProtobufDescriptorName(String descriptor)
  {
    myAttributes.setProtobufDescriptorName(descriptor);    
  }

  private String getProtobufDescriptorName()
  {
    return myAttributes.getProtobufDescriptorName();    
  }

  private void setProtobufDescriptor(byte[] descriptor)
  {
    myAttributes.setProtobufDescriptor(descriptor);    
  }

  private byte[] getProtobufDescriptor()
  {
    return myAttributes.getProtobufDescriptor();    
  }

  private void setProtobufType(String fileName)
  {
    myAttributes.setProtobufType(fileName);    
  }

  private String getProtobufType()
  {
    return myAttributes.getProtobufType();    
  }
  /**
   * Creates attributes with the default store capacity and TTL
   */
  public nChannelAttributes() {
    myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes();
    try {
      myAttributes.setMaxEvents(com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY);
      myAttributes.setTTL(com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL);

    } catch (nIllegalArgumentException a) {
    }
    if (!nRuntime.sEnhancedAdminFunction) {
      this.getProperties().setHonorCapacityWhenFull(false);
    }
  }

  public nChannelAttributes(com.zalvavio.nirvana.base.nChannelAttributes attributes) {
    this.myAttributes = attributes;
  }

  /**
   * Creates attributes with the defaults and the given name
   * 
   * @param name
   * @throws nIllegalArgumentException
   */
  public nChannelAttributes(String name) throws nIllegalArgumentException {
    this();
    setName(name);
  }

  public nStoreProperties getProperties() {
    if (myProperties == null) {
      myProperties = new nStoreProperties(this.myAttributes.getMetaData());
    }

    return myProperties;
  }

  public void setClusterWide(boolean clusterWide) {
    myAttributes.setClusterWide(clusterWide);
  }

  public boolean isClusterWide() {
    return myAttributes.isClusterWide();
  }

  public void setDeadEventHandler(nAbstractChannel handler) {
    myAttributes.setDeadEventHandler(handler.myChannel.getChannelAttributes().getUniqueId());
  }

  public void setDeadEventHandler(nChannelAttributes handler) {
    myAttributes.setDeadEventHandler(handler.getUniqueId());
  }

  public void setPublishKeys(nChannelPublishKeys[] keys) {
    myAttributes.setPublishKeys(keys);
  }

  public nChannelPublishKeys[] getPublishKeys() {
    return myAttributes.getPublishKeys();
  }

  /**
   * Add the most common elements in order
   * 
   * @param name
   * @param maxEvents
   * @param TTL
   * @param type
   * @throws nIllegalArgumentException
   */
  public nChannelAttributes(String name, int maxEvents, long TTL, int type) throws nIllegalArgumentException {
    myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes(name, maxEvents, TTL, type);
    if (!nRuntime.sEnhancedAdminFunction) {
      this.getProperties().setHonorCapacityWhenFull(false);
    }

  }

  /**
   * Add the most common elements in order
   * 
   * @param name
   * @param maxEvents
   * @param TTL
   * @param type
   * @param realm
   * @throws nIllegalArgumentException
   */
  public nChannelAttributes(String name, int maxEvents, long TTL, int type, nRealm realm)
      throws nIllegalArgumentException {
    myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes(name, maxEvents, TTL, type);

    setRealm(realm);
    if (!nRuntime.sEnhancedAdminFunction) {
      this.getProperties().setHonorCapacityWhenFull(false);
    }
  }

  // properties
  public void setMaxEvents(int maxEvents) throws nIllegalArgumentException {
    myAttributes.setMaxEvents(maxEvents);
  }

  public int getMaxEvents() {
    return myAttributes.getMaxEvents();
  }

  public boolean isExternal() {
    return myAttributes.isExternal();
  }

  public void setTTL(long ttl) throws nIllegalArgumentException {
    myAttributes.setTTL(ttl);
  }

  public long getTTL() {
    return myAttributes.getTTL();
  }

  public void setUniqueId(long id) {
    myAttributes.setUniqueId(id);
  }

  public long getUniqueId() {
    return myAttributes.getUniqueId();
  }

  public void setRealm(nRealm realm) {
    if (realm == null) {
      myAttributes.setRealm(null);
    } else {
      myAttributes.setRealm(realm.getRealm());
    }
  }

  public nRealm getRealm() {
    return new nRealm(this.myAttributes.getRealm());
  }

  /**
   * Set the name of the channel
   * 
   * @param name
   * @throws nIllegalArgumentException 
   */
  public void setName(String name) throws nIllegalArgumentException {
    myAttributes.setName(name);
  }

  public String getFullName() throws nBaseClientException {
    return myAttributes.getFullName();
  }

  public String getName() {
    return myAttributes.getName();
  }

  /**
   * @param type
   * @exception nIllegalArgumentException
   *                for invalid type
   */
  public void setType(int type) throws nIllegalArgumentException {
    myAttributes.setType(type);
  }

  /**
   * Set the channel mode to be either channel or queue
   * 
   * @param type
   * @throws nIllegalArgumentException
   */
  public void setChannelMode(int type) throws nIllegalArgumentException {
    myAttributes.setChannelMode(type);
  }

  /**
   * Get the channel mode either channel or queue
   * 
   * @return the channel mode
   */
  public int getChannelMode() {
    return myAttributes.getChannelMode();
  }

  public int getType() {
    return myAttributes.getType();
  }

  @Override
  public int hashCode() {
    return myAttributes.hashCode();
  }

  
  @Override
  @Deprecated
  public boolean equals(Object obj)
  {
    return isMatch(obj);
  }
  
  public boolean isMatch(Object obj) {
    return myAttributes.isMatch(obj);
  }
  
  public boolean lessThan(Object obj)
  {
    return myAttributes.lessThan(obj);
  }
  
  public boolean equals(long timeValue)
  {
    return myAttributes.equals(timeValue);
  }
  
  public boolean lessThan(long timeValue)
  {
    return myAttributes.lessThan(timeValue);
  }

  /**
   * Use the JMS Engine
   * 
   * @return the useJMS
   */
  public boolean isJMSEngine() {
    return myAttributes.isUseJMSEngine();
  }

  /**
   * Enables or disables the JMS engine
   * 
   * @param useJMS
   *          the useJMS to set
   */
  public void useJMSEngine(boolean useJMS) {
    myAttributes.setUseJMSEngine(useJMS);
  }

  /**
   * @return the autoDelete
   */
  public boolean isAutoDelete() {
    return myAttributes.isAutoDelete();
  }

  /**
   * @param autoDelete
   *          the autoDelete to set
   */
  public void setAutoDelete(boolean autoDelete) {
    myAttributes.setAutoDelete(autoDelete);
  }

  /**
   * @return the isDurable
   */
  public boolean isDurable() {
    return myAttributes.isDurable();
  }

  /**
   * @param isDurable
   *          the isDurable to set
   */
  public void setDurable(boolean isDurable) {
    myAttributes.setDurable(isDurable);
  }

  /**
   * Use the Event Merge Engine
   * 
   * @return the useMerge
   */
  public boolean isMergeEngine() {
    return myAttributes.isEventUpdateEngine();
  }

  /**
   * Enables or disables the Merge engine
   * 
   * @param useMerge
   *          the useMerge to set
   */
  public void useMergeEngine(boolean useMerge) {
    myAttributes.setEventUpdateEngine(useMerge);
  }

  protected void setInternalName(String name)
  {
    try
    {
        myAttributes.setName(name);
    } catch (Exception e)
    {
        //ignore
    }    
  }
  
  protected void setMetaData(fEventDictionary dict)
  {
    myAttributes.setMetaData(dict);
  }
}
