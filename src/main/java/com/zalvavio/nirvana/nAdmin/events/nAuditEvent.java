package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.io.IOException;

/**
 * 
 * An audit event from the server 
 */
public class nAuditEvent extends nEvent
{
  static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";   //$NON-NLS-1$


  private boolean request;
  private long myKey=0;
  private boolean replay = false;

  public nEvent createInstance()
  {
    return new nAuditEvent();
  }

  /**
   * Construct an instance of our event
   */
  public nAuditEvent()
  {
    // Event id 78 is the id nAdminEventFactory maps to this class.
    super(nEventFactory.AUDIT_EVENT);
  }

  /**
   * Construct an instance of our event
   * @param aSubscribe
   */
  public nAuditEvent(boolean aSubscribe)
  {
    super(nEventFactory.AUDIT_EVENT);
    request = aSubscribe;
    replay = false;
  }

  /**
   * Construct an instance of our event
   * @param aSubscribe
   */
  public nAuditEvent(boolean aSubscribe, boolean aReplay)
  {
    super(nEventFactory.AUDIT_EVENT);
    request = aSubscribe;
    replay = aReplay;
  }

  /**
   * Construct an instance of our event with criteria
   *
   * @param aDict
   */
  public nAuditEvent(fEventDictionary aDict)
  {
    // A criteria request leaves request false, so addListener reports false for it.
    super(nEventFactory.AUDIT_EVENT);
    setDictionary(aDict);
    replay = false;
  }

  /**
   * Returns the unique key associated with this update.
   *
   * @return a 64 bit long representing the key requested
   */
  public long getKey()
  {
    return myKey;
  }

    /**
     * Sets the unique key associated with this update.
     * @param aKey a 64bit long value to be used as the key associated with each audit event
     */
    public void setKey(long aKey) {
        this.myKey = aKey;
    }

  /**
   * Returns true if this request is a subscribe.
   *
   * @return a boolean value indicating whether this request is a subscribe or not
   */
  public boolean addListener()
  {
    return request;
  }

  /**
   * Returns true if audit is being replayed
   * @return if replaying audit
   */
  public boolean replay()
  {
    return replay;
  }

  public void performRead(fEventInputStream aInStream) throws IOException, ClassNotFoundException
  {
    // Order must match performWrite: key, dictionary presence flag, dictionary, subscribe flag,
    // replay flag.
    setKey(aInStream.readLong());
    if ( aInStream.readBoolean() )
    {
      myDictionary = new fEventDictionary();
      myDictionary.readExternal(aInStream);
    }
    request = aInStream.readBoolean();
    replay = aInStream.readBoolean();
  }

  public void performWrite(fEventOutputStream aOutStream) throws IOException
  {
    aOutStream.writeLong(getKey());
    // A boolean before the dictionary lets a null dictionary be sent as a single false.
    if ( myDictionary == null )
    {
      aOutStream.writeBoolean(false);
    } else
    {
      aOutStream.writeBoolean(true);
      myDictionary.writeExternal(aOutStream);
    }
    aOutStream.writeBoolean(request);
    aOutStream.writeBoolean(replay);
  }

}
