/*
 * Holds the AMQP protocol plugin's settings in one instance that is created when the class is
 * first used. The constructor passes the stored group for sName to configure. configure matches
 * each item's key without regard to case and stores the parsed value, then rebuilds the SASL
 * mechanism array and its comma-joined string from the enable flags. getEntries reports every
 * setting with its current value and description for the configuration layer. The getters expose
 * the values to the rest of the plugin, for example the timeout that AMQPDriver applies to its
 * fDriver.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.config.cBaseConfig;
import com.zalvavio.nirvana.server.config.cConfigEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the master configuration class for the protocol
 *
 */
public class AMQPConfig extends cBaseConfig implements fConfigurationListener
{
    /**
     * Doubles as the configuration group name looked up in the constructor and as the value
     * returned by getName.
     */
    public static final String sName              = "Protocol AMQP Config";

    /**
     * Default node mode value for queues; configure accepts only this value or
     * sDefaultNodeTypeTopic for the DefaultNodeMode key.
     */
    public static final int  sDefaultNodeTypeQueue  = 0;
    /**
     * Default node mode value for topics.
     */
    public static final int  sDefaultNodeTypeTopic  = 1;

    /**
     * Built eagerly during class initialisation, so the stored configuration is read the first
     * time the class is touched, which AMQPProtocol's constructor forces.
     */
    private static final AMQPConfig sAMQPConfig = new AMQPConfig();
    
    /**
     * Stays false until configure has run in the constructor; getEntries seeds the SASL flags only
     * while it is false.
     */
    private boolean is_constructed;
    
    /**
     * Get the AMQP configuration.
     * @return the AMQP configuration
     */
    public static AMQPConfig getInstance()
    {
        return sAMQPConfig;
    }

    /**
     * Set only from the "Enable" item; getEntries reports nRuntime.sSupportAMQP under that key,
     * not this field.
     */
    private boolean          sEnabled;
    /**
     * Network timeout handed to the driver; the initial default is 1000 * 60 = 60000.
     */
    private int              myTimeout;
    private int              myBufferSize;
    private int              myMaxFrameSize;
    /**
     * Index into aConstants.sTransformation; configure keeps the previous value when the requested
     * one is out of range.
     */
    private int              mySelectedTransform;
    private int              mySubscriberCredit;
    /**
     * User name applied to clients that authenticate anonymously.
     */
    private String           myAnonymousUsername;
    private boolean          sEnableUserTransformation;
    
    private String            TOPIC_PREFIX;
    private String            QUEUE_PREFIX;

    /**
     * The default node type to use if the client does not already have one
     * defined. Values are defined in the static members sDefaultNodeTypeQueue
     * and sDefaultNodeTypeTopic  
     */
    private int                defaultNodeType;
    /**
     * Per-mechanism switches read from the SASL_* keys; buildSASLMechanismArray turns them into
     * mechanism names.
     */
    private boolean            enable_Anonymous;
    private boolean            enable_Plain;
    private boolean            enable_Digest_md5;
    private boolean            enable_Cram_md5;
    /**
     * Rebuilt at the end of every configure call, so it is null until configure has completed
     * once.
     */
    private String[]           mySASLMechanismArray;
    private String             mySASLMechanismString;
    private int                myMinThreadCount;
    private int                myMaxThreadCount;
    private int                myEngineLoopCount;
    /**
     * Transaction time to live in milliseconds; the default 1000L * 60 * 60 = 3600000 is one hour.
     */
    private long               myTXTTL;

    /**
     * Private so that sAMQPConfig is the only instance.
     */
    private AMQPConfig()
    {
        super(sName, "AMQP Protocol configuration", false, false);

        try
        {
            // Any exception from looking up the group or from configure is logged rather than
            // thrown, so class initialisation still completes and getInstance never fails for a
            // bad configuration.
            configure(fConfigManager.getGroup(sName));
        }
        catch (Exception e)
        {
            fLogger.println(e);
        }
        // From here on getEntries reports the SASL flags as configure left them.
        is_constructed = true;
    }

    /**
     *Set the initial configuration values used if the configuration parameters have not been set on the server.
     */
    public void setInitialDefaults() 
    {
        myAnonymousUsername = "anonymous_amqp";
        myBufferSize = 1024;
        // 1000 * 60 = 60000, within the 10000 to 300000 range listed for Timeout in getEntries.
        myTimeout = 1000 * 60;
        mySelectedTransform = 1;
        mySubscriberCredit = 1000;
        sEnableUserTransformation = false;
        myMaxFrameSize = 10000000;
        myMinThreadCount = 2;
        myMaxThreadCount = 20;
        myEngineLoopCount = 3;
        // The L suffix makes the product a long to match the field.
        myTXTTL = 1000L * 60 * 60;
        // Nodes whose type cannot be detected are treated as queues unless DefaultNodeMode says
        // otherwise.
        defaultNodeType = AMQPConfig.sDefaultNodeTypeQueue;
        
        TOPIC_PREFIX = "topic://";
        QUEUE_PREFIX = "queue://";
    }

    public cConfigEntry[] getEntries()
    {
        // Before construction finishes the SASL flags may not yet have been read from the stored
        // configuration. So ANONYMOUS is reported on, the two MD5 mechanisms off, and PLAIN on
        // only when server authentication is enabled.
        if ( !is_constructed )
        {
            enable_Plain      = fAuthentication.authenticationEnabled;
            enable_Anonymous  = true;
            enable_Cram_md5   = false;
            enable_Digest_md5 = false;
        }
        List<cConfigEntry> entries = new ArrayList<cConfigEntry>();
        // Each entry pairs a key that configure recognises with its current value as text, a
        // description and further arguments for the configuration layer.
        entries.add(new cConfigEntry("AllowUserTransformation", ""+sEnableUserTransformation,  "Will load user class for event transformation", "", 3, 0L, Long.MAX_VALUE) );
        entries.add(new cConfigEntry("AnonymousUser", ""+myAnonymousUsername, "The user name to use for anonymous users", "", 0, Long.MIN_VALUE, Long.MAX_VALUE));
        entries.add(new cConfigEntry("BufferSize", ""+myBufferSize, "The size of the buffer that will be used to read/write on the AMQP connecion", "", 1, 1000, 60000) );
        // The value shown is the runtime AMQP support flag, while configure writes an incoming
        // value to sEnabled.
        entries.add(new cConfigEntry("Enable", ""+nRuntime.sSupportAMQP,  "If true the server will accept incoming AMQP connections", "", 3, 0L, Long.MAX_VALUE) );   
        entries.add(new cConfigEntry("MaxFrameSize", ""+myMaxFrameSize, "Max size of an AMQP frame", "", 1, 10000, Long.MAX_VALUE));
        entries.add(new cConfigEntry("Timeout", ""+myTimeout, "Sets the network timeout", "", 1, 10000, 1000 * 60 * 5));
        entries.add(new cConfigEntry("SubscriberCredit", ""+mySubscriberCredit, "Sets the subscriber (receiver) credit", "", 1, 100, Long.MAX_VALUE));
        // The parameter text lists the choices 0 to 3.
        entries.add(new cConfigEntry("TransformToUse", ""+mySelectedTransform, "Select which transformation to use", "<Parameters 0 - No transformation, 1 - Basic Transformation, 2 - Complete Transformation, 3 - User Configurable/>", 4, 0, 4));
        entries.add(new cConfigEntry("TopicPrefix", ""+TOPIC_PREFIX, "The address prefix for specifying topic nodes as required by some clients", "", 0, Long.MIN_VALUE, Long.MAX_VALUE));
        entries.add(new cConfigEntry("QueuePrefix", ""+QUEUE_PREFIX, "The address prefix for specifying queue nodes as required by some clients", "", 0, Long.MIN_VALUE, Long.MAX_VALUE));
        // SASL mechanisms
        entries.add(new cConfigEntry("SASL_Anonymous", ""+enable_Anonymous, "Enable Anonymous SASL", "", 3, 0L, Long.MAX_VALUE));
        entries.add(new cConfigEntry("SASL_Plain", ""+enable_Plain, "Enable Plain SASL", "", 3, 0L, Long.MAX_VALUE));
        entries.add(new cConfigEntry("SASL_CRAM-MD5", ""+enable_Cram_md5, "Enable CRAM-MD5 SASL", "", 3, 0L, Long.MAX_VALUE));
        entries.add(new cConfigEntry("SASL_DIGEST-MD5", ""+enable_Digest_md5, "Enable DIGEST-MD5 SASL", "", 3, 0L, Long.MAX_VALUE));
        entries.add(new cConfigEntry("MinThreadCount", ""+myMinThreadCount, "Minimum number of threads running the AMQP engines", "", 1, 1, 1000));
        entries.add(new cConfigEntry("MaxThreadCount", ""+myMaxThreadCount, "Maximum number of threads running the AMQP engines", "", 1, 1, 1000));
        entries.add(new cConfigEntry("EngineLoopCount", ""+myEngineLoopCount, "Number of passes an AMQP engine makes before yielding its thread", "", 1, 1, 1000));
        entries.add(new cConfigEntry("TransactionTTL", ""+myTXTTL, "Time to live in milliseconds of AMQP transactions", "", 1, 1000, Long.MAX_VALUE));
        // default node type
        entries.add(new cConfigEntry("DefaultNodeMode", ""+defaultNodeType, "The type of node if it is not able to detect it", "<Parameters Queue, Topic/>", 4, 0, 1));
   
        // Copied element by element into an array of exactly the list's size.
        cConfigEntry[] configEntries = new cConfigEntry[entries.size()];
        for (int i = 0; i < entries.size(); i++)
        {
            configEntries[i] = entries.get(i);
        }
        return configEntries;
    }

    public void configure(fConfigObject config)
    {
        // The cast through a raw List drops the generic check, so each element is taken to be an
        // fConfigObjectItem.
        List<fConfigObjectItem> items = (List<fConfigObjectItem>) (List) config.getObjects();
        for (fConfigObjectItem item : items)
        {
            // Each item has its own try, so a value that fails to parse is logged and skipped
            // while later items still apply.
            try
            {
                // Keys that match no branch are ignored without a message.
                if (item.getKey().equalsIgnoreCase("BufferSize"))
                {
                    myBufferSize = item.getValueAsInt();
                }
                else if (item.getKey().equalsIgnoreCase("SubscriberCredit"))
                {
                    mySubscriberCredit = item.getValueAsInt();
                }
                else if (item.getKey().equalsIgnoreCase("Enable"))
                {
                    sEnabled = item.getValueAsBoolean();
                }
                else if (item.getKey().equalsIgnoreCase("Timeout"))
                {
                    myTimeout = item.getValueAsInt();
                }
                else if (item.getKey().equalsIgnoreCase("AllowUserTransformation"))
                {
                    sEnableUserTransformation = item.getValueAsBoolean();
                }
                else if (item.getKey().equalsIgnoreCase("AnonymousUser"))
                {
                    myAnonymousUsername = item.getValue();
                }
                else if (item.getKey().equalsIgnoreCase("TransformToUse"))
                {
                    int transform = item.getValueAsInt();
                    // For example, with a table of length 4 a request of 5 or -1 is ignored and
                    // mySelectedTransform keeps its value.
                    if (transform >= 0 && transform < aConstants.sTransformation.length)
                    {
                        mySelectedTransform = item.getValueAsInt();
                    }
                }
                else if (item.getKey().equalsIgnoreCase("TopicPrefix"))
                {
                    TOPIC_PREFIX = item.getValue();
                }
                else if (item.getKey().equalsIgnoreCase("QueuePrefix"))
                {
                    QUEUE_PREFIX = item.getValue();
                }
                else if (item.getKey().equalsIgnoreCase("MaxFrameSize"))
                {
                    myMaxFrameSize = item.getValueAsInt();
                }
                else if (item.getKey().equalsIgnoreCase("SASL_Anonymous"))
                {
                    enable_Anonymous = item.getValueAsBoolean();
                }
                else if (item.getKey().equalsIgnoreCase("SASL_Plain"))
                {
                    enable_Plain = item.getValueAsBoolean();
                }
                else if (item.getKey().equalsIgnoreCase("SASL_CRAM-MD5"))
                {
                    enable_Cram_md5 = item.getValueAsBoolean();
                }
                else if (item.getKey().equalsIgnoreCase("SASL_DIGEST-MD5"))
                {
                    enable_Digest_md5 = item.getValueAsBoolean();
                }
                else if (item.getKey().equalsIgnoreCase("MinThreadCount"))
                {
                    myMinThreadCount = item.getValueAsInt();
                    // A pool that already exists is resized at once; otherwise only the stored
                    // value changes.
                    if (aThreadPoolManager.isConstructed())
                    {
                        aThreadPoolManager.getInstance().setMin(myMinThreadCount);
                    }
                }
                else if (item.getKey().equalsIgnoreCase("MaxThreadCount"))
                {
                    myMaxThreadCount = item.getValueAsInt();
                    if (aThreadPoolManager.isConstructed())
                    {
                        aThreadPoolManager.getInstance().setMax(myMaxThreadCount);
                    }
                }
                else if (item.getKey().equalsIgnoreCase("EngineLoopCount"))
                {
                    myEngineLoopCount = item.getValueAsInt();
                }
                else if (item.getKey().equalsIgnoreCase("TransactionTTL"))
                {
                    myTXTTL = item.getValueAsLong();
                }
                else if (item.getKey().equalsIgnoreCase("DefaultNodeMode"))
                {
                    int type = item.getValueAsInt();
                    // Any value other than 0 or 1 leaves the current mode in place.
                    if (type==AMQPConfig.sDefaultNodeTypeQueue || type==AMQPConfig.sDefaultNodeTypeTopic)
                        defaultNodeType = item.getValueAsInt();
                }
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
        }
        // build SASL mechanisms list from flags
        mySASLMechanismArray = buildSASLMechanismArray();
        mySASLMechanismString = buildSASLMechanismString(mySASLMechanismArray);
        fLogger.println("AMQPConfig: SASL mechanisms=" + mySASLMechanismString);
    }

    /**
     * Get the currently configured max frame size
     * @return AMQP Max frame size
     */
    public int getMaxFrameSize()
    {
        return myMaxFrameSize;
    }

    public int getMinThreadCount()
    {
        return myMinThreadCount;
    }

    public int getMaxThreadCount()
    {
        return myMaxThreadCount;
    }

    /**
     * Passes an engine makes on a pool thread before it gives the thread up.
     */
    public int getEngineLoopCount()
    {
        return myEngineLoopCount;
    }

    /**
     * Time to live of the transactions opened for AMQP transactional publishes.
     */
    public static long getTXTTL()
    {
        // Static so callers can read the transaction TTL without fetching the instance; it reads
        // the singleton's field.
        return sAMQPConfig.myTXTTL;
    }

    @Override
    public String getName()
    {
        return sName;
    }

    /**
     * Get the currently configured AMQP Buffer size.
     * @return AMQP Buffer size
     */
    public int getBufferSize()
    {
        return myBufferSize;
    }

    /**
     * Determine if AMQP is Enabled or not.
     * @return true if enabled, else false.
     */
    public boolean isEnabled()
    {
        // Reflects only the last "Enable" item that configure applied; the value is false if none
        // was seen.
        return sEnabled;
    }

    /**
     * Get the currently configured Timeout 
     * @return AMQP timeout
     */
    public int getTimeout()
    {
        return myTimeout;
    }
    /**
     * Get the credit for Subscribers
     * @return Credit for subscribers
     */
    public int getSubscriberCredit()
    {
        return mySubscriberCredit;
    }

    /**
     *Get the selected transformation
     * @return Selected Transformation
     */
    public int getSelectedTransform()
    {
        return mySelectedTransform;
    }

    public String getAnonymousUser()
    {
        return myAnonymousUsername;
    }

    public String[] getSASLMechanismArray()
    {
        // Returns the array held by this object, not a copy.
        return mySASLMechanismArray;
    }

    
    public String getSASLMechanismString()
    {
        return mySASLMechanismString;
    }
    
    public String getTopicPrefix()
    {
        return TOPIC_PREFIX;
    }
    
    public String getQueuePrefix()
    {
        return QUEUE_PREFIX;
    }
    
    public int getDefaultNodeMode()
    {
        return defaultNodeType;
    }

    /**
     * ANONYMOUS depends only on its own flag. PLAIN, DIGEST-MD5 and CRAM-MD5 are added, in that
     * order, only when fAuthentication.authenticationEnabled is true. With every flag off the
     * array is empty.
     */
    private String[] buildSASLMechanismArray()
    {
        Vector v = new Vector();
        if (enable_Anonymous)
        {
            v.add("ANONYMOUS");
        }
        if (fAuthentication.authenticationEnabled)
        {
            if (enable_Plain)
            {
                v.add("PLAIN");
            }
            if (enable_Digest_md5)
            {
                v.add("DIGEST-MD5");
            }
            if (enable_Cram_md5)
            {
                v.add("CRAM-MD5");
            }
        }
        return (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * Joins the names with commas and no spaces, for example {"ANONYMOUS", "PLAIN"} gives
     * "ANONYMOUS,PLAIN" and an empty array gives "".
     */
    private String buildSASLMechanismString(String[] mys)
    {
        StringBuilder ret = new StringBuilder("");
        // The separator goes before every name except the first, so the result has no trailing
        // comma.
        for (int t = 0; t != mys.length; t++)
        {
            if (t != 0)
            {
                ret.append(',');
            }
            ret.append(mys[t]);
        }
        return ret.toString();
    }
}
