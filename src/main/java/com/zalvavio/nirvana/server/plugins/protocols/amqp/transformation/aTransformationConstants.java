/*
 * Holds the dictionary keys, type codes, content types and empty values shared by the AMQP
 * transformations. Both transforms store and test sAMQPType, and aSimpleTransform reads nested
 * properties under sApplicationProperties.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.Data;

public class aTransformationConstants
{
    /**
     * Byte codes for JMS message kinds, numbered 0 to 5 in declaration order.
     */
    public static final byte JMS_MESSAGE = 0;
    public static final byte JMS_OBJECT_MESSAGE = 1;
    public static final byte JMS_MAP_MESSAGE = 2;
    public static final byte JMS_BYTES_MESSAGE = 3;
    public static final byte JMS_STREAM_MESSAGE = 4;
    public static final byte JMS_TEXT_MESSAGE = 5;
    
    /**
     * MIME content-type strings for plain text and raw octets.
     */
    public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain";
    public static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";

    /**
     * Dictionary key under which both transforms store the byte 7 on inbound events and test for 7
     * on outbound ones.
     */
    public static final String sAMQPType = "AMQP_Type";
    public static final String JMS_MSG_TYPE = "x-opt-jms-msg-type";
    public static final String JMS_DESTINATION_TYPE = "x-opt-jms-dest";
    public static final String JMS_REPLY_TYPE = "x-opt-reply-type";
    public static final String JMSXGroupID = "JMSXGroupID";
    public static final String JMSXGroupSequence = "JMSXGroupSequence";
    public static final String JMSXUserID = "JMSXUserID";
    public static final String JMS_AMQP_SUBJECT = "JMS_AMQP_SUBJECT";
    public static final String JMS_AMQP_CONTENT_TYPE = "JMS_AMQP_CONTENT_TYPE";
    public static final String JMS_AMQP_GROUP_SEQUENCE = "JMS_AMQP_GROUP_SEQUENCE";
    public static final String JMS_AMQP_CONTENT_ENCODING = "JMS_AMQP_CONTENT_ENCODING";
    public static final String JMS_AMQP_REPLY_TO_GROUPID = "JMS_AMQP_ReplyToGroupID";
    /**
     * Key of the nested dictionary whose entries aSimpleTransform sends as AMQP application
     * properties.
     */
    public static final String sApplicationProperties = "ApplicationProperties";
    public static final String SERIALIZED_JAVA_OBJECT_CONTENT_TYPE = "application/x-java-serialized-object";
    public static final String JMS_AMQP_FirstAcquirer = "JMS_AMQP_FirstAcquirer";

    /**
     * EMPTY_BINARY is built from this array and EMPTY_BODY from that Binary, so the three must
     * stay declared in this order for class initialisation.
     */
    public static final byte[] EMPTY_BYTEARRAY = new byte[] {};
    public static final Binary EMPTY_BINARY = new Binary(EMPTY_BYTEARRAY);
    public static final Data EMPTY_BODY = new Data(EMPTY_BINARY);

}
