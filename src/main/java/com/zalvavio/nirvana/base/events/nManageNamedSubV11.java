/*
 * Reads and writes a named-subscription management request in the version-11 layout. The fields go
 * in a fixed order: request id, attribute id, command, name, an unused long, unique id,
 * persistence, an optional list of named objects, start EID and a flag byte. performWrite must
 * emit exactly the order that performRead consumes. getLatestProtocolInstance builds the current
 * nManageNamedSub from this object.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nManageNamedSubV11 extends nManageNamedSub
{
  public nEvent createInstance()
  {
    return new nManageNamedSubV11();
  }

  protected void performRead(fEventInputStream _stream) throws IOException, ClassNotFoundException {
    this.myUniqueRequestId = _stream.readInt();
    this.myChannelAttributeId = _stream.readLong();
    this.myCommand = _stream.readByte();
    this.myName = _stream.readString();
    // This long is read and dropped; performWrite always puts -1 in this slot.
    _stream.readLong();
    // myUniqueId is read before the list because every nBaseNamedObject built below is given this
    // value.
    this.myUniqueId = _stream.readLong();

    this.isPersistent = _stream.readBoolean();
    boolean listOfNamedPersistentsPresent = _stream.readBoolean();
    // If the presence flag is false, myList is not assigned here.
    if (listOfNamedPersistentsPresent)
    {
      int listLength = _stream.readInt();
      // A negative count is rejected with an IOException before any entries are read. A count of
      // zero gives an empty array.
      if (listLength < 0) {
        throw new IOException("Invalid named object list length: " + listLength);
      }
      List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
      for (int i = 0; i < listLength; i++)
      {
        String name = _stream.readString();
        long eid = _stream.readLong();
        long id = _stream.readLong();
        boolean isPer = _stream.readBoolean();
        // Each entry packs its flags into one byte: 0x1 cluster-wide, 0x2 priority, 0x4 queue, 0x8
        // shared and 0x10 selector present. For example, 0x19 means cluster-wide, shared and with
        // a selector.
        byte bool = _stream.readByte();

        final boolean isClusterWide = (bool & 0x1) != 0;
        final boolean priorityEnabled = (bool & 0x2) != 0;
        final boolean isShared = (bool & 0x8) != 0;
        final boolean isQueue = (bool & 0x4) != 0;
        final boolean isSelected = (bool & 0x10) != 0;
        long length = _stream.readLong();

        // When the 0x10 bit is clear, no selector string is on the stream and the entry gets an
        // empty selector.
        String selector = "";

        if (isSelected)
        {
          selector = _stream.readString();
        }

        list.add(new nBaseNamedObject(name, eid, id, length, isPer, isClusterWide, priorityEnabled, isShared, isQueue, this.myUniqueId, selector, false));
      }
      this.myList = list.toArray(new nBaseNamedObject[list.size()]);
    }

    this.myStartEID = _stream.readLong();
    // The request-level flag byte uses the same bits as each entry but has no 0x10 selector bit.
    byte bool = _stream.readByte();
    this.isClusterWide = ((bool & 0x1) != 0);
    this.isPriorityEnabled = ((bool & 0x2) != 0);
    this.isShared = ((bool & 0x8) != 0);
    this.isQueued = ((bool & 0x4) != 0);
  }

  protected void performWrite(fEventOutputStream _stream) throws IOException {
    _stream.writeInt(this.myUniqueRequestId);
    _stream.writeLong(this.myChannelAttributeId);
    _stream.writeByte(this.myCommand);
    _stream.writeString(this.myName);
    _stream.writeLong(-1L);
    _stream.writeLong(this.myUniqueId);

    _stream.writeBoolean(this.isPersistent);
    // A null list is sent as a false presence flag. Any array, including an empty one, is sent as
    // true followed by its length.
    if (this.myList != null)
    {
      _stream.writeBoolean(true);
      int listLen = this.myList.length;
      _stream.writeInt(listLen);
      for (int i = 0; i < this.myList.length; i++)
      {
        _stream.writeString(this.myList[i].getName());
        _stream.writeLong(this.myList[i].getEID());
        _stream.writeLong(this.myList[i].getID());
        _stream.writeBoolean(this.myList[i].isPersistent());
        byte bool = 0;
        if (this.myList[i].isClusterWide()) {
          bool = (byte)(bool | 0x1);
        }
        if (this.myList[i].isPriorityEnabled()) {
          bool = (byte)(bool | 0x2);
        }
        if (this.myList[i].isShared()) {
          bool = (byte)(bool | 0x8);
        }
        if (this.myList[i].isQueued()) {
          bool = (byte)(bool | 0x4);
        }
        // Bit 0x10 is set only for a non-null, non-empty selector. For example, a queued entry
        // whose selector is "" writes 0x04 and no string, and the reader then gives it "" back.
        if ((this.myList[i].getSelector() != null) && (!this.myList[i].getSelector().isEmpty()))
          bool = (byte)(bool | 0x10);
        _stream.writeByte(bool);
        _stream.writeLong(this.myList[i].getLength());
        // This check must match the 0x10 test above. Otherwise the reader would take the next
        // entry's name as a selector, or leave a selector string unread.
        if ((this.myList[i].getSelector() == null) || (this.myList[i].getSelector().isEmpty())) {
          continue;
        }
        _stream.writeString(this.myList[i].getSelector());
      }
    }
    else {
      _stream.writeBoolean(false);
    }
    _stream.writeLong(this.myStartEID);
    // Built from the same bits as each entry's byte, with no selector bit at this level.
    byte bool = 0;
    if (this.isClusterWide) {
      bool = (byte)(bool | 0x1);
    }
    if (this.isPriorityEnabled) {
      bool = (byte)(bool | 0x2);
    }
    if (this.isShared) {
      bool = (byte)(bool | 0x8);
    }
    if (this.isQueued) {
      bool = (byte)(bool | 0x4);
    }
    _stream.writeByte(bool);
  }

  public nEvent getLatestProtocolInstance() {
    return new nManageNamedSub(this);
  }
}
