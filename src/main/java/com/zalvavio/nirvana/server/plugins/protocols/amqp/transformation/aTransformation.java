/*
 * Base for AMQP transformations that move messages between proton deliveries and store events.
 * Subclasses provide a factory create(), a conversion from a decoded message plus store id and
 * delivery tag into an nPublished, and the reverse conversion to bytes. The shared convert(Event)
 * reads the delivery, resolves its receiver address to a store, decodes the bytes and passes them
 * to the subclass, returning null when it catches an exception. convertDeliveryToMessage offers
 * the read-and-decode step on its own.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.message.Message;

public abstract class aTransformation
{

    /**
     * Receives the store's unique id, the delivery tag, the decoded message and the same raw bytes
     * it was decoded from.
     */
    public abstract nPublished convert(long aUniqueId, Message msg, byte[] aMsgTag, byte[] data);

    /**
     * The subclasses shown return a new instance of their own type.
     */
    public abstract aTransformation create();

    public abstract byte[] convert(nPublished aPublished);

    public nPublished convert(Event aEvent)
    {
        Message msg = null;
        byte[] data = null;
        cChannelList ev = null;
        Delivery delivery = null;
        Receiver lReceiver = null;
        try
        {
            delivery = aEvent.getDelivery();
            lReceiver = (Receiver) delivery.getLink();
            // The buffer is sized from delivery.pending() up front, so the loop reads exactly that
            // many bytes. A zero read is retried, and a negative read abandons the delivery with
            // null.
            data = new byte[delivery.pending()];
            int offset = 0;
            while (offset < data.length)
            {
                int read = lReceiver.recv(data, offset, data.length - offset);
                if (read > 0)
                {
                    offset += read;
                }
                else if(read < 0){
                  return null;
                }
            }
        }
        catch (Exception e)
        {
            if(aConstants.sDebug) {
                aConstants.log("Error while transforming the event: "+e.getMessage());
                e.printStackTrace();
            }
            fLogger.log.report(fLogger.sFailure,"Error while transforming the event: "+e.getMessage());
            fLogger.log.report(fLogger.sFailure,e);
            return null;
        }
        // The address is read only after the bytes are drained, and it is trimmed before the store
        // lookup.
        String address = aConstants.getAddressWithCheck(lReceiver).trim();
        if(aConstants.sDebug) aConstants.log("Sending to " + address + "<->" + new String(data));
        try
        {
            ev = aConstants.lookupStore(address);
            // The message is decoded before the store check, so a decode failure is reported
            // through the catch below even for an unknown address.
            msg = Message.Factory.create();
            msg.decode(data, 0, data.length);

            if (ev == null)
            {
                if (aConstants.sDebug)
                    aConstants.log("Address not found during publish, has store been deleted? " + address);
                fLogger.log.report(fLogger.sFatal, "Address not found during publish, has store been deleted? " + address);
                return null;
            }

            // Control passes to the subclass only after the bytes are read and decoded and the
            // store is found.
            return convert(ev.getAttributes().getUniqueId(), msg, delivery.getTag(), data);
        }
        catch (Exception e)
        {
            if(aConstants.sDebug) {
                aConstants.log("Error while transforming the event: "+e.getMessage());
                e.printStackTrace();
            }
            fLogger.log.report(fLogger.sFailure,"Error while transforming the event: "+e.getMessage());
            fLogger.log.report(fLogger.sFailure,e);
            return null;
        }
    }

    /**
     * Reads the whole of a delivery from its receiver and decodes it as an AMQP message. Returns
     * null when the link ends before the delivery is complete.
     */
    public static Message convertDeliveryToMessage(Delivery aDelivery)
    {
        Receiver receiver = (Receiver) aDelivery.getLink();
        byte[] data = new byte[aDelivery.pending()];
        int offset = 0;
        while (offset < data.length)
        {
            int read = receiver.recv(data, offset, data.length - offset);
            // Unlike convert(Event), a zero-length read here also ends the loop with null instead
            // of being retried.
            if (read <= 0)
            {
                return null;
            }
            offset += read;
        }
        Message msg = Message.Factory.create();
        msg.decode(data, 0, data.length);
        return msg;
    }
}
