/*
 * Describes a named stream by name, subject and optional realm, plus local state: usage count,
 * last message, disconnect and reconnect times, snoop and admin flags, and a user object. Only
 * name, subject, realm and the two flags are written out. The time, usage and user-object fields
 * stay on this side. The in-sync accessors are inert here, so a subclass that tracks sync must
 * override both.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nDataStream
  implements fExternalable
{
  protected String myName;
  protected String mySubject;
  protected String myRealmName;
  private int myUsage;
  private long myLastMsg;
  /**
   * -1 means not set; each of the disconnect and reconnect setters resets the other to -1, so only
   * the most recent event is held.
   */
  private long myDisconnectTime = -1L;
  private long myReconnectTime = -1L;

  private boolean isSnoop = false;

  /**
   * Transient only for Java serialization; writeExternal still sends it as flag bit 4.
   */
  private transient boolean isAdmin = false;

  private Object myUserObject;

  public nDataStream()
  {
  }

  public nDataStream(String name, String subject) {
    this.myName = name;
    this.mySubject = subject;
    this.myLastMsg = -1L;
    this.myUsage = 0;
  }

  public nDataStream(String name, String subject, String realm) {
    this.myName = name;
    this.mySubject = subject;
    this.myRealmName = realm;
    this.myLastMsg = -1L;
    this.myUsage = 0;
  }

  public nDataStream(nDataStream str)
  {
    // Name, subject and realm come through getters, so a subclass that overrides them supplies the
    // copied values; the remaining fields are read directly and the user object reference is
    // shared.
    this(str.getName(), str.getSubject(), str.getRealmName());
    this.myUsage = str.myUsage;
    this.myLastMsg = str.myLastMsg;
    this.myDisconnectTime = str.myDisconnectTime;
    this.myReconnectTime = str.myReconnectTime;
    this.isSnoop = str.isSnoop;
    this.myUserObject = str.myUserObject;
  }

  public void close() {
    this.myUserObject = null;
  }

  public void setAdmin(boolean isAdmin)
  {
    this.isAdmin = isAdmin;
  }

  public boolean isAdmin()
  {
    return this.isAdmin;
  }

  public String getRealmName()
  {
    return this.myRealmName;
  }

  public void setRealmName(String string)
  {
    this.myRealmName = string;
  }

  public void incrementUsage()
  {
    this.myUsage += 1;
  }

  public void decrementUsage() {
    this.myUsage -= 1;
  }

  /**
   * Always false here, and setInSync ignores its value.
   */
  public boolean isInSync()
  {
    return false;
  }

  public void setInSync(boolean value)
  {
  }

  public String getName() {
    return this.myName;
  }

  public String getSubject() {
    return this.mySubject;
  }

  public long getLastMsg() {
    return this.myLastMsg;
  }

  public void setLastMsg(long lastMsg) {
    this.myLastMsg = lastMsg;
  }

  public Object getUserObject() {
    return this.myUserObject;
  }

  public void setUserObject(Object obj) {
    this.myUserObject = obj;
  }

  public void setDisconnectTime(long l) {
    this.myDisconnectTime = l;
    this.myReconnectTime = -1L;
  }

  public long getDisconnectTime() {
    return this.myDisconnectTime;
  }

  public void setReconnectTime(long l) {
    this.myReconnectTime = l;
    this.myDisconnectTime = -1L;
  }

  public long getReconnectTime() {
    return this.myReconnectTime;
  }

  public boolean isDisconnected() {
    // After setDisconnectTime(500) this is true; a later setReconnectTime(900) resets the
    // disconnect time and makes it false.
    return (this.myDisconnectTime != -1L) && (this.myReconnectTime == -1L);
  }

  public boolean isSnoop()
  {
    return this.isSnoop;
  }

  public void setSnoop(boolean isSnoop) {
    this.isSnoop = isSnoop;
  }

  public void writeExternal(fEventOutputStream aStream)
    throws IOException
  {
    aStream.writeString(this.myName);
    aStream.writeString(this.mySubject);
    // Flag byte: 1 means a realm string follows, 2 snoop, 4 admin; a stream with a realm and admin
    // set writes 5.
    byte bits = 0;
    if (this.myRealmName != null) bits = (byte)(bits + 1);
    if (this.isSnoop) bits = (byte)(bits + 2);
    if (this.isAdmin) bits = (byte)(bits + 4);
    aStream.writeByte(bits);
    if (this.myRealmName != null)
      aStream.writeString(this.myRealmName);
  }

  public void readExternal(fEventInputStream aStream)
    throws IOException, ClassNotFoundException
  {
    this.myName = aStream.readString();
    this.mySubject = aStream.readString();
    byte bits = aStream.readByte();
    // Mirrors writeExternal: the realm string is read only when bit 1 is set, otherwise the realm
    // is cleared to null.
    if ((bits & 0x1) == 1)
      this.myRealmName = aStream.readString();
    else
      this.myRealmName = null;
    this.isSnoop = ((bits & 0x2) == 2);
    this.isAdmin = ((bits & 0x4) == 4);
  }
}
