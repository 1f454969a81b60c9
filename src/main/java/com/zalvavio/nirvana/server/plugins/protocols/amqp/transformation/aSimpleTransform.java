/*
 * Maps between decoded AMQP messages and store events. The inbound convert receives a message
 * already decoded by aTransformation.convert(Event), together with its raw bytes. It copies header
 * priority, delivery count and durability into an nHeader, flattens application properties into
 * the event dictionary as strings, and keeps the raw bytes as the event data. Every event it
 * builds is tagged with sAMQPType 7, so the outbound convert(nPublished) returns those bytes as
 * they were. Events without that tag are re-encoded as a new AMQP message whose application
 * properties come from a nested sApplicationProperties dictionary.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;

import java.nio.BufferOverflowException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Header;
import org.apache.qpid.proton.message.Message;

public class aSimpleTransform extends aTransformation
{

    @Override
    public aTransformation create()
    {
        // Returns a new instance on each call; the class keeps no fields.
        return new aSimpleTransform();
    }

    @Override
    public nPublished convert(long aUniqueId, Message msg, byte[] aMsgTag, byte[] data)
    {
        try
        {
            Header header = msg.getHeader();
            ApplicationProperties appProperties = msg.getApplicationProperties();

            fEventDictionary ed = new fEventDictionary();
            nHeader proagateHeader = new nHeader();
            // Each header field is copied only when present, and otherwise the nHeader default
            // stays. byteValue keeps only the low eight bits, so a delivery count of 300 becomes
            // 44.
            if (header != null){
                if( header.getPriority() != null){
                    proagateHeader.setPriority(header.getPriority().byteValue());
                }
                if( header.getDeliveryCount() != null ){
                    proagateHeader.setRedeliveredCount(header.getDeliveryCount().byteValue());
                }
                if( header.getDurable() != null ){
                    // A durable header maps to delivery mode 2 and a non-durable one to 1.
                    proagateHeader.setDeliveryMode((byte)(header.getDurable()?2:1));
                }
            }

            proagateHeader.setMessageType((byte) 5);
            if (msg.getProperties() != null)
            {
                msg.getProperties();
            }
            if (appProperties != null)
            {
                Map<?, ?> d = appProperties.getValue();
                Iterator<?> iter = d.entrySet().iterator();
                fEventDictionary propertyDictionary = new fEventDictionary();
                Map.Entry<?, ?> entry;
                while (iter.hasNext())
                {
                    entry = (Map.Entry<?, ?>) iter.next();
                    // Keys and values are stored through toString, so a numeric property 42 is
                    // held in the dictionary as the string "42".
                    propertyDictionary.put(entry.getKey().toString(), entry.getValue().toString());
                }
                // An empty property map leaves the fresh empty dictionary in place, and a
                // non-empty one replaces it. The type tag below is added to whichever dictionary
                // is kept.
                if (propertyDictionary.getSize() != 0)
                {
                    ed = propertyDictionary;
                }
            }

            // TTL and durability come from the decoded message. The event data is the whole
            // undecoded delivery, not just the message body.
            nPublished evt = new nPublished(aUniqueId, aMsgTag, data, (byte) 0, null, msg.getTtl(), msg.isDurable(), null);
            evt.setHeader(proagateHeader);
            ed.put(aTransformationConstants.sAMQPType, (byte) 7);
            evt.setDictionary(ed);

            evt.setTransient(false);
            // Persistence needs an explicit durable=true header. An absent header or an absent
            // durable flag gives a non-persistent event.
            if( header != null && header.getDurable() != null && header.getDurable() ){
                evt.setPersistant(true);
            } else{
                evt.setPersistant(false);
            }   
            return evt;
        }
        catch (Exception e)
        {
            fLogger.println(e);
            return null;
        }
    }

    @Override
    public byte[] convert(nPublished aPublishedMessage)
    {
      if( aPublishedMessage != null ){
        boolean binary = false;
        fEventDictionary dict = aPublishedMessage.getDictionary();
        // Only sAMQPType equal to 7 selects the raw path, and every event built by the inbound
        // convert above carries that value.
        if( dict != null  && dict.get(aTransformationConstants.sAMQPType) != null){
            binary = aPublishedMessage.getDictionary().getInt(aTransformationConstants.sAMQPType) == 7;
        }
        if(  binary )
        {
          return aPublishedMessage.getData();
        } else {
          ApplicationProperties props = null;
          // Application properties are read from a nested dictionary under sApplicationProperties;
          // other top-level entries are not sent.
          if( dict!= null && dict.get(aTransformationConstants.sApplicationProperties) != null ){
            Map<String, Object> adict = new HashMap<String, Object>();
            fEventDictionary ed = dict.getDictionary(aTransformationConstants.sApplicationProperties);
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
          // Encoding starts at 5120 bytes and doubles after each overflow, through 5120, 10240,
          // 20480 and so on, until the message fits.
          while(true) {
            try {
              read = om.encode(buffer, offset, buffer.length);
              break;
            } catch(BufferOverflowException e) {
              bufSize *= 2;
              buffer = new byte[bufSize];
            }
          }
          // Only the byte count the encoder reported is copied out.
          byte[] retVal = new byte[read];
          System.arraycopy(buffer, offset, retVal, 0, retVal.length);
          return retVal;
        }

      }else{
        return null;
      }
    }
}
