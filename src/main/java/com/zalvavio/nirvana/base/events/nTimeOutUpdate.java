/*
 * Bundles four long wait values, low and high water marks, and block, access and push wait limits
 * into one TIMEOUT_VALUES event. performWrite and performRead move these as four longs followed by
 * five ints in a fixed order, with no superclass part. fromBytes and toBytes run the same
 * serialisation through readExternal and writeExternal on in-memory streams. The six-argument
 * constructor fills the last three limits with 100. Failures are not thrown to the caller:
 * fromBytes logs them and toBytes returns null.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class nTimeOutUpdate extends nEvent
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";

    private long myEventWait;

    private long myDiscWait;

    private long myTxPubWait;

    private long myKaWait;

    private int myLowWater;

    private int myHighWater;

    private int myBlockWait;

    private int myAccessWait;

    private int myPushWait;

    /**
     * Returns an instance with all values at zero until performRead or fromBytes fills them.
     */
    @Override
    public nEvent createInstance()
    {
        return new nTimeOutUpdate();
    }

    public nTimeOutUpdate()
    {

    }

    /**
     * Each argument is stored unchanged; no range or ordering check is made, for example that low
     * water is below high water.
     */
    public nTimeOutUpdate(long eventWait, long discWait, long txPubWait, long kaWait, int lowWater, int highWater, int blockWait, int accessWaitLimit, int pushWaitLimit)
    {
        super(nEventFactory.TIMEOUT_VALUES);
        this.myEventWait = eventWait;
        this.myDiscWait = discWait;
        this.myTxPubWait = txPubWait;
        this.myKaWait = kaWait;
        this.myLowWater = lowWater;
        this.myHighWater = highWater;
        this.myBlockWait = blockWait;
        this.myAccessWait = accessWaitLimit;
        this.myPushWait = pushWaitLimit;
    }

    public nTimeOutUpdate(long eventWait, long discWait, long txPubWait, long kaWait, int lowWater, int highWater)
    {
        super(nEventFactory.TIMEOUT_VALUES);
        this.myEventWait = eventWait;
        this.myDiscWait = discWait;
        this.myTxPubWait = txPubWait;
        this.myKaWait = kaWait;
        this.myLowWater = lowWater;
        this.myHighWater = highWater;
        // With this constructor getBlockLimit, getAccessWaitLimit and getPushWaitLimit each return
        // 100.
        this.myBlockWait = 100;
        this.myAccessWait = 100;
        this.myPushWait = 100;
    }

    public long getEventWait()
    {
        return myEventWait;
    }

    public long getDiscWait()
    {
        return myDiscWait;
    }

    public long getTxPubWait()
    {
        return myTxPubWait;
    }

    public long getKaWait()
    {
        return myKaWait;
    }
    public int getLowWater()
    {
        return myLowWater;
    }

    public int getHighWater()
    {
        return myHighWater;
    }

    /**
     * API to get the Push Wait Limit
     * 
     * @return the push wait limit
     */
    public int getPushWaitLimit()
    {

        return myPushWait;
    }

    /**
     * API to get the Access Wait Limit
     * 
     * @return the access wait limit
     */
    public int getAccessWaitLimit()
    {

        return myAccessWait;
    }

    /**
     * API to get the Block Limit
     * 
     * @return the block limit
     */
    public int getBlockLimit()
    {

        return myBlockWait;
    }


    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        // The field payload is four 8-byte longs and five 4-byte ints, 52 bytes in all.
        out.writeLong(myEventWait);
        out.writeLong(myDiscWait);
        out.writeLong(myTxPubWait);
        out.writeLong(myKaWait);
        out.writeInt(myLowWater);
        out.writeInt(myHighWater);
        out.writeInt(myBlockWait);
        out.writeInt(myAccessWait);
        out.writeInt(myPushWait);
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // Must read in exactly the order performWrite writes; a swap would give, for example, the
        // high water mark the low water value.
        myEventWait = in.readLong();
        myDiscWait = in.readLong();
        myTxPubWait = in.readLong();
        myKaWait = in.readLong();
        myLowWater = in.readInt();
        myHighWater = in.readInt();
        myBlockWait = in.readInt();
        myAccessWait = in.readInt();
        myPushWait = in.readInt();
    }

    /**
     * Any exception is logged and swallowed, so the caller cannot tell a failed read; fields read
     * before the failure keep their new values and the rest keep the old ones.
     */
    public void fromBytes(byte[] disBytes)
    {
        try
        {
            ByteArrayInputStream out = new ByteArrayInputStream(disBytes);
            readExternal(new fEventInputStream(out));
        }
        catch (Exception e)
        {
            fLogger.log.report(fLogger.sFailure, "nTimeoutUpdate error :" + e.toString());

        }

    }

    public byte[] toBytes()
    {
        try
        {

            // 100 is only the starting capacity; the buffer grows as writeExternal needs.
            ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream(100);
            fEventOutputStream out = new fEventOutputStream(bArrayOut);
            this.writeExternal(out);
            // Flushing first makes sure any buffered bytes reach the array before it is copied
            // out.
            out.flush();
            return bArrayOut.toByteArray();
        }
        catch (Exception e)
        {
            // Callers must handle null, as any failure while writing ends here.
            return null;
        }
    }
}
