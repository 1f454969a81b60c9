/*
 * Holds the AMQP plugin's shared settings and helpers, fixed once when the class is first loaded.
 * The static initialiser builds the 8-byte protocol header reply, choosing SASL or plain framing
 * from the authentication setting and the configured SASL mechanisms. It also fills the four-slot
 * transformation table and, in debug mode, routes java.util.logging output from Proton and SASL
 * into the server log. It then logs the SASL server factories offered by the security providers,
 * and finally replaces the queue and topic prefixes with configured values. The address helpers
 * read link sources and targets, strip a leading "//" and then a queue or topic prefix, and the
 * log helpers send everything to the shared protocol logger.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.cUserRequestManager;
import com.zalvavio.nirvana.server.plugins.protocols.Constants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aCompleteTransform;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aNullTransform;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aSimpleTransform;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation.aTransformation;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.UnsupportedEncodingException;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Terminus;
import org.apache.qpid.proton.amqp.transport.Source;
import org.apache.qpid.proton.amqp.transport.Target;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.message.Message;

public class aConstants
{
    /**
     * True when debug is enabled for either "AMQP" or "PROTOCOLS"; it gates the console output in
     * ConsoleLog and the java.util.logging bridge installed by the static initialiser.
     */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("AMQP") || fEnvironment.isDebugEnabled("PROTOCOLS");

    public static final AMQPConfig sConfig = AMQPConfig.getInstance();

    /**
     * Indexes into sTransformation; each value selects one slot of the four-entry array.
     */
    public static final int sNone_Transform = 0;
    public static final int sSimple_Transform = 1;
    public static final int sComplete_Transform = 2;
    public static final int sUser_Transform = 3;

    /**
     * Slots 0 to 2 get fixed transformations in the static initialiser, and slot 3 gets the
     * configured AMQP_TRANSFORM class, or a simple transform when that is absent or unusable.
     */
    public static final aTransformation[] sTransformation = new aTransformation[4];

    public static final int sAMQPStoreType = 3;

    /**
     * Defaults only: the static initialiser overwrites both prefixes with the values from
     * AMQPConfig, so normaliseAddress uses the configured prefixes once the class is loaded.
     */
    public static String TOPIC_PREFIX = "topic://";
    public static String QUEUE_PREFIX = "queue://";

    private static final int sProtonLogLevel;
    /**
     * Protocol id values for byte 4 of the AMQP 1.0 header: 0 for plain AMQP, 2 for TLS, 3 for
     * SASL.
     */
    public static final byte VERSION_PLAIN       = 0;
    public static final byte VERSION_SSL         = 2;
    public static final byte VERSION_SASL        = 3;
    public static final byte VERSION_UNSUPPORTED = (byte) -1;

    public static final String AMQP_VERSION_STRING = "AMQP 1.0.0";

    public static final String OS_ID = "amqp";

    /**
     * Eight-byte protocol header sent back to a client: "AMQP" in bytes 0 to 3, the protocol id in
     * byte 4 and version 1.0.0 in bytes 5 to 7.
     */
    public static final byte[] DEFAULT_SUPPORTED_PROTOCOL_RESPONSE = new byte[8];
    static
    {
        // Defaults to 2 when ProtonLogLevel is unset; a non-numeric value makes parseInt throw,
        // which fails class initialisation.
        sProtonLogLevel  = Integer.parseInt(fSystemConfiguration.getProperty("ProtonLogLevel","2"));

        try
        {
            String[] mechs = AMQPConfig.getInstance().getSASLMechanismArray();
            System.arraycopy("AMQP".getBytes("US-ASCII"), 0, DEFAULT_SUPPORTED_PROTOCOL_RESPONSE, 0, 4);
            // Mandatory authentication forces SASL framing even with no mechanisms configured;
            // otherwise SASL is used only when at least one mechanism exists. For example,
            // optional authentication with mechanisms ["PLAIN"] gives byte 4 = 3, while an empty
            // array gives 0.
            if (fAuthentication.authenticationMandatory)
            {
                Constants.logger.info("Using SASL frames as UM mandatory authentication is enabled");
                DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[4] = VERSION_SASL;
            }
            else if (mechs == null || mechs.length == 0)
            {
                Constants.logger.info("Using plain AMQP frames as mandatory authentication is disabled an no SASL mechanisms enabled");
                DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[4] = VERSION_PLAIN;
            }
            else
            {
                DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[4] = VERSION_SASL;
            }

            DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[5] = 1;
            DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[6] = 0;
            DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[7] = 0;
            if (DEFAULT_SUPPORTED_PROTOCOL_RESPONSE[4] == VERSION_SASL)
            {
                // Lists the mechanisms inside brackets with a trailing comma, e.g.
                // ["PLAIN","ANONYMOUS"] logs "[PLAIN,ANONYMOUS,]"; a null array logs "[]".
                StringBuilder sb = new StringBuilder("[");
                if (mechs != null)
                {
                    for (int i = 0; i < mechs.length; i++)
                    {
                        sb.append(mechs[i]).append(",");
                    }
                }
                sb.append("]");
                Constants.logger.info("Using SASL Mechanisms " + sb.toString());
            }
        }
        catch (UnsupportedEncodingException e)
        {
            /* US-ASCII is always available */
        }

        sTransformation[sNone_Transform] = new aNullTransform();
        sTransformation[sSimple_Transform] = new aSimpleTransform();
        sTransformation[sComplete_Transform] = new aCompleteTransform();

        // The user slot takes the configured class only if it loads, can be built with a
        // no-argument constructor and is an aTransformation; an exception is logged as a warning
        // and the simple transform is used instead.
        aTransformation trans = null;
        String transformClass = fSystemConfiguration.getProperty("AMQP_TRANSFORM");
        if (transformClass != null)
        {
            try
            {
                Object o = Class.forName(transformClass).newInstance();
                if (o instanceof aTransformation)
                {
                    trans = (aTransformation) o;
                }
            }
            catch (Exception e)
            {
                Constants.logger.warn(e);
            }
        }
        if (trans != null)
        {
            Constants.logger.info("Using " + trans.getClass().toString() + " as AMQP transformation class");
            sTransformation[sUser_Transform] = trans;
        }
        else
        {
            sTransformation[sUser_Transform] = new aSimpleTransform();
        }
        // The bridge is installed on the root java.util.logging logger only in debug mode, so
        // Proton and SASL library logging reaches the server log only then.
        if (sDebug)
        {
            new LoggerIntercept().register();
        }

        // Scans every registered security provider's property entries and logs each key containing
        // "SaslServerFactory" with its value and the provider name, at WARN level through
        // log(String).
        Provider[] providers = Security.getProviders();
        log("Supported SASL algorithms");
        for (int i = 0; i < providers.length; i++)
        {
            @SuppressWarnings("rawtypes")
            Set keys = providers[i].entrySet();
            for (@SuppressWarnings("rawtypes")
            Iterator iterator = keys.iterator(); iterator.hasNext();)
            {
                @SuppressWarnings("rawtypes")
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = entry.getKey().toString();
                if (key.contains("SaslServerFactory"))
                {
                    log(key + " supported by " + entry.getValue().toString() + " from provider " + providers[i].getName());
                }
            }
        }

        // Done last, after the logging above, replacing the default prefixes with configured ones.
        QUEUE_PREFIX = AMQPConfig.getInstance().getQueuePrefix();
        TOPIC_PREFIX = AMQPConfig.getInstance().getTopicPrefix();
    }

    /**
     * java.util.logging handler that forwards records from loggers under "org.apache", and
     * case-insensitively under "javax.security.sasl", to the server log with "AMQP> " or
     * "AMQP-SASL> " prefixes; records from other loggers are dropped.
     */
    private static class LoggerIntercept extends Handler
    {
        public LoggerIntercept()
        {
            super();
        }

        public void register()
        {
            // Attaching to the root logger "" lets it receive records from every java.util.logging
            // logger that passes records up to its parents.
            Logger l = Logger.getLogger("");
            l.addHandler(this);
            fLogLevel level = Constants.logger.getLogLevel();
            Level julLevel;
            // Maps the server log level to a root logger threshold that lets through more library
            // output than the server level suggests; for example INFO becomes FINER, and DEBUG or
            // TRACE become FINEST.
            switch (level)
            {
                case LOG:
                    julLevel = Level.SEVERE;
                    break;
                case FATAL:
                    julLevel = Level.WARNING;
                    break;
                case ERROR:
                    julLevel = Level.WARNING;
                    break;
                case WARN:
                    julLevel = Level.FINE;
                    break;
                case INFO:
                    julLevel = Level.FINER;
                    break;
                case DEBUG:
                    julLevel = Level.FINEST;
                    break;
                case TRACE:
                    julLevel = Level.FINEST;
                    break;
                default:
                    julLevel = Level.WARNING;
                    break;
            }
            l.setLevel(julLevel);
        }

        public void publish(LogRecord record)
        {
            if (record.getLoggerName() != null && record.getLoggerName().startsWith("org.apache"))
            {
                // Records whose level is exactly Level.ALL are skipped; all others are logged with
                // their raw, unformatted message.
                if (!record.getLevel().equals(Level.ALL))
                {
                    Constants.logger.log("AMQP> " + record.getMessage());
                }
            }
            else if (record.getLoggerName() != null && record.getLoggerName().toLowerCase().startsWith("javax.security.sasl"))
            {
                if (!record.getLevel().equals(Level.ALL))
                {
                    Constants.logger.log("AMQP-SASL> " + record.getMessage());
                }
            }
        }

        public void flush()
        {
        }

        public void close() throws SecurityException
        {

        }

    }

    /**
     * Delegates to ProtocolHelper to find an existing store by name, which may throw
     * nIllegalArgumentException.
     */
    static public cChannelList lookupStore(String name) throws nIllegalArgumentException
    {
        return ProtocolHelper.findStore(name);
    }

    /**
     * Delegates to ProtocolHelper, which finds the store matching the attributes or creates it for
     * the given subject.
     */
    static public cChannelList getStore(nChannelAttributes attr, fSubject subject)
    {
        return ProtocolHelper.findOrCreate(attr, subject);
    }

    /**
     * Returns false when no store exists for the event's channel attributes id; otherwise the
     * store decides with a CHANNEL_PUB check for the subject.
     */
    static public boolean canPublish(nPublished event, fSubject subject)
    {
        cChannelList store = ProtocolHelper.getcChannelList(event.getChannelAttributesId());
        if (store != null)
        {
            return store.check(subject, nChannelList.CHANNEL_PUB, true);
        }
        return false;
    }

    public static Symbol getSymbol(String str)
    {
        return Symbol.valueOf(str);
    }

    /**
     * Returns null when the message or its annotations are absent, or when no annotation has the
     * given key; keys are looked up as AMQP symbols, not plain strings.
     */
    public static Object getMessageAnnotation(String symbol, Message msg)
    {
        if (msg != null && msg.getMessageAnnotations() != null)
        {
            @SuppressWarnings("rawtypes")
            Map ma = msg.getMessageAnnotations().getValue();
            return ma.get(aConstants.getSymbol(symbol));
        }
        return null;
    }

    /**
     * A null type matches only a message without a content type; msg itself must not be null.
     */
    public static boolean isContentType(String type, Message msg)
    {
        if (type == null)
        {
            return msg.getContentType() == null;
        }
        else
        {
            return type.equals(msg.getContentType());
        }
    }

    /**
     * Reads the receiver's target address, strips a leading "//" and then any queue or topic
     * prefix.
     */
    public static String getAddressWithCheck(Receiver receiver)
    {
        return normaliseAddress(getAddress(receiver));
    }

    /**
     * Same as the receiver form, but uses the sender's source address and falls back to its
     * target.
     */
    public static String getAddressWithCheck(Sender sender)
    {
        return normaliseAddress(getAddress(sender));
    }

    /**
     * A terminus that is not a Source is cast to Target; a null terminus takes that branch and
     * yields null.
     */
    public static String getAddress(Terminus terminus)
    {
        if (terminus instanceof Source)
        {
            return getAddress(((Source) terminus));
        }
        else
        {
            return getAddress(((Target) terminus));
        }
    }

    /**
     * Utility functions to get the address from a source or a target
     *
     * @param src the AMQP source object
     * @return the normalised address from the given source, or null if there is no source
     */
    public static String getAddress(Source src)
    {
        if (src == null)
        {
            return null;
        }
        return normalise(src.getAddress());
    }

    /**
     * Utility functions to get the address from a source or a target
     *
     * @param target the AMQP target object
     * @return the normalised address from the given target, or null if there is no target
     */
    public static String getAddress(Target target)
    {
        if (target == null)
        {
            return null;
        }
        return normalise(target.getAddress());
    }

    /**
     * Utility functions to get the address value from a given sender object
     *
     * @param sender the sender object requesting a subscription
     * @return the normalised address from the sender
     */
    public static String getAddress(Sender sender)
    {
        // A non-null source address wins; e.g. source "//orders" with target "x" gives "orders".
        String srcAddress = getAddress(sender.getSource());
        String targetAddress = getAddress(sender.getTarget());
        return normalise(srcAddress != null ? srcAddress : targetAddress);
    }

    /**
     * Utility functions to get the address value from a receiver (incoming message) object
     *
     * @param receiver the receiving object
     * @return the normalised address from the receiver
     */
    public static String getAddress(Receiver receiver)
    {
        return getAddress(receiver.getTarget());
    }

    /**
     * Example: "//orders" becomes "orders"; null and other values pass through unchanged, and only
     * one leading "//" is removed.
     */
    private static String normalise(String value)
    {
        // strip a leading "//" from the address
        if (value != null && value.startsWith("//"))
        {
            value = value.substring(2, value.length());
        }
        return value;
    }

    private static String normaliseAddress(String value)
    {
        if (value != null)
        {
            if (value.startsWith(TOPIC_PREFIX))
            {
                value = value.substring(value.indexOf(TOPIC_PREFIX) + TOPIC_PREFIX.length());
            }
            else if (value.startsWith(QUEUE_PREFIX))
            {
                value = value.substring(value.indexOf(QUEUE_PREFIX) + QUEUE_PREFIX.length());
            }
        }
        return value;
    }

    public static void ConsoleLog(String s)
    {
        if (sDebug)
        {
            Date d = new Date();
            // The thread name is joined directly to the message with no separator.
            s = d.toString() + " AMQP> " + Thread.currentThread().getName() + s;
            System.err.println(s);
        }
    }

    /**
     * Writes a raw frame dump in debug mode: direction, length, then the first messageLength bytes
     * in hex.
     */
    public static void log(String friendlyName, boolean inbound, byte[] data, int messageLength)
    {
        String direction = inbound ? "[" + friendlyName + "] RAW-RECV" : "[" + friendlyName + "] RAW-SENT";
        ConsoleLog(direction + ": {msg=" + messageLength + "/" + bytesToHex(data, messageLength) + "}");
    }

    /**
     * Hex digits are not zero-padded, so bytes {0x0A, 0xFF} give "a ff"; len must not exceed
     * data.length or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static String bytesToHex(byte[] data, int len)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
        {
            sb.append(Integer.toHexString(data[i]&0xFF));
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Plain messages are reported at WARN.
     */
    public static void log(String message)
    {
        log(fLogLevel.WARN, message);
    }

    public static void log(fLogLevel level, String message)
    {
        Constants.logger.report(level, "AMQP> " + message);
    }

    /**
     * Wraps the throwable in an Exception so it can use the Exception overload, which reports at
     * FATAL.
     */
    public static void log(Throwable t)
    {
        Exception ex = new Exception(t);
        log(fLogLevel.FATAL, ex);
    }

    public static void log(Exception ex)
    {
        log(fLogLevel.FATAL, ex);
    }

    public static void log(fLogLevel level, Exception ex)
    {
        Constants.logger.report(level, ex);
    }

    /**
     * Value read from ProtonLogLevel at class load, or 2 when that property is unset.
     */
    public static int getProtonLogLevel()
    {
        return sProtonLogLevel;
    }
}
