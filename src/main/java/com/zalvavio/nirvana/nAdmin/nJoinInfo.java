/*
 * Holds a channel name plus two lists of join details, inbound and outbound, and moves them to and
 * from the event streams. writeExternal writes the name, then the outbound count and entries, then
 * the inbound count and entries. readExternal reads them back in that same order and appends to
 * the lists the constructors create, so reading into an instance that already holds details adds
 * to them. getSize adds up a byte estimate over the same fields.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Vector;

public class nJoinInfo implements fExternalable
{
  public static String sClassVersion="$Name: not supported by cvs2svn $ - $Revision: 1.1 $";
  private String myChannelName;
  private Vector myInboundInfo;
  private Vector myOutboundInfo;

  public nJoinInfo()
  {
    this.myInboundInfo = new Vector();
    this.myOutboundInfo = new Vector();
  }

  public nJoinInfo(String chanName) {
    this.myInboundInfo = new Vector();
    this.myOutboundInfo = new Vector();

    this.myChannelName = chanName;
  }

  /**
   * Returns the held Vector itself, so anything a caller adds to it is sent by the next
   * writeExternal.
   */
  public Vector getInboundInfo() {
    return this.myInboundInfo;
  }

  public Vector getOutboundInfo() {
    return this.myOutboundInfo;
  }

  public void addInbound(nJoinDetails details) {
    this.myInboundInfo.addElement(details);
  }

  public String getChannelName() {
    return this.myChannelName;
  }

  public String toString()
  {
    return getChannelName();
  }

  public void addOutbound(nJoinDetails details) {
    this.myOutboundInfo.addElement(details);
  }

  public void readExternal(fEventInputStream stream) throws IOException, ClassNotFoundException
  {
    this.myChannelName = stream.readString();
    // Outbound details come before inbound on the stream, matching writeExternal; swapping the
    // order on one side only would put each detail in the wrong list.
    int myOut = stream.readInt();
    for (int j = 0; j < myOut; j++)
    {
      nJoinDetails details = new nJoinDetails();
      details.readExternal(stream);
      this.myOutboundInfo.addElement(details);
    }
    int myIn = stream.readInt();
    for (int j = 0; j < myIn; j++)
    {
      nJoinDetails details = new nJoinDetails();
      details.readExternal(stream);
      this.myInboundInfo.addElement(details);
    }
  }

  public void writeExternal(fEventOutputStream stream) throws IOException
  {
    stream.writeString(this.myChannelName);
    // A null list is written as a zero count, so readExternal still finds an int here and reads no
    // details.
    if (this.myOutboundInfo != null)
    {
      stream.writeInt(this.myOutboundInfo.size());
      for (int j = 0; j < this.myOutboundInfo.size(); j++)
        ((nJoinDetails)this.myOutboundInfo.elementAt(j)).writeExternal(stream);
    }
    else
    {
      stream.writeInt(0);
    }
    if (this.myInboundInfo != null)
    {
      stream.writeInt(this.myInboundInfo.size());
      for (int j = 0; j < this.myInboundInfo.size(); j++)
        ((nJoinDetails)this.myInboundInfo.elementAt(j)).writeExternal(stream);
    }
    else
    {
      stream.writeInt(0);
    }
  }

  public int getSize()
  {
    // Needs a non-null channel name. The name counts as 4 plus its character count, and each list
    // adds 4 for its count plus every entry's own getSize; a name "abc" with both lists empty
    // gives 4+3+4+4 = 15.
    int size = 4 + this.myChannelName.length();
    size += 4;

    if (this.myOutboundInfo != null)
    {
      for (int j = 0; j < this.myOutboundInfo.size(); j++)
        size += ((nJoinDetails)this.myOutboundInfo.elementAt(j)).getSize();
    }
    size += 4;
    if (this.myInboundInfo != null)
    {
      for (int j = 0; j < this.myInboundInfo.size(); j++)
        size += ((nJoinDetails)this.myInboundInfo.elementAt(j)).getSize();
    }
    return size;
  }
}
