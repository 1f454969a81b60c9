/*
 * Reads and writes a management request in a middle layout. Each entry carries a flag byte with
 * the cluster-wide, priority and shared bits, but no outstanding count and no selector. The
 * trailer is a start event id plus a flag byte with the same three bits. Both methods are
 * overridden without calling their parents, and read and write must keep the same field order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nBaseNamedObject;

import java.util.ArrayList;
import java.util.List;

public class nManageNamedSubV8 extends nManageNamedSub
{
    public nEvent createInstance()
    { return new nManageNamedSubV8(); }

    protected void performRead(fEventInputStream theData)
        throws java.io.IOException, ClassNotFoundException
    {
        myUniqueRequestId = theData.readInt();
        myChannelAttributeId = theData.readLong();

        myCommand = theData.readByte();
        myName = theData.readString();
        mySessionId = theData.readLong();
        myUniqueId = theData.readLong();
        isPersistent = theData.readBoolean();
        
        boolean hasObjects = theData.readBoolean();
        if(hasObjects)
        {
            int sz = theData.readInt();
            if (sz < 0)
            {
                // A negative entry count is rejected. A count of 0 produces an empty array.
                throw new java.io.IOException("Invalid named object count: " + sz);
            }
            List<nNamedObjectHelper> list = new ArrayList<nNamedObjectHelper>();
            for(int i = 0; i < sz; i++)
            {
                // Java evaluates arguments from left to right, so the stream is consumed in the
                // written order: name, event id, id, persistence, then the flag byte.
                list.add(new nNamedObjectHelper(theData.readString(), theData.readLong(), theData.readLong(), theData.readBoolean(), theData.readByte(),
                		myUniqueId));
            }
            myList = list.toArray(new nNamedObjectHelper[list.size()]);
        }

        myStartEID = theData.readLong();
        byte bits = theData.readByte();
        // Only the three low bits are decoded. Queued, serial and the selector keep whatever
        // values the instance already holds.
        isClusterWide		= (bits & sIsClusterWide)		!=0;
        isPriorityEnabled	= (bits & sIsPriorityEnabled)	!=0;
        isShared			= (bits & sIsShared)			!=0;
        
    }

    protected void performWrite(fEventOutputStream theStream)
        throws java.io.IOException
    {
        theStream.writeInt(myUniqueRequestId);
        theStream.writeLong(myChannelAttributeId);

        theStream.writeByte(myCommand);
        theStream.writeString(myName);
        theStream.writeLong(mySessionId);
        theStream.writeLong(myUniqueId);
        theStream.writeBoolean(isPersistent);

        if(myList != null)
        {
            theStream.writeBoolean(true);
            theStream.writeInt(myList.length);
            for(nBaseNamedObject o: myList)
            {
                theStream.writeString(o.getName());
                theStream.writeLong(o.getEID());
                theStream.writeLong(o.getId());
                theStream.writeBoolean(o.isPersistent());
                // Only the three low bits are sent. Queued, serial and selector state of the
                // entries is not part of this layout.
                byte flags = 0;
                if (o.isClusterWide())
                {
                	flags = sIsClusterWide;
                }
                if (o.isPriorityEnabled())
                {
                	flags += sIsPriorityEnabled;
                }
                if (o.isShared())
                {
                	flags += sIsShared;
                }
                // No outstanding count follows the flag byte, which matches the reader's per-entry
                // fields.
                theStream.writeByte(flags);

            }
        }
        else
        {
            //Indicate no list
            theStream.writeBoolean(false);
        }

        theStream.writeLong(myStartEID);
        // Uses the same additive bit scheme as the entry flags. For example, cluster-wide with
        // priority gives 0x03.
        byte bits = 0;
        if (isClusterWide)
        {
            bits = sIsClusterWide;
        }
        if (isPriorityEnabled)
        {
            bits += sIsPriorityEnabled;
        }
        if (isShared)
        {
            bits += sIsShared;
        }
        theStream.writeByte(bits);
        
    }
}
