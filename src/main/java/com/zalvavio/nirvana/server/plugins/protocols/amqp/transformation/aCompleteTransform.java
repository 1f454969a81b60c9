/*
 * Converts messages in both directions between Proton AMQP 1.0 messages and the server's
 * nPublished events. Inbound, convert(long, Message, ...) first picks an nHeader message type byte
 * and payload bytes. The type comes from the x-opt-jms-msg-type annotation when present, otherwise
 * from the body section and content type, and one of the five private get...Payload helpers
 * usually produces the payload. It then copies the header, annotations, application properties,
 * properties and footer into the nHeader or into an fEventDictionary under fixed or prefixed keys.
 * Outbound, convert(nPublished) reads those same keys back to rebuild the message sections, and
 * picks the body section form from the message type together with the AMQP_Type entry recorded
 * inbound. setProperty, used by inbound convert and the map helper, turns AMQP-specific value
 * types into plain Java values before they enter a dictionary.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Decimal128;
import org.apache.qpid.proton.amqp.Decimal32;
import org.apache.qpid.proton.amqp.Decimal64;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedByte;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.UnsignedLong;
import org.apache.qpid.proton.amqp.UnsignedShort;
import org.apache.qpid.proton.amqp.messaging.AmqpSequence;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.DeliveryAnnotations;
import org.apache.qpid.proton.amqp.messaging.Footer;
import org.apache.qpid.proton.amqp.messaging.Header;
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.message.Message;

/**
 * Transformation whose only fields are static constants, so instances share no mutable state. The
 * two convert overloads mirror each other over the dictionary keys and AMQP_Type values that this
 * class writes and reads.
 */
public class aCompleteTransform extends aTransformation
{
    /**
     * Inbound, this is put in front of each delivery-annotation symbol to form its dictionary key.
     * Outbound, every dictionary key starting with it becomes a delivery annotation keyed by the
     * whole dictionary key, prefix included.
     */
    private static final String sDeliveryAnnotationsPrefix = "JMS_AMQP_DA_";
    /**
     * Inbound, this is added in front of every message annotation except x-opt-jms-msg-type,
     * x-opt-jms-dest and x-opt-reply-type. Outbound, any key starting with it becomes a message
     * annotation whose symbol is the full key, prefix included.
     */
    private static final String sMessageAnnotationsPrefix = "JMS_AMQP_MA_";
    /**
     * Dictionary key under which inbound nests a separate fEventDictionary of footer entries. It
     * is written only when the footer has at least one entry, and outbound reads it back with
     * getDictionary.
     */
    private static final String sFooter = "Footer";
    /**
     * Dictionary key holding one of the body-type ints below. Outbound uses it to choose between
     * Data, AmqpValue and AmqpSequence sections, and because it is in sMappedKeys it never becomes
     * an application property.
     */
    private static final String sAMQPType = "AMQP_Type";
    // Dictionary keys that going out are mapped to the header, annotations, properties, footer or body type
    private static final List<String> sMappedKeys = Arrays.asList("JMS_AMQP_FirstAcquirer", "x-opt-jms-msg-type", "JMS_AMQP_SUBJECT", "JMS_AMQP_CONTENT_TYPE",
            "JMS_AMQP_CONTENT_ENCODING", "JMS_AMQP_GROUP_SEQUENCE", "JMS_AMQP_ReplyToGroupID", sFooter, sAMQPType);
    
    // AMQP message 'body' types.
    private static final int sAMQPData          = 0;
    /**
     * These ints are stored under AMQP_Type. Inbound writes them and outbound reads them back with
     * getInt; sAMQPUnknown is used when a dictionary exists but lacks the key.
     */
    private static final int sAMQPValue         = 1;
    private static final int sAMQPList          = 2;
    /**
     * Recorded when the message had no body section at all, or for an annotated plain JMS message.
     * For every message type, outbound then sends EMPTY_BODY.
     */
    private static final int sAMQPEmpty         = 3;
    // Unspecified / don't care.
    private static final int sAMQPUnknown       = -1;

    // The classes getStreamMessagePayload writes into a stream message body: the Vector and the
    // values an AMQP list decodes to. A body holding any other class is not read.
    private static final ObjectInputFilter sStreamBodyFilter = ObjectInputFilter.Config.createFilter(
            "java.util.Vector;java.lang.Object;java.lang.Number;java.lang.Boolean;java.lang.Byte;java.lang.Short;"
            + "java.lang.Character;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.lang.String;"
            + "java.util.Date;java.util.UUID;java.util.ArrayList;java.util.HashMap;java.util.LinkedHashMap;java.util.Map$Entry;"
            + "org.apache.qpid.proton.amqp.Unsigned*;org.apache.qpid.proton.amqp.Decimal*;!*");
    

    public aCompleteTransform()
    {
    }

    /**
     * Returns a new instance on each call; since the class has only static final fields, instances
     * are interchangeable.
     */
    @Override
    public aCompleteTransform create()
    {
        return new aCompleteTransform();
    }

    /**
     * Builds an nPublished from an incoming AMQP message. It sets the message type and payload
     * first, then copies header, delivery annotations, message annotations, application
     * properties, properties and footer. Any exception thrown on the way, including casts of
     * unexpected value types, is logged through fLogger and makes the method return null instead
     * of a partial event.
     */
    @Override
    public nPublished convert(long aAttributesId, Message aAmqpMsg, byte[] aChannelName, byte[] aProviderData)
    {

        try
        {
            // AMQP headers from packet...
            Header amqpHeader = aAmqpMsg.getHeader();
            // Collects the JMS-style header fields as the sections are read; it is attached to the
            // event only at the end with setHeader.
            nHeader eHeader = new nHeader();
            ApplicationProperties amqpApplicationProps = aAmqpMsg.getApplicationProperties();
            DeliveryAnnotations amqpDeliveryAnnotations = aAmqpMsg.getDeliveryAnnotations();
            MessageAnnotations amqpMessageAnnotations = aAmqpMsg.getMessageAnnotations();
            Properties amqpProperties = aAmqpMsg.getProperties();
            Section amqpBody = aAmqpMsg.getBody(); // data/list/map/amqpsequence/amqpvalue   dependent on Nirvana MsgType and JMS Type
            Footer amqpFooter = aAmqpMsg.getFooter();
            
            //Values to transfer to nPublished object
            fEventDictionary dict = new fEventDictionary();
            // Only the non-annotated branch stores this value: it starts as Data, and each
            // body-section branch replaces it. A body section that is none of null, Data,
            // AmqpValue or AmqpSequence keeps Data, and leaves the message type unset and nvData
            // null.
            int amqpBodyType = sAMQPData;
            // Stays null only when no branch assigns it, namely for an unrecognised JMS type
            // annotation or an unrecognised body section. In that case null is passed straight
            // into the nPublished constructor.
            byte[] nvData = null;
            
            //first lookup and process any native JMS message type specific details,
            // if the message was published by a 3rd party AMQP client this 
            // likely will not exist and we'll resort to content-type detection 
            // to determine what Nirvana MessageType to use for the data portion
            // of this event.
            
            Object jmsMsgType = aConstants.getMessageAnnotation("x-opt-jms-msg-type", aAmqpMsg);           
            if(jmsMsgType != null)
            {
                // The annotation value is cast to Byte. An annotation of any other Java type
                // throws ClassCastException, which the outer catch turns into a null result.
                byte jmsType = ((Byte)jmsMsgType).byteValue();
                if(aConstants.sDebug)
                {
                    aConstants.log("Detected JMS message type : "+jmsType);
                }
                
                //With Body section
                switch(jmsType)
                {
                    // An annotated plain JMS message gets type 0 and an empty payload whatever
                    // body section it carries. It is recorded as Empty, so outbound answers it
                    // with EMPTY_BODY.
                    case aTransformationConstants.JMS_MESSAGE: // JMS Message
                        //Event 'body' believed to be empty
                        eHeader.setMessageType((byte) 0);
                        nvData = aTransformationConstants.EMPTY_BYTEARRAY;
                        dict.put(sAMQPType, sAMQPEmpty);
                        break;
                    // In this annotated branch each helper records AMQP_Type itself from the body
                    // section it finds, and nothing after the switch replaces that value.
                    case aTransformationConstants.JMS_TEXT_MESSAGE: // JMS TextMessage
                        eHeader.setMessageType((byte) 5);
                        nvData = getTextMessagePayload(aAmqpMsg, dict);
                        break;
                    case aTransformationConstants.JMS_BYTES_MESSAGE: // JMS BytesMessage
                        eHeader.setMessageType((byte) 2);
                        nvData = getBytesMessagePayload(aAmqpMsg, dict);
                        break;
                    case aTransformationConstants.JMS_MAP_MESSAGE: // JMS MapMessage
                        eHeader.setMessageType((byte) 1);
                        nvData = getMapMessagePayload(aAmqpMsg, dict);
                        break;
                    case aTransformationConstants.JMS_STREAM_MESSAGE: // JMS StreamMessage
                        eHeader.setMessageType((byte) 4);
                        nvData = getStreamMessagePayload(aAmqpMsg, dict);
                        break;
                    // getObjectMessagePayload always records Data, so an annotated ObjectMessage
                    // goes back out as a Data section holding the payload bytes.
                    case aTransformationConstants.JMS_OBJECT_MESSAGE: // JMS ObjectMessage
                        eHeader.setMessageType((byte) 3);
                        nvData = getObjectMessagePayload(aAmqpMsg, dict);
                        break;
                    // An unknown type byte leaves nvData null, the message type unset and no
                    // AMQP_Type entry. Outbound will therefore read the body type as Unknown,
                    // while the raw annotation is still stored later under x-opt-jms-msg-type.
                    default:
                        // No body data
                        if(aConstants.sDebug)
                            aConstants.log("Invalid JMS Message Type annotation value found in message: "+jmsType);
                        break;
                }
                
            }
            else //No JMS Message Type specified - decode based on body type and/or content type, if possible.
            {
                // With no body section, only the content type picks the message type. Every helper
                // returns EMPTY_BYTEARRAY at once because it also sees a null body, and the put
                // after this chain stores Empty as the body type.
                if (amqpBody == null)
                {
                    // Message with no body: consider the content type if set,
                    // otherwise treat it as an empty message.
                    amqpBodyType = sAMQPEmpty;
                    
                    if(aConstants.isContentType("text/plain", aAmqpMsg))
                    {
                        eHeader.setMessageType((byte) 5);
                        nvData = getTextMessagePayload(aAmqpMsg, dict);
                    }
                    else if(aConstants.isContentType("application/x-java-serialized-object", aAmqpMsg))
                    {
                        eHeader.setMessageType((byte) 3);
                        nvData = getObjectMessagePayload(aAmqpMsg, dict);
                    }
                    else if(aConstants.isContentType("application/octet-stream", aAmqpMsg) 
                            || aConstants.isContentType(null, aAmqpMsg))
                    {
                        eHeader.setMessageType((byte) 2);
                        nvData = getBytesMessagePayload(aAmqpMsg, dict);
                    }
                    else
                    {
                        // Unrecognised content type and no body, so treat as an empty message
                        eHeader.setMessageType((byte) 0);
                        nvData = aTransformationConstants.EMPTY_BYTEARRAY;
                    }
                }
                else if (amqpBody instanceof Data)
                {
                    // For a Data section, text/plain yields a text message and the Java
                    // serialized-object type yields an object message. Every other content type,
                    // including the octet-stream and null tests, yields a bytes message holding
                    // the section's raw bytes.
                    amqpBodyType = sAMQPData;
                    
                    if(aConstants.isContentType("text/plain", aAmqpMsg))
                    {
                        eHeader.setMessageType((byte) 5);
                        nvData = getTextMessagePayload(aAmqpMsg, dict);
                    }
                    else if (aConstants.isContentType("application/octet-stream", aAmqpMsg) 
                            || aConstants.isContentType(null, aAmqpMsg))
                    {
                        eHeader.setMessageType((byte) 2);
                        nvData = getBytesMessagePayload(aAmqpMsg, dict);
                    }
                    else if (aConstants.isContentType("application/x-java-serialized-object", aAmqpMsg))
                    {
                        eHeader.setMessageType((byte) 3);
                        nvData = getObjectMessagePayload(aAmqpMsg, dict);
                    }
                    else             
                    {
                        // Unrecognised content type, so treat it as raw bytes
                        eHeader.setMessageType((byte) 2);
                        nvData = getBytesMessagePayload(aAmqpMsg, dict);
                    }
                }
                else if (amqpBody instanceof AmqpValue)
                {
                    // The Java class of the decoded value decides the type: String gives text, Map
                    // gives map, Binary gives bytes and List gives stream. Anything else becomes
                    // an object message, and getObjectMessagePayload serialises it with
                    // ObjectOutputStream.
                    amqpBodyType = sAMQPValue;
                    Object amqpBodyObj = ((AmqpValue) amqpBody).getValue();

                    // An AmqpValue holding null becomes type 0 with an empty payload but keeps
                    // AMQP_Type Value. Outbound case 0 turns that back into AmqpValue(null).
                    if (amqpBodyObj == null)
                    {
                        // No value, so treat as an empty message
                        eHeader.setMessageType((byte) 0);
                        nvData = aTransformationConstants.EMPTY_BYTEARRAY;
                    } 
                    else if (amqpBodyObj instanceof String)
                    {
                        eHeader.setMessageType((byte) 5);
                        nvData = getTextMessagePayload(aAmqpMsg, dict);               
                    }
                    else if (amqpBodyObj instanceof Map)
                    {
                        eHeader.setMessageType((byte) 1);
                        nvData = getMapMessagePayload(aAmqpMsg, dict);
                    }
                    else if (amqpBodyObj instanceof Binary)
                    {
                        eHeader.setMessageType((byte) 2);
                        nvData = getBytesMessagePayload(aAmqpMsg, dict);
                    }
                    else if (amqpBodyObj instanceof List){
                        eHeader.setMessageType((byte) 4);
                        nvData = getStreamMessagePayload(aAmqpMsg, dict);
                    }
                    else              
                    {
                        eHeader.setMessageType((byte) 3);
                        nvData = getObjectMessagePayload(aAmqpMsg, dict);
                    }
                }
                else if (amqpBody instanceof AmqpSequence)
                {
                    // Amqp sequence does not map to any jms type
                    amqpBodyType = sAMQPList;
                    // The sequence is treated as an object message. getObjectMessagePayload
                    // serialises its list and records Data, then the put after this chain stores
                    // List under the same key. Outbound case 3 therefore sends an AmqpValue
                    // wrapping those serialized bytes.
                    eHeader.setMessageType((byte) 3);
                    nvData = getObjectMessagePayload(aAmqpMsg, dict);
                }

                // Store the LCD type detected on the nPublished in the dictionary
                dict.put(sAMQPType, amqpBodyType);
            }
            
            // Header
            if (amqpHeader != null)
            {
                // Each header field is copied only when present, so an absent field leaves
                // whatever the new nHeader holds by default.
                if (amqpHeader.getPriority() != null)
                {
                    eHeader.setPriority(amqpHeader.getPriority().byteValue());
                }
                if (amqpHeader.getDeliveryCount() != null)
                {
                    // byteValue keeps only the low 8 bits of the delivery count, so a count of 300
                    // is stored as 44.
                    eHeader.setRedeliveredCount(amqpHeader.getDeliveryCount().byteValue());
                }
                if (amqpHeader.getDurable() != null)
                {
                    // Durable true maps to delivery mode 2 and false to 1. The same flag decides
                    // the event's persistence near the end of this method.
                    eHeader.setDeliveryMode((byte) ((amqpHeader.getDurable()) ? 2 : 1));
                }
                if (amqpHeader.getTtl() != null)
                {
                    eHeader.setTTL(amqpHeader.getTtl().longValue());
                }
                if (amqpHeader.getFirstAcquirer() != null)
                {
                    // Stored unconverted; outbound copies it back to the header with getBoolean
                    // only when the key is present.
                    dict.put("JMS_AMQP_FirstAcquirer", amqpHeader.getFirstAcquirer());
                }
            }
            
            // Delivery annotations
            if (amqpDeliveryAnnotations != null)
            {
                // Delivery annotations are copied without setProperty, keyed by the prefix plus
                // the symbol text. For example, symbol x-foo becomes JMS_AMQP_DA_x-foo.
                for(Map.Entry<Symbol, Object> entry : amqpDeliveryAnnotations.getValue().entrySet())
                {
                    Symbol key = entry.getKey();
                    Object value = entry.getValue();
                    dict.put(sDeliveryAnnotationsPrefix + key.toString(), value);
                }
            }
            
            // Message annotations
            if (amqpMessageAnnotations != null)
            {
                for(Map.Entry<Symbol, Object> entry : amqpMessageAnnotations.getValue().entrySet())
                {
                    Symbol key = entry.getKey();
                    Object value = entry.getValue();
                    
                    if (key.toString().equals("x-opt-jms-msg-type"))
                    {
                        // Stored unconverted and without prefix. Because the key is in sMappedKeys
                        // it is not sent back as an application property; outbound rebuilds this
                        // annotation from the message type instead.
                        dict.put("x-opt-jms-msg-type", value);
                    }
                    else if(key.toString().equals("x-opt-jms-dest"))
                    {
                        if (aConstants.sDebug)
                            aConstants.log("JMS Destination Type " + value.toString());
                        // Kept as bytes in the platform default charset; outbound turns them back
                        // into a String with new String, which uses the same default.
                        eHeader.setType(value.toString().getBytes());
                    }
                    else if(key.toString().equals("x-opt-reply-type"))
                    {
                        if (aConstants.sDebug)
                            aConstants.log("JMS Reply Type " + value.toString());
                        // A Byte is used directly; anything else is parsed from its text. The
                        // string "2" that outbound writes therefore parses back to 2, while a
                        // non-numeric value throws NumberFormatException and leads to a null
                        // result.
                        eHeader.setReplyType(value instanceof Byte ? ((Byte)value).byteValue() : Byte.parseByte(value.toString()));
                    }
                    else
                    {
                        // Any other annotation is stored under the MA prefix, with setProperty
                        // turning unsigned, symbol, decimal and binary values into plain Java
                        // values.
                        String keyStr = sMessageAnnotationsPrefix + key.toString();
                        setProperty(dict, keyStr, value);
                    }
                }
            }

            // Application properties
            if (amqpApplicationProps != null)
            {              
                // Application property keys are kept without prefix, so outbound sends them back
                // as application properties unless they start with an annotation prefix or appear
                // in sMappedKeys.
                for(Map.Entry<String, Object> entry : amqpApplicationProps.getValue().entrySet())
                {
                    String keyStr = entry.getKey().toString() ;
                    Object value = entry.getValue();
                    
                    // The three JMSX names are each put with the raw value first. setProperty
                    // below is then called for the same key, as it is for every other property.
                    if (keyStr.equals("JMSXUserID"))
                    {
                        if (aConstants.sDebug)
                            aConstants.log("JMSXUserID: "+ " " + value.toString());
                        dict.put("JMSXUserID", value);
                    }
                    if (keyStr.equals("JMSXGroupID"))
                    {
                        if (aConstants.sDebug)
                            aConstants.log("JMSXGroupID: "+ " " + value.toString());
                        dict.put("JMSXGroupID", value);
                    }
                    if (keyStr.equals("JMSXGroupSequence"))
                    {
                        if (aConstants.sDebug)
                            aConstants.log("JMSXGroupSequence: "+ " " + value.toString());
                        dict.put("JMSXGroupSequence", value);
                    }
                    
                    setProperty(dict, keyStr, value);
                }
            }

            // Properties
            if (amqpProperties != null)
            {
                if (amqpProperties.getMessageId() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMSMessageID: " + " " + amqpProperties.getMessageId());
                    // The id is stored as the bytes of its toString form, so outbound sends back a
                    // String. For example, an UnsignedLong id 42 returns as the string "42".
                    eHeader.setMessageId(amqpProperties.getMessageId().toString().getBytes());
                }
                
                // user id - set this as the Nirvana header userid, if present
                if (amqpProperties.getUserId() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMSXUserID: " + " " + amqpProperties.getUserId());
                    // The user id keeps its raw bytes through Binary.getArray, and outbound wraps
                    // them in a new Binary.
                    eHeader.setUserId(amqpProperties.getUserId().getArray());
                }
                
                if (amqpProperties.getTo() != null)
                {
                    if (aConstants.sDebug)
                    aConstants.log("JMSDestination: " + " " + amqpProperties.getTo());
                    // The destination address is stored as default-charset bytes; outbound turns
                    // them back into a String to set the to field.
                    eHeader.setDestination(amqpProperties.getTo().getBytes());
                }
                if (amqpProperties.getSubject() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMS_AMQP_Subject: " + " " + amqpProperties.getSubject());
                    // The subject goes into the dictionary rather than the header; outbound reads
                    // it back with getString.
                    dict.put("JMS_AMQP_SUBJECT", amqpProperties.getSubject());
                }
                if (amqpProperties.getReplyTo() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMSReplyTo: " + " " + amqpProperties.getReplyTo());
                    eHeader.setReplyToName(amqpProperties.getReplyTo().getBytes());
                }
                if (amqpProperties.getCorrelationId() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMSCorrelationID: " + " " + amqpProperties.getCorrelationId());
                    eHeader.setCorrelationId(amqpProperties.getCorrelationId().toString().getBytes());
                }
                if (amqpProperties.getContentType() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMS_AMQP_ContentType: " + " " + amqpProperties.getContentType());
                    // The content type Symbol is stored as its text, and outbound rebuilds it with
                    // Symbol.valueOf. Inbound body decoding reads the content type from the
                    // message itself, not from this entry.
                    dict.put("JMS_AMQP_CONTENT_TYPE", amqpProperties.getContentType().toString());
                }
                if (amqpProperties.getContentEncoding() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMS_AMQP_ContentEncoding: " + " " + amqpProperties.getContentEncoding());
                    dict.put("JMS_AMQP_CONTENT_ENCODING", amqpProperties.getContentEncoding().toString());
                }
                if (amqpProperties.getCreationTime() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMSTimestamp: " + " " + amqpProperties.getCreationTime());
                    // Stored as epoch milliseconds. Outbound only sets a creation time when the
                    // timestamp is non-zero, so a creation time of exactly the epoch is not sent
                    // back.
                    eHeader.setTimestamp(amqpProperties.getCreationTime().getTime());
                }
                if (amqpProperties.getGroupSequence() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMSXGroupSequence: " + " " + amqpProperties.getGroupSequence());
                    // intValue keeps the 32-bit pattern, so a sequence above 2147483647 is stored
                    // as a negative int. For example, 3000000000 becomes -1294967296.
                    dict.put("JMS_AMQP_GROUP_SEQUENCE", amqpProperties.getGroupSequence().intValue());
                }
                if (amqpProperties.getReplyToGroupId() != null)
                {
                    if (aConstants.sDebug)
                        aConstants.log("JMS_AMQP_REPLY_TO_GROUPID: " + " " + amqpProperties.getReplyToGroupId());
                    // The reply-to group id is kept as given, and outbound reads it back with
                    // getString.
                    dict.put("JMS_AMQP_ReplyToGroupID", amqpProperties.getReplyToGroupId());
                }
            }
            
            //Footer
            if(amqpFooter != null)
            {
                //Store as a nested dictionary of property_name -> object_value under the Footer key
                Map<Symbol, Object> footerProperties = amqpFooter.getValue();
                // Footer entries pass through setProperty into their own dictionary, which is
                // nested under Footer only when the footer map is non-empty.
                Iterator<Map.Entry<Symbol, Object>> footerIt = footerProperties.entrySet().iterator();            
                fEventDictionary footerDict = new fEventDictionary();
                
                while (footerIt.hasNext())
                {
                    Map.Entry<Symbol, Object> entry = footerIt.next();
                    String keyStr = entry.getKey().toString();

                    setProperty(footerDict, keyStr, entry.getValue());
                }
                if (footerProperties.size() != 0)
                {
                    dict.put(sFooter, footerDict);
                }
            }
            
            // The event starts with the channel name and payload; header, dictionary and
            // persistence are set on it in the following calls.
            nPublished obj = new nPublished(aAttributesId, aChannelName, nvData, (byte) 0, null, 0l, true, null);
            
            obj.setHeader(eHeader);
            obj.setDictionary(dict);
            obj.setTransient(false);
            // The event is persistent only when an AMQP header exists with durable explicitly
            // true. A missing header or a missing durable field gives a non-persistent event.
            if(amqpHeader != null && amqpHeader.getDurable() != null && amqpHeader.getDurable())
            {
                obj.setPersistant(true);
            }
            else
            {
                obj.setPersistant(false);
            }
            return obj;
        }
        catch(Exception nEx)
        {
            // Any failure in the conversion ends here: it is logged, and the method returns null.
            fLogger.println(nEx);
        }
        return null;
    }
    
    /**
     * Returns the object's bytes, or EMPTY_BYTEARRAY when the body is null, is another section
     * type, or fails to serialise. Every path past the null check records AMQP_Type as Data, even
     * for a value or sequence body.
     */
    private byte[] getObjectMessagePayload(Message aAmqpMsg, fEventDictionary dict)
    {
        //amqpBody is a data section, or a value holding the object as binary, with the object as
        //bytes; any other value, or a sequence's list, is serialized into the event as the object
        byte[] data = null;
        Section amqpBody = aAmqpMsg.getBody();
        Binary body = null;
                
        if(amqpBody == null)
            return aTransformationConstants.EMPTY_BYTEARRAY;

        if (amqpBody instanceof Data)
        {
            // A Data section already holds the object bytes as sent, so they are used without
            // being deserialised here.
            body = ((Data) amqpBody).getValue();
        } 
        else if (amqpBody instanceof AmqpValue && ((AmqpValue) amqpBody).getValue() instanceof Binary)
        {
            body = (Binary) ((AmqpValue) amqpBody).getValue();
        }
        else if (amqpBody instanceof AmqpValue || amqpBody instanceof AmqpSequence)
        {
            try
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream objStream = new ObjectOutputStream(bout);
                // Writes the decoded value itself, such as an Integer or a sequence's List, as one
                // serialized object. The payload is the whole ObjectOutputStream output, stream
                // header included.
                objStream.writeObject(amqpBody instanceof AmqpValue ? ((AmqpValue) amqpBody).getValue() : ((AmqpSequence) amqpBody).getValue());
                objStream.close();
                body = new Binary(bout.toByteArray());
            }
            catch(IOException eIO)
            {
                // On an encoding failure body stays null, which the check below turns into
                // EMPTY_BYTEARRAY.
                if (aConstants.sDebug)
                {
                    aConstants.log("Error while encoding object");
                    eIO.printStackTrace();
                }
            }
        }
        else
        {
            if (aConstants.sDebug)
                aConstants.log("Unexpected body type: " + amqpBody.getClass().getSimpleName());
        }
        
        // The body type is always recorded as a Data section.
        dict.put(sAMQPType, sAMQPData);
        
        if(body!=null)
            data = body.getArray();
        else
        {
            return aTransformationConstants.EMPTY_BYTEARRAY;
        }
        return data;
    }
    
    // Serialises the list body into a Vector followed by the stream state
    // (read count, position, initial size).
    private byte[] getStreamMessagePayload(Message aAmqpMsg, fEventDictionary dict)
    {
        // Returns EMPTY_BYTEARRAY for a null body, a null value or list, a section other than
        // AmqpValue or AmqpSequence, or an encoding failure. An AmqpValue holding something other
        // than a List also ends empty, because data stays null. AMQP_Type is set to Value or List
        // by section, and outbound case 4 uses it to choose AmqpValue or AmqpSequence.
        byte[] nvData = null;
        byte[] data = null;
        Section amqpBody = aAmqpMsg.getBody(); 
        if (amqpBody == null)
            return aTransformationConstants.EMPTY_BYTEARRAY;
        
        Object body;

        if (amqpBody instanceof AmqpValue)
        {
            body = ((AmqpValue) amqpBody).getValue();
            // Value is recorded before the null check, so even an AmqpValue holding null leaves
            // Value in the dictionary.
            dict.put(sAMQPType, sAMQPValue);

            if (body == null)
            {
                return aTransformationConstants.EMPTY_BYTEARRAY;
            } 
            else if (body instanceof List<?>)
            {
                List<?> listBody = (List<?>) body;
                
                // Copy List into Vector and replace Binary entries with byte[]
                Vector<Object> bodyVec = new Vector<Object>(listBody);
                // Each Binary is replaced by its byte array in place. Inserting at i pushes the
                // Binary to i+1, then remove(item) drops the first element equal to it, so the
                // size and the later indices stay the same. For example, [Binary, "x"] becomes
                // [byte[], "x"].
                for(int i=0; i<bodyVec.size(); i++)
                {
                    Object item = bodyVec.elementAt(i);
                    if(item instanceof Binary)
                    { 
                        bodyVec.insertElementAt(((Binary)item).getArray(), i);
                        bodyVec.remove(item);
                    }
                }
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try
                {
                    ObjectOutputStream objStream = new ObjectOutputStream(bout);
                    objStream.writeObject(bodyVec);
                    // These three ints follow the Vector in the order that outbound case 4 reads
                    // them back. readCount and pos start at 0, and initialSize is the element
                    // count, for example 2 for a two-item list.
                    objStream.writeInt(0);//readCount
                    objStream.writeInt(0);//pos
                    objStream.writeInt(bodyVec.size());//initialSize
                    objStream.flush();
                    objStream.close();
                    data = bout.toByteArray();
                }
                catch(IOException eIO)
                {
                    if (aConstants.sDebug)
                    {
                        aConstants.log("Error while encoding List");
                        eIO.printStackTrace();
                    }
                    return aTransformationConstants.EMPTY_BYTEARRAY;
                }
            } 
            else
            {
                if(aConstants.sDebug)
                    aConstants.log("Unexpected amqp-value body content type: " + body.getClass().getSimpleName());
            }
        }
        else if (amqpBody instanceof AmqpSequence)
        {
            // Amqp sequence does not map to any jms type
            List<?> listBody = ((AmqpSequence) amqpBody).getValue();
            // List is recorded before the null check, so an empty-payload result from a null list
            // still keeps List.
            dict.put(sAMQPType, sAMQPList);
            
            if (listBody == null)
            {
                return aTransformationConstants.EMPTY_BYTEARRAY;
            } 
            else 
            {
                // Copy List into Vector and replace Binary entries with byte[]
                Vector<Object> bodyVec = new Vector<Object>(listBody);
                // Same in-place Binary-to-byte[] swap as in the AmqpValue branch, keeping indices
                // and size unchanged.
                for(int i=0; i<bodyVec.size(); i++)
                {
                    Object item = bodyVec.elementAt(i);
                    if(item instanceof Binary)
                    { 
                        bodyVec.insertElementAt(((Binary)item).getArray(), i);
                        bodyVec.remove(item);
                    }
                }
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try
                {
                    ObjectOutputStream objStream = new ObjectOutputStream(bout);
                    objStream.writeObject(bodyVec);
                    objStream.writeInt(0);//readCount
                    objStream.writeInt(0);//pos
                    objStream.writeInt(bodyVec.size());//initialSize
                    objStream.flush();
                    objStream.close();
                    data = bout.toByteArray();
                }
                catch(IOException eIO)
                {
                    if (aConstants.sDebug)
                    {
                        aConstants.log("Error while encoding List");
                        eIO.printStackTrace();
                    }
                    return aTransformationConstants.EMPTY_BYTEARRAY;
                }
            }
        } 
        else
        {
            if (aConstants.sDebug)
                aConstants.log("Unexpected message body type: " + amqpBody.getClass().getSimpleName());
            
            return aTransformationConstants.EMPTY_BYTEARRAY;
        }
        // data is non-null only after a successful encode, so this turns every other path that
        // reaches here into EMPTY_BYTEARRAY.
        if(data != null)
            nvData = data;
        else
            nvData = aTransformationConstants.EMPTY_BYTEARRAY;
        return nvData;
    }
    
    /**
     * Produces data only for an AmqpValue holding a Map; any other section or value returns
     * EMPTY_BYTEARRAY. AMQP_Type is set to Value as soon as the section is known to be an
     * AmqpValue, even when its value turns out to be null or not a Map.
     */
    private byte[] getMapMessagePayload(Message aAmqpMsg, fEventDictionary dict)
    {
        byte[] nvData = null;
        byte[] data = null;
        
        Section amqpBody = aAmqpMsg.getBody(); 
        if (amqpBody == null)
            return aTransformationConstants.EMPTY_BYTEARRAY;
        
        Object body;

        if (amqpBody instanceof AmqpValue)
        {
            body = ((AmqpValue)amqpBody).getValue();
            dict.put(sAMQPType, sAMQPValue);
            
            if (body == null)
            {
                return aTransformationConstants.EMPTY_BYTEARRAY;
            }
            
            if (body instanceof Map)
            {
                Map bodyMap = (Map)body;
                
                //Convert the Map to a fEventDictionary and then output that
                //to byte[]
                fEventDictionary mapDict = new fEventDictionary();
                
                // The key set is iterated as Strings, so each key is cast to String as it is read.
                // Each value passes through setProperty before entering the dictionary that forms
                // the payload.
                Set<String> keys = bodyMap.keySet(); 
                for(String key : keys)
                {
                    Object value = bodyMap.get(key);
                    setProperty(mapDict, key, value);
                }
                
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try
                {
                    fEventOutputStream eoutStream = new fEventOutputStream(bout, true);
                    fEventOutputStream.setDefaultBufferSize(1000000);
                    // The bytes written here are what outbound case 1 reads back with readExternal
                    // into an fEventDictionary before rebuilding the map.
                    mapDict.writeExternal(eoutStream);
                    eoutStream.flush();
                    eoutStream.close();
                    data = bout.toByteArray();
                }
                catch(IOException eIO)
                {
                    if (aConstants.sDebug)
                    {
                        aConstants.log("Error while encoding Map");
                        eIO.printStackTrace();
                    }
                    return aTransformationConstants.EMPTY_BYTEARRAY;
                }
            }
            else
            {
                if (aConstants.sDebug)
                    aConstants.log("Unexpected message body type: " + amqpBody.getClass().getSimpleName());
                return aTransformationConstants.EMPTY_BYTEARRAY;
            }
        }
        else
        {
            if (aConstants.sDebug)
                aConstants.log("Unexpected message body type: " + amqpBody.getClass().getSimpleName());
            return aTransformationConstants.EMPTY_BYTEARRAY;
        }
        if(data != null)
            nvData = data;
        else
            nvData = aTransformationConstants.EMPTY_BYTEARRAY;
        return nvData;
    }
    
    /**
     * Returns the text as bytes: a Data section's bytes as sent, or an AmqpValue string encoded in
     * UTF-8. An empty Data section yields a zero-length array, while a null body, a null or
     * non-String value, or another section type yields EMPTY_BYTEARRAY. AMQP_Type records Data or
     * Value by section.
     */
    private byte[] getTextMessagePayload(Message aAmqpMsg, fEventDictionary dict)
    {
        byte[] nvData = null;
        byte[] data = null;
        
        Section amqpBody = aAmqpMsg.getBody(); 
        if (amqpBody == null)
            return aTransformationConstants.EMPTY_BYTEARRAY;

        Data amqpBodyData;
        Object body;

        if (amqpBody instanceof Data)
        {
            amqpBodyData = (Data) amqpBody;
            dict.put(sAMQPType, sAMQPData);
            
            // A missing or zero-length binary is treated as the empty string, whose UTF-8 encoding
            // is a zero-length array.
            if((amqpBodyData.getValue() == null) || (amqpBodyData.getValue().getLength() == 0))
            {
                try
                {
                    data = "".getBytes("UTF-8");
                } 
                catch (UnsupportedEncodingException eUEE)
                {
                    if (aConstants.sDebug)
                    {
                        aConstants.log("Unable to decode using UTF-8");
                        eUEE.printStackTrace();
                    }
                    return aTransformationConstants.EMPTY_BYTEARRAY;
                }
            }
            else 
            {
                // Data bytes are taken without checking their encoding. Outbound sends them back
                // in a Data section when AMQP_Type is Data, so they pass through unchanged.
                data = amqpBodyData.getValue().getArray();
            }
        }
        else if (amqpBody instanceof AmqpValue)
        {
            body = ((AmqpValue) amqpBody).getValue();
            dict.put(sAMQPType, sAMQPValue);

            if (body == null)
            {
                return aTransformationConstants.EMPTY_BYTEARRAY;
            } 
            else if (body instanceof String)
            {
                try
                {
                    // Outbound decodes with UTF-8 as well, so a string such as "é" travels as the
                    // two bytes 0xC3 0xA9 and comes back unchanged.
                    data = ((String) body).getBytes("UTF-8");
                } 
                catch (UnsupportedEncodingException e)
                {
                    aConstants.log("Unable to decode using UTF-8");
                    return aTransformationConstants.EMPTY_BYTEARRAY;
                }
            }
            else 
            {
                if (aConstants.sDebug)
                    aConstants.log("Unexpected amqp-value body content type: " + body.getClass().getSimpleName());
            }
        }
        else
        {
            if (aConstants.sDebug)
                aConstants.log("Unexpected message body type: " + amqpBody.getClass().getSimpleName());
            return aTransformationConstants.EMPTY_BYTEARRAY;
        }
        
        //If there was no embedded text convert an empty string to a byte[] else
        //save the embedded body
        if(data != null)
            nvData = data;
        else
            nvData = aTransformationConstants.EMPTY_BYTEARRAY;
        
        return nvData;
    }
          
    /**
     * Returns the raw bytes of a Data section or of an AmqpValue holding Binary. A null or
     * zero-length binary, a null body or a null value gives EMPTY_BYTEARRAY. An AmqpValue of
     * another type keeps the initial EMPTY_BYTEARRAY but still records Value, and any other
     * section returns at once without recording AMQP_Type.
     */
    private byte[] getBytesMessagePayload(Message aAmqpMsg, fEventDictionary dict)
    {
        byte[] data = aTransformationConstants.EMPTY_BYTEARRAY;
        
        Section amqpBody = aAmqpMsg.getBody(); 
        if (amqpBody == null)
            return aTransformationConstants.EMPTY_BYTEARRAY;

        Data amqpBodyData;
        Binary binary;
        Object body;

        if (amqpBody instanceof Data)
        {
            amqpBodyData = (Data) amqpBody;
            binary = amqpBodyData.getValue();
            if (binary == null)
            {
                data = aTransformationConstants.EMPTY_BYTEARRAY;
            } 
            else if (binary.getLength() == 0)
            {
                data = aTransformationConstants.EMPTY_BYTEARRAY;
            }
            else
            {
                data = binary.getArray();
            }

            // Store amqp body type for later (will be needed for 'reply' scenarios)
            dict.put(sAMQPType, sAMQPData);
        }
        else if (amqpBody instanceof AmqpValue)
        {
            body = ((AmqpValue) amqpBody).getValue();
            if (body == null)
            {
                return aTransformationConstants.EMPTY_BYTEARRAY;
            } 
            else if (body instanceof Binary)
            {
                binary = (Binary) body;
                // A zero-length binary leaves data at its initial EMPTY_BYTEARRAY rather than
                // using the binary's own array.
                if (binary.getLength() != 0)
                {
                    data = binary.getArray();
                }
            } 
            else
            {
                if(aConstants.sDebug)
                    aConstants.log("Unexpected amqp-value body content type: " + body.getClass().getSimpleName());
            }
            // Store amqp body type for later (will be needed for 'reply' scenarios)
            dict.put(sAMQPType, sAMQPValue);
        }
        else
        {
            if (aConstants.sDebug)
                aConstants.log("Unexpected body content type: " + amqpBody.getClass().getSimpleName());
            return data;
        }
        return data;            
    }


    /**
     * Builds and encodes an AMQP message from an nPublished, returning the encoded bytes, or null
     * when aObj is null. Annotations, application properties and properties are built only when
     * the event has a dictionary. The body form comes from the message type together with the
     * AMQP_Type entry, and the address is the store name for the event's channel attributes id.
     */
    @Override
    public byte[] convert(nPublished aObj)
    {
        if(aObj!=null)
        {
            String storeName = ProtocolHelper.getStoreName(aObj.getChannelAttributesId());
            fEventDictionary dict = aObj.getDictionary();
            
            DeliveryAnnotations deliveryAnnotations = null;
            ApplicationProperties applicationProperties = null;
            Footer footer = null;
            nHeader eHeader = aObj.getHeader();
            MessageAnnotations messageAnnotations = null;
            Properties properties = null;
            // A Header section is always created; it stays without fields when the event carries
            // no nHeader.
            Header header = new Header();
            
            if(aObj.getHeader()!=null)
            {
                // The priority byte and redelivered count become unsigned AMQP values. durable is
                // taken from the event's persistence flag, not from the header's delivery mode.
                header.setPriority(new UnsignedByte(aObj.getHeader().getPriority()));
                header.setDeliveryCount(new UnsignedInteger(aObj.getHeader().getRedeliveredCount()));
                header.setPriority(UnsignedByte.valueOf(aObj.getHeader().getPriority()));
                header.setDeliveryCount(UnsignedInteger.valueOf(aObj.getHeader().getRedeliveredCount()));
                header.setDurable(aObj.isPersistant());
                // TTL is converted through UnsignedInteger.valueOf from the header's long value.
                header.setTtl(UnsignedInteger.valueOf(aObj.getHeader().getTTL()));
                
                // The first-acquirer flag is set only when inbound stored it, so an absent key
                // leaves the field unset.
                if(dict!=null&&dict.get("JMS_AMQP_FirstAcquirer")!=null)
                    header.setFirstAcquirer(dict.getBoolean("JMS_AMQP_FirstAcquirer"));
                
            }
            if(dict!=null)
            {
                // Collects every MA-prefixed dictionary entry with its raw value, using the full
                // prefixed key as the annotation symbol.
                Map<Symbol, Object> messageMap = new Hashtable();
                for (Iterator<fStringEntry> iter = dict.getKeyIterator(); iter.hasNext();)
                {
                    fStringEntry key = iter.next();
                    if(key.getString().startsWith(sMessageAnnotationsPrefix))
                    {
                        messageMap.put(Symbol.getSymbol(key.getString()), dict.get(key.getBytes()));
                    }
                }                
                
                // Map the Nirvana message type to the JMS message type annotation
                switch (eHeader.getMessageType())
                {
                    // The message type byte maps back to the JMS type annotation in the same
                    // pairing that inbound uses: 5 text, 3 object, 1 map, 4 stream and 2 bytes.
                    // Any other value, 0 included, gives the plain JMS message.
                    case 5:
                        messageMap.put(Symbol.valueOf("x-opt-jms-msg-type"), aTransformationConstants.JMS_TEXT_MESSAGE);
                        break;
                    case 3:
                        messageMap.put(Symbol.valueOf("x-opt-jms-msg-type"), aTransformationConstants.JMS_OBJECT_MESSAGE);
                        break;
                    case 1:
                        messageMap.put(Symbol.valueOf("x-opt-jms-msg-type"), aTransformationConstants.JMS_MAP_MESSAGE);
                        break;
                    case 4:
                        messageMap.put(Symbol.valueOf("x-opt-jms-msg-type"), aTransformationConstants.JMS_STREAM_MESSAGE);
                        break;
                    case 2:
                        messageMap.put(Symbol.valueOf("x-opt-jms-msg-type"), aTransformationConstants.JMS_BYTES_MESSAGE);
                        break;
                    default:
                        messageMap.put(Symbol.valueOf("x-opt-jms-msg-type"), aTransformationConstants.JMS_MESSAGE);
                        break;
                }

                // TODO: should the following be condition on whether the 
                // incoming header had them? But might not be aware of that when 
                // this nPublished was constructed by JMS client.
                if (eHeader.getType() != null)
                {
                    // The destination type bytes are decoded with the default charset, the same
                    // one used when inbound stored them.
                    messageMap.put(Symbol.valueOf("x-opt-jms-dest"), new String(eHeader.getType()));
                }
                // Always set reply type, undefined = 0
                messageMap.put(Symbol.valueOf("x-opt-reply-type"), ""+eHeader.getReplyType());
                
                // The type annotation and the reply type are always added above, so this map is
                // never empty here. Message annotations are therefore sent whenever a dictionary
                // exists.
                if(messageMap.size() > 0)
                {
                    messageAnnotations = new MessageAnnotations(messageMap);
                }
            }
              
            if(dict!=null)
            {
                // Collects every DA-prefixed entry with its raw value, using the full key as the
                // delivery annotation symbol; the section is built only when at least one matches.
                Map<Symbol, Object> deliveryMap = new Hashtable();
                for (Iterator<fStringEntry> iter = dict.getKeyIterator(); iter.hasNext();)
                {
                    fStringEntry key = iter.next();
                    if(key.getString().startsWith(sDeliveryAnnotationsPrefix))
                    {
                        deliveryMap.put(Symbol.getSymbol(key.getString()), dict.get(key.getBytes()));
                    }
                }
                if(deliveryMap.size() > 0)
                {
                    deliveryAnnotations = new DeliveryAnnotations(deliveryMap);
                }
            }
            
            // If there is a dict and it holds any values that aren't
            // for storing in amqp headers then use them as application props
            if(dict!=null)
            {
                // A key becomes an application property only when it has neither annotation prefix
                // and is not in sMappedKeys. For example, JMS_AMQP_MA_x and Footer are left out,
                // while JMSXGroupID is kept.
                HashMap<String, Object> applicationProps = new HashMap<String, Object>();
                for (Iterator<fStringEntry> iter = dict.getKeyIterator(); iter.hasNext();)
                {
                    fStringEntry key = iter.next();
                    if ( ! (key.getString().startsWith(sDeliveryAnnotationsPrefix) || key.getString().startsWith(sMessageAnnotationsPrefix) || sMappedKeys.contains(key.getString())) )
                    {
                        Object value = dict.get(key.getBytes());
                        applicationProps.put(key.toString(), value);
                    }
                }
                if(applicationProps.size() > 0)
                {
                    applicationProperties = new ApplicationProperties(applicationProps);
                }
            }
            
            if(dict!=null)
            {
                // The Properties section is created whenever a dictionary exists, even if none of
                // the fields below ends up set.
                properties = new Properties();
                
                if (eHeader.getMessageId() != null)
                {
                    // The message id bytes are turned back into a String, so an id that inbound
                    // received as a number or UUID goes out as its text.
                    properties.setMessageId(new String(eHeader.getMessageId()));
                }
                
                if (eHeader.getUserId() != null)
                {
                    properties.setUserId(new Binary(eHeader.getUserId()));
                }
                
                if (eHeader.getDestination() != null)
                {
                    properties.setTo(new String(eHeader.getDestination()));
                }
                
                if (dict.get("JMS_AMQP_SUBJECT") != null)
                {
                    properties.setSubject(dict.getString("JMS_AMQP_SUBJECT"));
                }
                
                if (eHeader.getReplyToName() != null)
                {
                    properties.setReplyTo(new String(eHeader.getReplyToName()));
                }
                
                if (eHeader.getCorrelationId() != null)
                {
                    properties.setCorrelationId(new String(eHeader.getCorrelationId()));
                }
                
                if (dict.get("JMS_AMQP_CONTENT_TYPE") != null)
                {
                    properties.setContentType(Symbol.valueOf(dict.getString("JMS_AMQP_CONTENT_TYPE")));
                }
                
                if (dict.get("JMS_AMQP_CONTENT_ENCODING") != null)
                {
                    properties.setContentEncoding(Symbol.valueOf(dict.getString("JMS_AMQP_CONTENT_ENCODING")));
                }
                
                // Zero is treated as no timestamp, so the creation time is left unset.
                if (eHeader.getTimestamp() != 0)
                {
                    properties.setCreationTime(new Date(eHeader.getTimestamp()));                    
                }
                
                if (dict.get("JMS_AMQP_GROUP_SEQUENCE") != null)
                {
                    // The int stored inbound is passed to UnsignedInteger.valueOf to rebuild the
                    // unsigned group sequence.
                    properties.setGroupSequence(UnsignedInteger.valueOf(dict.getInt("JMS_AMQP_GROUP_SEQUENCE")));
                }
                
                if(dict.get("JMS_AMQP_ReplyToGroupID") != null)
                {
                    properties.setReplyToGroupId(dict.getString("JMS_AMQP_ReplyToGroupID"));
                }
            }
            
            // The nested footer dictionary is copied entry by entry, and the Footer section is
            // built only when it has at least one entry.
            if (dict != null && dict.get(sFooter) != null)
            {
                Map<String,Object> footerMap = new Hashtable();
                fEventDictionary footerDict = dict.getDictionary(sFooter);
                
                for (Iterator<fStringEntry> iter = footerDict.getKeyIterator(); iter.hasNext();)
                {
                    fStringEntry key = iter.next();
                    Object value = footerDict.get(key.getBytes());
                    footerMap.put(key.getString() , value);
                }
                
                if(footerMap.size() > 0)
                {
                    footer = new Footer(footerMap);
                }
            }
            
            // Stays null when no case below assigns it, for example a stream message recorded as
            // Data, or a map message recorded as List.
            Section body = null;
            
            // Try to read the amqp type if set in the event dict, to get the data
            // in the correct form for the original message type.
            // Failing that, just use a raw byte[] / Data section.
            int amqpBodyType = sAMQPData;
            // Without a dictionary the body type is Data; with a dictionary but no key it is
            // Unknown. Unknown is therefore only possible when dict is non-null, which is also the
            // only case in which properties has been created.
            if(dict != null)
            {
                if(dict.get(sAMQPType) != null)
                    amqpBodyType = dict.getInt(sAMQPType);
                else
                    amqpBodyType = sAMQPUnknown;
            }
            
            switch (eHeader.getMessageType())
            {
                // Reads back the layout that getStreamMessagePayload wrote, turning byte arrays
                // into Binary again with the same insert-then-remove swap. Value and Unknown give
                // an AmqpValue of the list, List gives an AmqpSequence, and Data leaves body null.
                case 4:
                {
                    if( (amqpBodyType == sAMQPEmpty) || (aObj.getData() == null) || (aObj.getData().length==0)) //No data or isn't a bytes message
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else
                    {
                        //Process data blob into a simple list, list items are currently 
                        // expected to be objects supported by AMQP including bytes item
                        // as Binary object, but not a map/list as it might be stored 
                        // with the amqp-sequence body type, so this method can't really
                        // retain that.
                        if( (amqpBodyType == sAMQPValue) || (amqpBodyType == sAMQPList) || (amqpBodyType == sAMQPUnknown)) //Value or sequence section, with list
                        {
                            // On an IOException or ClassNotFoundException, including an
                            // InvalidClassException from a class the filter rejects, both catches
                            // leave body null.
                            try
                            {
                                ByteArrayInputStream bin = new ByteArrayInputStream(aObj.getData());
                                ObjectInputStream objStream = new ObjectInputStream(bin);
                                // The filter has to be set before the first readObject, because
                                // ObjectInputStream refuses a filter once reading has begun.
                                objStream.setObjectInputFilter(sStreamBodyFilter);
                                Vector<Object> vec = (Vector<Object>)objStream.readObject();
                                // The three stream-state ints are read only to follow the written
                                // layout; their values are not used.
                                objStream.readInt();//readCount
                                objStream.readInt();//pos
                                objStream.readInt();//initialSize
                                
                                for( int i = 0; i < vec.size(); i++)
                                {
                                    Object item = vec.elementAt(i);
                                    if(item instanceof byte[])
                                    {
                                        Binary bin1 = new Binary((byte[])item);
                                        // Reverses the inbound swap: the Binary is inserted at i
                                        // and the original byte[] is removed by identity, so the
                                        // index and size are kept.
                                        vec.insertElementAt(bin1, i);
                                        vec.remove(item);
                                    }
                                }
                                if((amqpBodyType == sAMQPValue) || (amqpBodyType == sAMQPUnknown))
                                {
                                    body = new AmqpValue(vec);                                
                                }
                                else if(amqpBodyType == sAMQPList)
                                {
                                    body = new AmqpSequence(vec);
                                }

                                objStream.close();
                                bin.close();
                            } 
                            catch (IOException eIO)
                            {
                            }
                            catch (ClassNotFoundException eCNF)
                            {
                            }
                        }
                    }
                    break;
                }
                // Data and Unknown send the serialized bytes in a Data section, and Unknown also
                // labels it with the serialized-object content type. Value and List wrap the same
                // bytes as an AmqpValue holding Binary.
                case 3:
                {
                    if( (amqpBodyType==sAMQPEmpty)|| 
                        (aObj.getData() == null) ||
                        (aObj.getData().length==0)) //No data or isnt a bytes message
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else
                    {
                        if( (amqpBodyType == sAMQPData) || (amqpBodyType == sAMQPUnknown)) //Data section, with the serialized object
                        {
                            body = new Data(new Binary(aObj.getData()));
                            
                            if (amqpBodyType == sAMQPUnknown)
                            {
                                // This is safe from a null properties because Unknown is only
                                // chosen when the dictionary exists, and properties is created in
                                // that same case.
                                properties.setContentType(Symbol.valueOf("application/x-java-serialized-object"));
                            }
                        }
                        else if((amqpBodyType == sAMQPValue) || (amqpBodyType == sAMQPList)) //Value section, with the object (or the sequence's list) as binary
                        {
                            body = new AmqpValue(new Binary(aObj.getData()));
                        }
                    }
                    break;
                }
                
                // Data and Unknown send the bytes in one Data section, Value sends them as an
                // AmqpValue holding Binary, and List leaves body null.
                case 2:
                {
                    if((amqpBodyType==sAMQPEmpty)|| 
                            (aObj.getData() == null) ||
                            (aObj.getData().length==0)) //No data or isnt a bytes message
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else
                    {
                        // Use a single AMQP Data section unless the original
                        // message used an amqp-value section.
                        if( (amqpBodyType==sAMQPData) || (amqpBodyType==sAMQPUnknown)) //Data section
                        {
                            body = new Data(new Binary(aObj.getData()));
                        }
                        else if(amqpBodyType==sAMQPValue) //Value section, with simple binary
                        {
                            body = new AmqpValue(new Binary(aObj.getData()));
                        }
                    }
                    break;
                }
                
                // The payload is read as an fEventDictionary, the reverse of
                // getMapMessagePayload's writeExternal. Each entry is copied into a HashMap, with
                // byte[] values wrapped as Binary, and sent as an AmqpValue. Any exception falls
                // back to EMPTY_BODY, and Data or List leaves body null.
                case 1:
                {
                    if( (amqpBodyType==sAMQPEmpty)|| 
                        (aObj.getData() == null) ||
                        (aObj.getData().length==0)) //No data or isnt a mapmessage
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else
                    {
                        if( (amqpBodyType==sAMQPValue) || (amqpBodyType==sAMQPUnknown))
                        {
                            try
                            {
                                ByteArrayInputStream bin = new ByteArrayInputStream(aObj.getData());
                                fEventInputStream einStream = new fEventInputStream(bin, 1000000, true);
                                fEventDictionary fieldDict = new fEventDictionary();
                                fieldDict.readExternal(einStream);

                                einStream.close();

                                HashMap<Object, Object> jMap = new HashMap<Object, Object>();
                                Enumeration keys = fieldDict.getKeysAsStrings();
                                while (keys.hasMoreElements())
                                {
                                    String key = (String) keys.nextElement();
                                    // Only byte[] values need wrapping, since AMQP carries binary
                                    // as Binary; other values are put into the map as they come
                                    // from the dictionary.
                                    if (fieldDict.get(key) instanceof byte[])
                                    {
                                        byte[] bytes = fieldDict.getByteArray(key);
                                        Binary bytesVal = new Binary(bytes);
                                        jMap.put(key, bytesVal);
                                    } 
                                    else
                                    {
                                        jMap.put(key, fieldDict.get(key));
                                    }
                                }
                                body = new AmqpValue(jMap);
                            } 
                            catch (Exception e)
                            {
                                if(aConstants.sDebug)
                                {
                                    aConstants.log("Error decoding map message");
                                    e.printStackTrace();
                                }
                                body = aTransformationConstants.EMPTY_BODY;
                            }                            
                        }
                    }
                    break;
                }
                
                // Text goes out as a Data section only when inbound recorded Data. Value and
                // Unknown send an AmqpValue string decoded as UTF-8, and List leaves body null.
                case 5:
                {
                    if((amqpBodyType==sAMQPEmpty)|| 
                            (aObj.getData() == null) ||
                            (aObj.getData().length==0)) //No data or isnt a string message
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else
                    {
                        // Use a Data section only if the original message used one,
                        // otherwise send the text as an amqp-value string.
                        if(amqpBodyType==sAMQPData)
                        {
                            body = new Data(new Binary(aObj.getData()));                            
                        }
                        else if( (amqpBodyType==sAMQPValue) || (amqpBodyType==sAMQPUnknown))
                        {
                            try
                            {
                                // Decoding with UTF-8 mirrors the inbound encoding, so the bytes
                                // 0xC3 0xA9 become the string "é" again.
                                body = new AmqpValue(new String(aObj.getData(), "UTF-8"));
                            } catch (UnsupportedEncodingException e)
                            {
                                if(aConstants.sDebug)
                                {
                                    aConstants.log("Error encoding bytes to UTF-8 String for textmessage");
                                    e.printStackTrace();
                                }
                                body = aTransformationConstants.EMPTY_BODY;
                            }
                        }
                    }
                    break;
                }
                
                // JMSMessage - empty payload or amqpValue
                case 0:
                {
                    // Message type 0 carries no payload outbound. Value gives AmqpValue(null), as
                    // inbound records for an AmqpValue holding null, and List leaves body null.
                    // Every other body type gives EMPTY_BODY, whatever data the event holds.
                    if((amqpBodyType==sAMQPEmpty) ||
                            (amqpBodyType==sAMQPData) ||
                            (amqpBodyType==sAMQPUnknown))
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else if(amqpBodyType==sAMQPValue)
                    {
                        body = new AmqpValue(null);
                    }
                    break;
                }
                
                // Message types outside 0 to 5 follow the bytes rules: Data and Unknown give a
                // Data section, Value gives an AmqpValue holding Binary, and List leaves body
                // null.
                default:
                {
                    if((amqpBodyType==sAMQPEmpty)|| 
                            (aObj.getData() == null) ||
                            (aObj.getData().length==0)) //No data or isnt a normal message
                    {
                        body = aTransformationConstants.EMPTY_BODY;
                    }
                    else
                    {
                        // Use a single AMQP Data section unless the original
                        // message used an amqp-value section.
                        if( (amqpBodyType==sAMQPData) || (amqpBodyType==sAMQPUnknown))
                        {
                            body = new Data(new Binary(aObj.getData()));                            
                        }
                        else if(amqpBodyType==sAMQPValue)
                        {
                            body = new AmqpValue(new Binary(aObj.getData()));
                        }
                    }
                    break;
                }                 
            }
            
            // The sections are assembled in AMQP order; any of them may be null, since each one
            // was built only under its own condition.
            Message amqpMessage = Message.Factory.create(header, deliveryAnnotations, messageAnnotations, properties, applicationProperties, body, footer);
            // The message address is the store name looked up for the event's channel attributes
            // id, not the destination from the header.
            amqpMessage.setAddress(storeName);
            
            int i = 0;
            // The encode buffer starts at 5120 bytes and doubles after each
            // BufferOverflowException. For example, a 12000-byte message fails at 5120 and at
            // 10240, fits into 20480, and returns a 12000-byte copy.
            byte[] encodeBytes = new byte[5*1024];
            // Grow the encode buffer until the whole message fits
            while (true)
            {
                try
                {
                    // encode returns the number of bytes written, and only that prefix of the
                    // buffer holds the message.
                    int size = amqpMessage.encode(encodeBytes, 0, encodeBytes.length);
                    byte b[] = new byte[size];
                    // Copying into an array of the exact size drops the unused tail of the larger
                    // encode buffer.
                    System.arraycopy(encodeBytes, 0, b, 0, b.length);
                    return b;
                } 
                catch (BufferOverflowException e)
                {
                    // A fresh buffer twice the size replaces the old one, and the whole message is
                    // encoded again from offset 0.
                    encodeBytes = new byte[encodeBytes.length * 2];
                }
            }
        }
        // Reached only when aObj is null.
        return null;    
    }
    
    /**
     * Stores a value under key after turning AMQP-specific types into plain Java ones. Each
     * unsigned type is narrowed to the signed Java type of the same width when it fits, otherwise
     * to the next wider type. Symbols become strings, decimals become double or float, Binary
     * becomes its byte array, and anything else is stored as is.
     */
    private void setProperty(fEventDictionary dict, String key, Object value)
    {
        if(value  instanceof UnsignedLong )
            dict.put(key,((UnsignedLong)value).longValue());
        else if(value instanceof UnsignedInteger)
        {
            // Unsigned values are never negative, so only the upper bound matters. For example, 5
            // is stored as int 5, while 3000000000 exceeds 2147483647 and is stored as a long.
            long longV = ((UnsignedInteger)value).longValue();
            if (Integer.MIN_VALUE <= longV && longV <= Integer.MAX_VALUE)
                dict.put(key,(int)longV);
            else
                dict.put(key,longV); 
        }
        else if(value instanceof UnsignedShort)
        {
            // An unsigned short up to 32767 is stored as a short; for example, 40000 is stored as
            // an int.
            int intV = ((UnsignedShort)value).intValue();
            if(Short.MIN_VALUE <= intV && intV <= Short.MAX_VALUE)
                dict.put(key,(short)intV);
            else
                dict.put(key,intV);
        }
        else if(value instanceof UnsignedByte)
        {
            // An unsigned byte up to 127 is stored as a byte; for example, 200 is stored as the
            // short 200.
            short shortV = ((UnsignedByte)value).shortValue();
            if(Byte.MIN_VALUE <= shortV && shortV <= Byte.MAX_VALUE)
                dict.put(key,(byte)shortV);
            else
                dict.put(key,shortV);
        }
        else if(value instanceof Symbol)
            dict.put(key,value.toString());
        else if(value instanceof Decimal128)
            dict.put(key,((Decimal128)value).doubleValue());
        else if(value instanceof Decimal64)
            dict.put(key,((Decimal64)value).doubleValue());
        else if(value instanceof Decimal32)
            dict.put(key,((Decimal32)value).floatValue());
        else if(value instanceof Binary)
            dict.put(key,((Binary)value).getArray());
        else
            dict.put(key, value);
    }

}
