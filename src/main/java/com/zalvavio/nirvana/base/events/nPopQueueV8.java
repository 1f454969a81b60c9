/*
 * Queue pop variant whose read and write stop after the delivery id and never handle the event
 * array or batch size. evts is forced to null and the batch size to 1 on construction, on read and
 * on write.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPopQueueV8 extends nPopQueue {

    @Override
    public nEvent createInstance() {
        return new nPopQueueV8();
    }

    public nPopQueueV8() {
        evts = null;
        myBatchSize = 1;
    }

    @Override
    protected void performRead(fEventInputStream stream) throws IOException, ClassNotFoundException {
        super.performRead(stream);
        myTimeout = stream.readLong();
        boolean old = stream.readBoolean();
        if (old)
            evt = (nPublished) stream.readEvent();
        mySelector = stream.readString();
        myWindowSize = stream.readInt();
        infiniteWindow = (myWindowSize < 0);
        myDeliveryId = stream.readLong();
        evts = null;
        myBatchSize = 1;
    }

    @Override
    protected void performWrite(fEventOutputStream stream) throws IOException {
        super.performWrite(stream);
        stream.writeLong(myTimeout);
        if (evt == null) {
            stream.writeBoolean(false);
        } else {
            stream.writeBoolean(true);
            stream.writeEvent(evt);
        }
        stream.writeString(mySelector);
        stream.writeInt(myWindowSize);
        stream.writeLong(myDeliveryId);
        // The reset also follows a write, so once written an instance holds no array and a batch
        // size of 1, even if setters changed them before.
        evts = null;
        myBatchSize = 1;
    }
}
