/*
 * Reads and writes the channel-not-found event in an older wire layout of three fields: request
 * id, exception id and message, in that order in both directions.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nChannelNotFoundExceptionEventV10 extends nChannelNotFoundExceptionEvent
{
  protected void performRead(fEventInputStream _stream)
    throws IOException, ClassNotFoundException
  {
    this.myUniqueRequestId = _stream.readInt();
    this.myExceptionId = _stream.readInt();
    this.myMessage = _stream.readString();
  }

  /**
   * This layout always reports 75 as its id.
   */
  public int getId()
  {
    return 75;
  }

  public nEvent createInstance() {
    return new nChannelNotFoundExceptionEventV10();
  }

  /**
   * The channel attributes id set by the factory is not part of this layout, so it is not written
   * out.
   */
  protected void performWrite(fEventOutputStream _stream)
    throws IOException
  {
    _stream.writeInt(this.myUniqueRequestId);
    _stream.writeInt(this.myExceptionId);
    _stream.writeString(this.myMessage);
  }
}
