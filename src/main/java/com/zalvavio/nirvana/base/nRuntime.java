/*
 * Holds process-wide build constants and feature flags. When isServer() reports a server, most
 * flags come from the license manager through getValueAsBoolean or getValueAsLong, which give true
 * or -1 if the lookup throws. In any other process they are fixed, mostly true. Static fields
 * initialise in textual order, so FunctionMask = setupMask() runs after the flags it reads.
 * setupMask also passes the water marks to fConnectionSettings and copies sCoName into fRuntime.
 * asString prints a subset of the flags.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.io.fConnectionSettings;

/**
 * Nirvanan Runtime Entity
 *
 */
public final class nRuntime extends fRuntime
{
	/**
	 * Initialised first; empty for a non-server process.
	 */
	public static String sCoName = getCompanyIdName();
	public static final String sServerName = "Universal Messaging";
	public static final String sAdminName = "Enterprise Manager";
	public static final String sAdminJMSName = "JMS Enterprise Manager";
	public static final String sAdminViewerName  = "Enterprise Viewer";
	public static final String sReleaseDetails  = "9.9.0.19.92838";
	public static final String sBuildNumber = "Build 92838";
	public static final String sBuildDate = "May 30 2017";
	
	/**
	 * Pattern for most flags below: true outside a server, otherwise the license value of the
	 * named feature, or true if reading it throws.
	 */
	public static final boolean sSupportAMQP = !isServer()?true:getValueAsBoolean ("AMQP");
	public static final boolean sSupportMQTT = !isServer()?true:getValueAsBoolean ("MQTT");
	public static final boolean sSupportSTOMP = !isServer()?true:getValueAsBoolean ("STOMP");
	/**
	 * Fixed false in every process, whatever the license says.
	 */
	public static final boolean sSupportXMPP = false;
	public static final boolean sSupportServerExtension = false;
  	
	/** Zones (groups of realms) are supported by every client and server of this build */
	public static final boolean sSupportZones = true;
	public static final long sBuildMode = 0;
	/** True only in a developers build (a build mode other than 0), which adds extra checks */
	public static final boolean sDevelopersBuild = (sBuildMode != 0);
	/**
	 * -1 outside a server, and also when the license lookup throws; asString prints this number as
	 * the channel count.
	 */
	public static final long sMaxNoOfChannels = !isServer()?-1:getValueAsLong ("MaxResources");
	public static final long sMaxNoOfConnections = -1;
	public static final boolean sSupportMixedChannels = !isServer()?true:getValueAsBoolean ("MixedChannels");
	public static final boolean sSupportSimpleChannels = !isServer()?true:getValueAsBoolean ("SimpleChannels");
	public static final boolean sSupportReliableChannels = !isServer()?true:getValueAsBoolean ("ReliableChannels");
	public static final boolean sSupportPersistantChannels = !isServer()?true:getValueAsBoolean ("PersistentChannels");
	public static final boolean sSupportTransientChannels = !isServer()?true:getValueAsBoolean ("TransientChannels");
	public static final boolean sSupportOffHeapChannels = !isServer()?true:getValueAsBoolean ("OffHeapChannels");
	public static final boolean sSupportJDBCChannels = false;
	public static final boolean sSupportPlugins = !isServer()?true:getValueAsBoolean ("Plugins");
	public static final boolean sSupportFederatedNames = !isServer()?true:getValueAsBoolean ("FederatedNames");
	public static final boolean sSupportJoins = !isServer()?true:getValueAsBoolean ("Joins");
	public static final boolean sSupportPublishKeys = !isServer()?true:getValueAsBoolean ("PublishKeys");
	public static final boolean sEnhancedAdminFunction = !isServer()?true:getValueAsBoolean ("EnhancedAdmin");
	public static final boolean sEnableClustering = !isServer()?true:getValueAsBoolean ("Clustering");
	public static final boolean sEnableScheduling = !isServer()?true:getValueAsBoolean ("Scheduling");
	public static final boolean sEnableCompression = true;
	public static final boolean sEnableMultipleFactories = !isServer()?true:getValueAsBoolean ("MultipleFactories");
	public static final boolean sEnableJMX= false;
	public static final boolean sSupportSnoop = !isServer()?true:getValueAsBoolean ("Snoop");
	public static final boolean sEnablePolicyServer = !isServer()?true:getValueAsBoolean ("PolicyServer");
	public static final boolean sEnableClusterSites = !isServer()?true:getValueAsBoolean ("ClusterSites");
	/**
	 * Unlike the flags around them, these six are not final, so other code can change them after
	 * class initialisation.
	 */
	public static boolean sEnableThreadPooling = true;
	public static boolean sEnableNIODrivers = true;
	public static boolean sEnableHTTP_1_1 = true;
	public static boolean sEnableWebSockets = !isServer()?true:getValueAsBoolean ("WebSockets");
	public static boolean sEnableThrottlingOnMemoryThreshold = false;
	public static boolean sEnableNativeComet = !isServer()?true:getValueAsBoolean ("NativeComet");
	
	public static final boolean sCapacityHonoring = false; 
	public static final boolean sSyncWrites = false;
	/**
	 * Pushed to fConnectionSettings as the high and low marks when setupMask runs.
	 */
	public static final int sHighWaterMark=3000;
	public static final int sLowWaterMark=1000;
	public static final int sStoreCapacity=0;
	public static final int sStoreTTL=0;
	/**
	 * Unlike the other license-driven flags, this one defaults to false outside a server.
	 */
	public static final boolean sEnableProxyForwarding = !isServer()?false: getValueAsBoolean("ProxyForwarding"); 
	public static final boolean sSupportQueuePriority = !isServer()?true:getValueAsBoolean ("QueuePriority");
	public static final boolean sSupportClusterEnginePipelining = !isServer()?true:getValueAsBoolean ("ClusterEnginePipelining");
	
	public static final boolean sEnableMulticast = !isServer()?true: getValueAsBoolean ("Multicast");
	public static final boolean sEnableMessagingPriority = !isServer()?true: getValueAsBoolean ("MessagingPriority");
	public static final boolean sEnableHTTP = !isServer()?true: getValueAsBoolean ("HTTPSupport");
	public static final boolean sEnableSHM = !isServer()?true: getValueAsBoolean ("SharedMemory");	
	public static final boolean sSupportJMSClients = !isServer()?true: getValueAsBoolean ("JMSClients");
	public static final boolean sSupportWebClients = !isServer()?true: getValueAsBoolean ("WebClients");
	public static final boolean sSupportMobileClients = !isServer()?true: getValueAsBoolean ("MobileClients");
	public static final boolean sSupportEnterpriseClients = !isServer()?true: getValueAsBoolean ("EnterpriseClients");
	
	public static final boolean sEnableDataGroups = !isServer()?true: getValueAsBoolean ("DataGroups");
	public static final boolean sEnableTerracottaIntegration = !isServer()?true: getValueAsBoolean ("TerracottaIntegration");
	public static final boolean sEnableBrokerless = !isServer()?true: getValueAsBoolean ("Brokerless");
	public static final boolean sEnableRDMA = !isServer()?true: getValueAsBoolean ("RDMA");
	/**
	 * Read once from the ThrowErrorOnReadOnly system property, default "false".
	 * Boolean.parseBoolean ignores case, so "TRUE" gives true while "yes" or "1" gives false.
	 */
	public static final boolean sEnforceReadOnly = Boolean.parseBoolean(System.getProperty("ThrowErrorOnReadOnly","false"));
	
	/**
	 * Any exception, including one from the license manager itself, turns the flag on, so a server
	 * whose license lookup fails reports the feature as supported.
	 */
	private static boolean getValueAsBoolean(String value){
		try{
			return fRuntime.getLicenseManager().getValueAsBoolean(value);
		}catch(Exception e){
			return true;
		}
	}
	
	private static long getValueAsLong(String value){
		try{
			return fRuntime.getLicenseManager().getValueAsLong(value);
		}catch(Exception e){
			return -1;
		}
	}
	
	private static String getCompanyIdName(){
		// Reads the isServer field directly rather than calling isServer(), and has no exception
		// fallback like the value helpers have.
		if (isServer)
			return fRuntime.getLicenseManager().getCompanyId();
		return "";
	}
	
	/**
	 * Hands out the shared array itself rather than a copy, so writes through it are seen by every
	 * caller.
	 */
	public static boolean[] getFunctionMask()
	{
		return FunctionMask;
	}
	
	/**
	 * Must stay below the flags that setupMask reads. Declared earlier, it would see the
	 * non-constant flags still at their default false and would mask out those slots.
	 */
	public static final boolean[] FunctionMask = setupMask();
	
	private static boolean[] setupMask()
	{
		fConnectionSettings.setHWMark(sHighWaterMark);
		fConnectionSettings.setLWMark(sLowWaterMark);
		
		// All 114 slots start true, and only the slots set below follow a license-driven flag.
		boolean[] result = new boolean[114];
		for(int i=0; i<result.length; i++)
		{
			result[i] = true;
		}
		
		result[25] = sSupportJoins;
		result[26] = sSupportJoins;
		result[27] = sSupportJoins;
		result[29] = sSupportJoins;
		
		result[30] = sSupportFederatedNames;
		result[31] = sSupportFederatedNames;
		
		result[83] = sSupportPlugins;
		
		result[102] = sEnableClustering;
		result[103] = sEnableScheduling;
		
		// Qualified because nRuntime.sCoName hides the inherited field of the same name.
		fRuntime.sCoName = sCoName;
		
		return result;		
	}
	
	/**
	 * Builds a header line, then the channel count and three groups of flags, each group led by a
	 * blank line and each entry written as label and value, for example "Joins       :true".
	 */
	public static final String asString()
	{
		StringBuffer sb = new StringBuffer("Nirvanan Runtime:\n");
		sb.append(sCoName + " : "+ sServerName + " : Build Number : " + sBuildNumber + " built on " + sBuildDate+"\n");
		sb.append("\n"); helper(sb, "# Channels  :",sMaxNoOfChannels);
		sb.append("\n"); helper(sb, "Mixed       :",sSupportMixedChannels); 
		helper(sb, "Reliable    :",sSupportReliableChannels); 
		helper(sb, "Persistent  :",sSupportPersistantChannels); 
		helper(sb, "Simple      :",sSupportSimpleChannels); 
		helper(sb, "Transient   :",sSupportTransientChannels);
		helper(sb, "OffHeap     :",sSupportOffHeapChannels);
		
		sb.append("\n"); helper(sb, "Plugins     :",sSupportPlugins);
		helper(sb, "Federated   :",sSupportFederatedNames);
		helper(sb, "Joins       :",sSupportJoins);
		helper(sb, "Publish_Keys:",sSupportPublishKeys);
		helper(sb, "Clustering  :",sEnableClustering);
		helper(sb, "Sites       :",sEnableClusterSites);
		helper(sb, "Scheduling  :",sEnableScheduling);
		helper(sb, "Versioning  :",sEnableMultipleFactories);
		helper(sb, "Snoop       :",sSupportSnoop);
		helper(sb, "Policies    :",sEnablePolicyServer);
		helper(sb, "WebSockets  :",sEnableWebSockets);
		helper(sb, "NativeComet :",sEnableNativeComet);
		helper(sb, "ProxyForward:",sEnableProxyForwarding);
		
		sb.append("\n"); helper(sb, "Multicast   :",sEnableMulticast);
		helper(sb, "SHM         :",sEnableSHM); 
		helper(sb, "RDMA        :",sEnableRDMA);
		helper(sb, "AMQP        :",sSupportAMQP);
		helper(sb, "MQTT        :",sSupportMQTT);
		
		return sb.toString();
	}
	
	/**
	 * Overloads for boolean and long so each value goes through the matching StringBuffer.append.
	 */
	private static void helper(StringBuffer sb, String s, boolean bits)
	{
		sb.append(s).append(bits).append("\n");
	}
	private static void helper(StringBuffer sb, String s, long bits)
	{
		sb.append(s).append(bits).append("\n");
	}

	

}
