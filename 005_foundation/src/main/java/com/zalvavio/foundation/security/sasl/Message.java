package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class Message
{
  public static final String PROTONAME = "NirvanaSASL";

  public static final byte[] NULLMSG = new byte[0];

  //A client intermediate roundtrip
  public static final byte STATUS_MORE = 1;
  //A successful authentication (client and server)
  public static final byte STATUS_PASS = 2;
  //A failed authentication (client and server)
  public static final byte STATUS_FAIL = 3;
  //A pre-authentication redirection
  public static final byte STATUS_REDIRECT_NOAUTH = 4;

  //The underlying stream on which to read login messages
  protected final fEventInputStream is;
  //The underlying stream on which to write login messages
  protected final fEventOutputStream os;

  public Message(fEventInputStream is,
                 fEventOutputStream os)
  {
    this.is = is;
    this.os = os;
  }

  /**
   * Try to read a client message.
   *
   * @return a client message or null.
   *
   * @throws IOException
   */
  byte[] readMessage() throws IOException
  {
    return is.readBoolean() ? is.readByteArray() : null;
  }

  protected void write(byte[] msg) throws IOException
  {
    os.writeBoolean(msg != null);
    if (msg != null)
    {
      os.writeByteArray(msg);
    }
  }

}
