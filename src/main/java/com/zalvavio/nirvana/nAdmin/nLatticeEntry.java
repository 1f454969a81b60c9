/*
 * A named lattice entry with an online flag and a realm UID, ordered and matched by name inside
 * sorted vectors. When a cluster member is attached, the UID is taken from it. On the stream the
 * name is followed by one byte that packs the UID above an online bit.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public final class nLatticeEntry implements SortedObject
{
  private byte UID = 0;
  private String myName;
  private boolean online;
  private nClusterMember member;

  public nLatticeEntry()
  {
  }

  public nLatticeEntry(String name, boolean isOnline, nClusterMember member) {
    this.online = isOnline;
    this.myName = name;
    this.member = member;
  }

  /**
   * With a member, the UID is recomputed on every call: the member's unique realm id if it is
   * cluster wide, otherwise 0, and a negative id is clamped to 0. Without a member the stored
   * value is returned, which readExternal sets to -1 when the byte held a zero UID.
   */
  public byte getUID()
  {
    if (this.member != null)
    {
      this.UID = -1;
      if (this.member.isUIDClusterWide())
      {
        this.UID = this.member.getUniqueRealmId();
      }
      if (this.UID < 0) {
        this.UID = 0;
      }
    }
    return this.UID;
  }

  public String getName() {
    return this.myName;
  }

  public boolean isOnline() {
    return this.online;
  }

  public boolean lessThan(long timestamp)
  {
    return false;
  }

  public boolean equals(long timestamp) {
    return false; } 
  public boolean lessThan(Object o) {
    return compare(o) < 0;
  }

  public boolean isMatch(Object o) {
    return compare(o) == 0;
  }

  @Deprecated
  public boolean equals(Object o) {
    return isMatch(o);
  }

  public int hashCode() {
    return this.myName == null ? 0 : this.myName.hashCode();
  }

  /**
   * Case-sensitive name comparison that needs a non-null name; an object that is neither an entry
   * nor a String compares as -1, so isMatch is false for it.
   */
  private int compare(Object o) {
    if ((o instanceof nLatticeEntry))
    {
      nLatticeEntry entry = (nLatticeEntry)o;
      return this.myName.compareTo(entry.getName());
    }if ((o instanceof String))
    {
      return this.myName.compareTo((String)o);
    }

    return -1;
  }

  public void setOnline()
  {
    this.online = true;
  }

  public void setOffline() {
    this.online = false;
  }

  public void writeExternal(fEventOutputStream stream)
    throws IOException
  {
    stream.writeString(this.myName);
    // UID in the upper bits, online flag in the lowest bit
    byte b = (byte)(getUID() << 1);
    // A UID of 3 on an online entry gives (3 << 1) + 1 = 7.
    if (this.online) {
      b = (byte)(b + 1);
    }
    stream.writeByte(b);
  }

  public void readExternal(fEventInputStream stream) throws IOException, ClassNotFoundException
  {
    this.myName = stream.readString();
    byte b = stream.readByte();
    // The lowest bit is the online flag and the shift restores the UID: byte 7 gives online with
    // UID 3, while byte 1 gives online with UID 0, which is then stored as -1.
    this.online = ((b % 2 != 0));
    this.UID = (byte)(b >> 1);
    if (this.UID == 0)
      this.UID = -1;
  }
}
