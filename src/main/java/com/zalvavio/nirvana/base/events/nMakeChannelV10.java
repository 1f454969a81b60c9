/*
 * Reads and writes a make-channel request in the version-10 layout: request id, channel
 * attributes, start EID and mask. getLatestProtocolInstance turns it into a current nMakeChannel.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nMakeChannelV10 extends nMakeChannel
{
  public nEvent createInstance()
  {
    return new nMakeChannelV10();
  }

  protected void performRead(fEventInputStream _stream)
    throws IOException, ClassNotFoundException
  {
    this.myUniqueRequestId = _stream.readInt();
    // The attributes are first read into a fresh object and then passed through the copy
    // constructor; if that constructor throws, the object as read is kept.
    this.myChannelAttributes = new nChannelAttributes();
    this.myChannelAttributes.readExternal(_stream);
    try {
      this.myChannelAttributes = new nChannelAttributes(this.myChannelAttributes);
    } catch (Exception e) {
    }
    this.myStartEID = _stream.readLong();
    this.myMask = _stream.readLong();
  }

  protected void performWrite(fEventOutputStream _stream)
    throws IOException
  {
    _stream.writeInt(this.myUniqueRequestId);
    // The same copy step runs before writing, and any failure leaves the existing attributes in
    // place. The write order must match the order performRead uses.
    try {
      this.myChannelAttributes = new nChannelAttributes(this.myChannelAttributes);
    } catch (Exception e) {
    }
    this.myChannelAttributes.writeExternal(_stream);
    _stream.writeLong(this.myStartEID);
    _stream.writeLong(this.myMask);
  }

  /**
   * The request id is not passed to this constructor.
   */
  public nEvent getLatestProtocolInstance() {
    return new nMakeChannel(this.myChannelAttributes, this.myStartEID, this.myMask);
  }
}
