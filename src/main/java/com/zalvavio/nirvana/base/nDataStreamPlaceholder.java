/*
 * Wraps another stream and forwards the name, subject, realm, usage, timing, snoop and user-object
 * accessors to it, so changes made through the wrapper land on the wrapped stream. Only the
 * in-sync flag lives here, and admin state uses the inherited field. Serialization runs the
 * inherited nDataStream code on this object's own fields, not on the wrapped stream's values.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nDataStreamPlaceholder extends nDataStream
{
  private nDataStream myStream;
  /**
   * The only state kept apart from the wrapped stream; the base class always reports false.
   */
  protected boolean inSync;

  public nDataStreamPlaceholder(nDataStream aStream)
  {
    this.myStream = aStream;
  }

  /**
   * Clears sync before closing the wrapped stream, which drops that stream's user object.
   */
  public void close() {
    this.inSync = false;
    this.myStream.close();
  }

  public String getRealmName()
  {
    return this.myStream.getRealmName();
  }

  public void setRealmName(String string) {
    this.myStream.setRealmName(string);
  }

  public void incrementUsage() {
    this.myStream.incrementUsage();
  }

  public void decrementUsage() {
    this.myStream.decrementUsage();
  }

  public boolean isInSync()
  {
    return this.inSync;
  }

  public void setInSync(boolean value)
  {
    this.inSync = value;
  }

  public String getName() {
    return this.myStream.getName();
  }

  public String getSubject() {
    return this.myStream.getSubject();
  }

  public long getLastMsg() {
    return this.myStream.getLastMsg();
  }

  public void setLastMsg(long lastMsg) {
    this.myStream.setLastMsg(lastMsg);
  }

  public Object getUserObject() {
    return this.myStream.getUserObject();
  }

  public void setUserObject(Object obj) {
    this.myStream.setUserObject(obj);
  }

  public void setDisconnectTime(long l) {
    this.myStream.setDisconnectTime(l);
  }

  public long getDisconnectTime() {
    return this.myStream.getDisconnectTime();
  }

  public void setReconnectTime(long l) {
    this.myStream.setReconnectTime(l);
  }

  public long getReconnectTime() {
    return this.myStream.getReconnectTime();
  }

  public boolean isDisconnected() {
    return this.myStream.isDisconnected();
  }

  public boolean isSnoop()
  {
    return this.myStream.isSnoop();
  }

  public void setSnoop(boolean isSnoop) {
    this.myStream.setSnoop(isSnoop);
  }

  /**
   * Writes the fields inherited by this wrapper, which the constructor leaves unset, rather than
   * the wrapped stream's name and subject.
   */
  public void writeExternal(fEventOutputStream aStream) throws IOException
  {
    super.writeExternal(aStream);
  }

  public void readExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException
  {
    super.readExternal(aStream);
  }
}
