/*
 * Holds the MQTT protocol settings in a single instance that is built on the first getInstance
 * call. Building it loads the stored group through configure and starts the shared integrity
 * monitor if the protocol is enabled. getEntries lists each setting with its current value taken
 * from mConstants or nRuntime. configure writes values back into mConstants by matching keys
 * without regard to case, and it starts or stops the monitor when Enable changes. Errors are
 * logged rather than thrown, so a bad entry leaves the other entries applied.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.config.cBaseConfig;
import com.zalvavio.nirvana.server.config.cConfigEntry;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mMQTTIntegrityMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages Configuration properties
 */
public class mMQTTConfig extends cBaseConfig implements fConfigurationListener
{
	/**
	 * Serves both as the group name looked up in fConfigManager and as the name getName returns.
	 */
	private static final String sName = "Protocol MQTT Config";
	/**
	 * Static and shared, so only the constructor and Enable changes in configure start or stop it.
	 */
	private static final mMQTTIntegrityMonitor monitor = new mMQTTIntegrityMonitor();
	
	/**
	 * Get the singleton instance
	 */
	public static mMQTTConfig getInstance()
	{
		// Reading the holder's field triggers its class initialisation on first use, so the JVM
		// builds the instance once, even under concurrent calls.
		return InstanceLoader.myInstance;
	}
	
	private mMQTTConfig()
	{
		super(sName, "MQTT Protocol configuration", false, false);
         try
        {
            // If the group lookup or configure throws, the exception is only logged and the
            // in-memory defaults stay in place.
            configure(fConfigManager.getGroup(sName));
        }
        catch (Exception ex)
        {
            fLogger.println(ex);
        }
         // The sEnabled initialiser runs before this body, so sEnabled is true here unless a
         // stored Enable entry set it to false.
         if(isEnabled())
         {
        	 monitor.start();
         }
	}

	/**
	 * Check if this protocol config is enabled. 
	 */
	public boolean isEnabled()
	{
		return sEnabled;
	}
	/**
	 * Get the name of this configuration
	 */
	public String getName()
	{
		return (sName);
	}

	/**
	 * Starts true, so a group without an Enable entry keeps the protocol accepted; configure is
	 * the only writer.
	 */
	private boolean sEnabled = true;
	/**
	 * Set the initial temporary defaults in memory.
	 */
	public void setInitialDefaults()
	{
	}

	/**
	 * Builds a new array on every call, in a fixed order, so the values always reflect the latest
	 * configure.
	 */
	public cConfigEntry[] getEntries()
	{
		ArrayList<cConfigEntry> rtn = new ArrayList<cConfigEntry>();

		// The shown value comes from nRuntime.sSupportMQTT, while configure stores Enable in
		// sEnabled.
		rtn.add(new cConfigEntry("Enable", "" + nRuntime.sSupportMQTT, "If true the server will accept incoming MQTT connections", "", 3, 0L, Long.MAX_VALUE));

		rtn.add(new cConfigEntry("EnableAutoCreateTopics", "" + mConstants.isEnableAutoCreateTopics(), "If true the server will auto generate Topics for MQTT clients for subscriptions and publishing"
				, "", 3,0L, Long.MAX_VALUE));
		
		rtn.add(new cConfigEntry("EnforceAlphaNumericClientID", "" + mConstants.sEnforceAlphaNumericClientID, "If true then the ClientID must consist solely of Alpha Numeric characters"
				, "", 3,Long.MIN_VALUE, Long.MAX_VALUE));

		rtn.add(new cConfigEntry("DisconnectOnSecurityException", "" + mConstants.sDisconnectOnException, "If true if a Publish request fails then the client will be disconnected " + " [MQTT-3.3.5-2]"
				, "", 3,Long.MIN_VALUE, Long.MAX_VALUE));
		
		rtn.add(new cConfigEntry("IgnoreClientIDLength", "" + mConstants.issIgnoreClientIDLength(), "If set to true ignore the standard clientID maximum length check of 23 characters"
				, "", 3, 0L, Long.MAX_VALUE));

		rtn.add(new cConfigEntry("SessionStateTTL", "" + mConstants.getSessionStateTTL(), "The number of milliseconds the state of a clientID is kept between connections. "
				+"The default value is set to 3 days. Setting this value to 0 will store clientID state until clean session is received.", "", 2,0L, Long.MAX_VALUE));

		rtn.add(new cConfigEntry("Timeout", "" + mConstants.getTimeOut(), "The number of milliseconds over the timeout value before the server will close the connection", "", 1, 1000L, 60000L));

		rtn.add(new cConfigEntry("SupportZeroLength", "" + mConstants.sEnableZeroLengthClient, "MQTT 3.1.1 allows the server to auto generate Client ID if its zero length [MQTT-3.1.3-6]"
				, "", 3,0L, Long.MAX_VALUE));
		
		rtn.add(new cConfigEntry("QoS0AsTransient", "" + mConstants.isQoS0_Transient(), "MQTT 3.1.1 allows the server to recovery publish events with QoS greater than 0, by default UM will recover all [MQTT-4.4.0-1]" 
				, "", 3,0L, Long.MAX_VALUE));
		
		rtn.add(new cConfigEntry("Strict", "" + mConstants.isStrict(), "To be compliant with MQTT stores must use JMSEngine, this flag will enforce this check" 
				, "", 3,0L, Long.MAX_VALUE));
		rtn.add(new cConfigEntry("MaxOutstanding", "" + mConstants.getMaxOutstanding(), "Sets the maximum number of events that the server will send before waiting for the client to acknowledge them (QoS:1 and above)" 
				, "", 1,100L, 64000L));
		
		rtn.add(new cConfigEntry("DisconnectClientsOnPublishFailure", "" + mConstants.isDisconnectClientsOnPubFailure(), "Defines whether the server should disconnect clients to inform them that publishing has failed." 
				, "", 3,0L, Long.MAX_VALUE));
		
		// Sizing the target array to the list length lets toArray fill it directly instead of
		// allocating another.
		return rtn.toArray(new cConfigEntry[rtn.size()]);
	}

	/**
	 * Re-configures the MQTT settings based on the passed config group 
	 */
	public void configure(fConfigObject group)
    {       
		// The double cast only satisfies the compiler, and each element is still cast to
		// fConfigObjectItem when assigned to conf. A failing cast would occur outside the per-item
		// try.
		for (fConfigObjectItem conf: (List<fConfigObjectItem>) (List) group.getObjects())
        {
            // Each item has its own try, so a bad value such as a non-numeric Timeout is logged
            // and skipped while later items still apply.
            try
            {
            	// Keys match case-insensitively, and unknown keys fall through every branch and
            	// are ignored. If a key appears twice, the later item's value wins.
            	if (conf.getKey().equalsIgnoreCase("Timeout"))
                {
            		mConstants.setTimeOut(conf.getValueAsInt());
            	}
            	else if (conf.getKey().equalsIgnoreCase("EnableAutoCreateTopics"))
            	{
            		mConstants.setEnableAutoCreateTopics(conf.getValueAsBoolean());
            	}
            	else if (conf.getKey().equalsIgnoreCase("SessionStateTTL"))
            	{
            		mConstants.setSessionStateTTL(conf.getValueAsLong());
            	}
            	else if (conf.getKey().equalsIgnoreCase("Enable"))
            	{
            		// Acts only on a change, so repeated Enable=true items never restart a running
            		// monitor. Example: true to false stops the monitor, and a later false to true
            		// starts it again.
            		if(sEnabled != conf.getValueAsBoolean())
            		{
            			sEnabled = conf.getValueAsBoolean();
            			if(sEnabled)
            			{
            				monitor.start();
            			}
            			else
            			{
            				monitor.stop();
            			}
            		}
            	}
            	else if (conf.getKey().equalsIgnoreCase("IgnoreClientIDLength"))
            	{
            		mConstants.setsIgnoreClientIDLength(conf.getValueAsBoolean());
            	}
            	else if (conf.getKey().equalsIgnoreCase("EnforceAlphaNumericClientID"))
            	{
            		// These three flags are public static fields written directly, while the other
            		// settings go through mConstants setters.
            		mConstants.sEnforceAlphaNumericClientID = conf.getValueAsBoolean();
            	}
            	else if (conf.getKey().equalsIgnoreCase("DisconnectOnSecurityException"))
            	{
            		mConstants.sDisconnectOnException = conf.getValueAsBoolean();
            	}
            	else if (conf.getKey().equalsIgnoreCase("SupportZeroLength"))
				{
            		mConstants.sEnableZeroLengthClient = conf.getValueAsBoolean();
				}
            	else if (conf.getKey().equalsIgnoreCase("QoS0AsTransient"))
            	{
            		mConstants.setQoS0_Transient(conf.getValueAsBoolean());
            	}
            	else if (conf.getKey().equalsIgnoreCase("Strict"))
            	{
            		mConstants.setStrict(conf.getValueAsBoolean());
            		
            	}
            	else if (conf.getKey().equalsIgnoreCase("DisconnectClientsOnPublishFailure"))
                {
                	mConstants.setDisconnectClientsOnPubFailure(conf.getValueAsBoolean());
                }
            	else if (conf.getKey().equalsIgnoreCase("MaxOutstanding"))
				{
					mConstants.setMaxOutstanding(conf.getValueAsInt());
				}
            }
            catch (Exception ex)
            {
                // Only logs, and leaves the previous value of that setting untouched.
                fLogger.println(ex);

            }
        }
    }
	
	/**
	 * Holder idiom: the instance, and any monitor start, is created only when getInstance first
	 * touches this class.
	 */
	private static class InstanceLoader 
	{
        private static final mMQTTConfig myInstance = new mMQTTConfig();
    }

}
