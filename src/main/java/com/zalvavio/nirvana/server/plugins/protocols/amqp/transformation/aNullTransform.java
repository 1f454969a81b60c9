/*
 * Turns an AMQP delivery into a store event without decoding it, and turns a store event back into
 * bytes for an AMQP peer. Inbound, convert(Event) drains the delivery's pending bytes from its
 * receiver, resolves the trimmed receiver address to a store, and wraps the raw bytes in a
 * persistent nPublished tagged with sAMQPType 7. Outbound, convert(nPublished) hands back the
 * stored bytes when that tag is 7. Otherwise it wraps them in a new AMQP message whose application
 * properties are the whole event dictionary, and encodes that message.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.nio.BufferOverflowException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.message.Message;

public class aNullTransform extends aTransformation
{

    @Override
    public aTransformation create()
    {
        // Returns a new instance on each call; the class keeps no fields.
        return new aNullTransform();
    }

    @Override
    public nPublished convert(Event aEvent)
    {
        Delivery delivery = aEvent.getDelivery();
        Receiver lReceiver = (Receiver) delivery.getLink();
        byte[] data = new byte[delivery.pending()];
        int offset = 0;
        // Loops until the buffer sized from delivery.pending() is full. A negative read ends the
        // delivery early and yields null, while a zero read is retried.
        while (offset < data.length)
        {
            int read = lReceiver.recv(data, offset, data.length - offset);
            if( read > 0 )
            {
              offset += read;
            } else if( read < 0 ){
              return null;
            }
        }
        
        // The receiver address is trimmed before lookup, so an address padded with spaces resolves
        // to the same store as the bare one.
        String address = aConstants.getAddressWithCheck(lReceiver) != null ? aConstants.getAddressWithCheck(lReceiver).trim() : null;
        if (address == null)
        {
            if(aConstants.sDebug) aConstants.log("Received receiver with NULL address - unable to process");
            return null;
        }
        if(aConstants.sDebug) aConstants.log("Sending to " + address + "<->" + new String(data));
        try
        {
            cChannelList ev = aConstants.lookupStore(address);
            // An address with no matching store yields null rather than an event.
            if (ev == null)
                return null;
            // The event carries the store's unique id, the delivery tag and the raw undecoded
            // bytes.
            nPublished evt = new nPublished(ev.getAttributes().getUniqueId(), delivery.getTag(), data, (byte)0, null, 0L, true, null);
            fEventDictionary ed = new fEventDictionary();            
            // Tagging with 7 makes convert(nPublished) return these bytes unchanged, so a message
            // received here goes back out byte for byte.
            ed.put(aTransformationConstants.sAMQPType, (byte) 7);
            evt.setDictionary(ed);
            evt.setTransient(false);
            evt.setPersistant(true);
            return evt;
        }
        catch (Exception e)
        {
            fLogger.println(e);
            return null;
        }
    }

    @Override
    public nPublished convert(long aUniqueId, Message aMsg, byte[] aMsgTag, byte[] data)
    {
        // convert(Event) is overridden above without calling this method, so no decoded message is
        // passed here; it returns null.
        return null;
    }

    @Override
    public byte[] convert(nPublished aPublishedMessage)
    {
      if( aPublishedMessage != null ){
        boolean binary = false;
        fEventDictionary dict = aPublishedMessage.getDictionary();
        // Only a dictionary holding sAMQPType with value 7 selects the raw path. A missing
        // dictionary, a missing key or any other value falls through to re-encoding.
        if( dict != null  && dict.get(aTransformationConstants.sAMQPType) != null){
            binary = aPublishedMessage.getDictionary().getInt(aTransformationConstants.sAMQPType) == 7;
        }
        if(  binary )
        {
          return aPublishedMessage.getData();
        } else {
          ApplicationProperties props = null;
          // Unlike aSimpleTransform, every top-level dictionary entry becomes an application
          // property, not just the entries of a nested sApplicationProperties dictionary.
          if( dict!= null  ){
            Map<String, Object> adict = new HashMap<String, Object>();
            fEventDictionary ed = dict;
            Iterator<fStringEntry> iter = ed.getKeyIterator();
            Object o;
            while( iter.hasNext() ){
              fStringEntry key = iter.next();
              o = ed.get(key.getBytes());
              adict.put(key.toString(), o);
            }
            props = new ApplicationProperties(adict);
          }          

          Binary byteData = new Binary(aPublishedMessage.getData());
          Message om = Message.Factory.create(null, null, null, null, props, new Data(byteData), null);
          om.setAddress(ProtocolHelper.getStoreName(aPublishedMessage.getChannelAttributesId()));
          
          int offset = 0;
          int bufSize = 1024 * 5;
          byte[] buffer = new byte[bufSize];
          int read;          
          // Encoding starts with a 5120-byte buffer and doubles it after each overflow. For
          // example, a 12000-byte message fails at 5120 and 10240 and fits at 20480.
          while(true) {
            try {
              read = om.encode(buffer, offset, buffer.length);
              break;
            } catch(BufferOverflowException e) {
              bufSize *= 2;
              buffer = new byte[bufSize];
            }
          }
          // Only the encoded length is copied out, so the caller gets no trailing unused buffer
          // space.
          byte[] retVal = new byte[read];
          System.arraycopy(buffer, offset, retVal, 0, retVal.length);
          return retVal;
        }

      }else{
        return null;
      }
    }
}
