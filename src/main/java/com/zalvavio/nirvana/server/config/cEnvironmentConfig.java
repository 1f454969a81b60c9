/*
 * Records facts about the running process and host in a configuration group, and builds a list of
 * connection strings for the local realm and its cluster peers. The constructor first tries to
 * fetch the group named by sName. If the group exists, each fact is updated in place; if not, the
 * group is created and every fact is added with a description. getNamespaceRNames is static and
 * does not use that group: it reads the local realm's connections from tlr and, only while the
 * cluster manager is started, appends the connections of each other cluster member that tlr can
 * resolve.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.jdk.nNodeInformationInt;
import com.zalvavio.nirvana.server.tlr;

/**
 * This config object stores information about the physical environment in which the
 * server is currently running
 */

public class cEnvironmentConfig
{
    /**
     * Group name for the environment facts; the constructor both looks the group up and creates it
     * under this name.
     */
    public static String sName = "Environment Config";
    
    /**
     * Creates an instance of this class
     */
    public cEnvironmentConfig()
    {
    	// Prefers the java.vm.vendor property when the JVM sets it and otherwise falls back to
    	// java.vendor; the chosen property name is read later when JavaVendor is stored.
    	String sJavaVendor = "java.vendor";
    	if (System.getProperty("java.vm.vendor") != null)
    	{
    		sJavaVendor = "java.vm.vendor";
    	}
        try
        {
            fConfigObject configObject = null;
            // A failed lookup counts the same as a missing group: configObject stays null and the
            // else branch creates the group.
            try
            {
                configObject = fConfigManager.getGroup(sName);
            }
            catch (Exception ex)
            {
                ;
            }
            
            if (configObject != null)
            {
                nNodeInformationInt nodeInfo = nJDKHelper.getNodeInformation();
                
                // These plain updates have no fallback of their own. An Exception here jumps to
                // the outer catch, which prints the stack trace, and every later key in this
                // branch is then skipped.
                configObject.changeKeyValuePair("ServerVersion", "$Name: nirvana_9_9 $ - $Revision: 92838 $",false);
                configObject.changeKeyValuePair("ServerBuildNumber", "Build 92838",false);
                // Keys updated inside their own try may be missing from a group that was stored
                // earlier, so a failed update is taken to mean the key is absent and the catch
                // adds it with its description. For ServerReleaseDetails only an fConfigException
                // leads to the add; the later blocks catch any Throwable.
                try
                {
                    configObject.changeKeyValuePair("ServerReleaseDetails", "9.9.0.19.92838", false);
                }
                catch (fConfigException e)
                {
                    fConfigManager.addGroupConfig(sName, "ServerReleaseDetails", "9.9.0.19.92838", "Nirvana Release Details", "", 0, Long.MIN_VALUE, Long.MAX_VALUE);               
                }
                configObject.changeKeyValuePair("ServerBuildDate", "May 30 2017",false);
                configObject.changeKeyValuePair("OSName", nodeInfo.getOperatingSytem(),false);
                configObject.changeKeyValuePair("OSVersion", nodeInfo.getOperatingSystemVersion(),false);
                configObject.changeKeyValuePair("OSArchitecture", nodeInfo.getCPUArchitecture(),false);
                configObject.changeKeyValuePair("JavaVendor", System.getProperty(sJavaVendor),false);
                configObject.changeKeyValuePair("JavaVersion", System.getProperty("java.version"), false);
                try
                {
                    configObject.changeKeyValuePair("TimerAdjustment", ""+fTimer.getAdjustment(), false);
                }
                catch (Throwable e)
                {
                    fConfigManager.addGroupConfig(sName, "TimerAdjustment", ""+fTimer.getAdjustment(),"The size of the Operating Systems quatum", "", 0, 0, Long.MAX_VALUE);
                }
                try
                {
                    configObject.changeKeyValuePair("NanosecondSupport", ""+fJDKHelper.getThreadWaiter().supportNanoWait(), false);
                }
                catch (Throwable e)
                {
                    fConfigManager.addGroupConfig(sName, "NanosecondSupport", ""+fJDKHelper.getThreadWaiter().supportNanoWait(),"Nano second support available through JVM on Native OS","",3,Long.MIN_VALUE,Long.MAX_VALUE);
                }
                try
                {
                    configObject.changeKeyValuePair("ProcessId", ""+nJDKHelper.getPID(), false);
                }
                catch (Throwable e)
                {
                    fConfigManager.addGroupConfig(sName, "ProcessId", ""+nJDKHelper.getPID(),"Process ID","",0,0,Long.MAX_VALUE);
                }
                try
                {
                    configObject.changeKeyValuePair("AvailableProcessors", ""+nodeInfo.getNumberOfProcessors(), false);
                }
                catch (Throwable e)
                {
                    fConfigManager.addGroupConfig(sName, "AvailableProcessors", ""+nodeInfo.getNumberOfProcessors(),"Number of CPU's available","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                }
                try
                {
                    configObject.changeKeyValuePair("Embedded", ""+cRuntime.isEmbedded, false);
                }
                catch (Throwable e)
                {
                    fConfigManager.addGroupConfig(sName, "Embedded", ""+cRuntime.isEmbedded,"Is the server running as an embedded server","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                }
            }
            else
            {
                // The group is created before any key is added to it.
                nNodeInformationInt nodeInfo = nJDKHelper.getNodeInformation();
                fConfigManager.createGroup(sName, "Application Environment Config", true, false);
                fConfigManager.addGroupConfig(sName, "ServerVersion", "$Name: nirvana_9_9 $ - $Revision: 92838 $","Nirvana Server Build Version","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "ServerBuildNumber", "Build 92838","Nirvana Server Build Number","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "ServerReleaseDetails", "9.9.0.19.92838","Nirvana Release Details","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "ServerBuildDate", "May 30 2017"," Nirvana Server Build Date","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "OSName", nodeInfo.getOperatingSytem(),"Operating System Name","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "OSVersion", nodeInfo.getOperatingSystemVersion(),"Operating System Version","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "OSArchitecture", nodeInfo.getCPUArchitecture(),"Operating System Architecture","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "AvailableProcessors", ""+nodeInfo.getNumberOfProcessors(),"Number of CPU's available","",0,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "JavaVendor", System.getProperty(sJavaVendor)," Vendor of Java Virtual Machine","",0,0,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "JavaVersion", System.getProperty("java.version"),"Virtual Machine Version","",0,0,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "NanosecondSupport", ""+fJDKHelper.getThreadWaiter().supportNanoWait(),"Nano second support available through JVM on Native OS","",3,Long.MIN_VALUE,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "TimerAdjustment", ""+fTimer.getAdjustment(),"The size of the Operating Systems quatum","",0,0,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "ProcessId", ""+nJDKHelper.getPID(),"Process ID","",0,0,Long.MAX_VALUE);
                fConfigManager.addGroupConfig(sName, "Embedded", ""+cRuntime.isEmbedded,"Is the server running as an embedded server","",0,0,Long.MAX_VALUE);
            }
        }
        catch (Exception e)
        {
            // Any Exception from either branch ends the constructor here after the stack trace is
            // printed; keys that were added or updated before the failure keep their values.
            e.printStackTrace();
        }
    }

    public String getName()
    {
        return sName;
    }
    
    /**
     * Returns a comma delimited list of all the namespace nodes
     * @param includeSelf Boolean Include local namespace
     * @return
     *  Comma delimited list of all namespace nodes
     */
    public static String getNamespaceRNames(boolean includeSelf)
    {
    	// Example: with includeSelf true, local connections A and B, and a started cluster with
    	// one peer realm whose connection is C, the result is A,B,C.
    	StringBuilder sb = new StringBuilder();
    	tlr tlr = com.zalvavio.nirvana.server.tlr.getInstance();
    	nSecureRealm myRealm = tlr.getLocalRealmNode();
    	
    	Vector localRealm = myRealm.getConnections();
    	
    	// With includeSelf false the local connections are left out, but myRealm is still needed
    	// so the peer loop can filter out the local member by name.
    	if(includeSelf)
    	{
    		for(int x=0;x<localRealm.size();x++)
    		{
    			fConnectionDetails det = (fConnectionDetails)localRealm.elementAt(x);
    			sb.append(det.toString());
    			// A comma is written only between entries, so the local list has no trailing
    			// separator.
    			if(x<localRealm.size()-1)
    			{
    				sb.append(",");
    			}
    		}
    	}
    	
    	// Without a started cluster manager the result is only the local part, which is empty when
    	// includeSelf is false.
    	if(!nClusterManager.isStarted())
    	{
    		return sb.toString();
    	}
    	
    	nClusterConfiguration configuration = nClusterManager.getInstance().getStateManager().getConfig();
    	
    	for(int x=0;x<configuration.size();x++)
    	{
    		nClusterMember member = configuration.get(x);
    		// Skips the member that matches the local realm's name, so the local connections are
    		// not listed twice.
    		if(!member.isMatch(myRealm.getName()))
    		{
    			nSecureRealm realm = tlr.get_nRealm(member.getName());
    			// Members for which tlr returns no realm are skipped and add nothing, not even a
    			// separator.
    			if(realm!=null)
    			{
    				Vector conns = realm.getConnections();
    				// A separator is written before each peer realm's connections to join them to
    				// what came before.
    				sb.append(",");
    				for(int y=0;y<conns.size();y++)
    				{
    					fConnectionDetails det = (fConnectionDetails)conns.elementAt(y);
    	    			sb.append(det.toString());
    	    			if(y<conns.size()-1)
    	    			{
    	    				sb.append(",");
    	    			}
    				}
    			}
    		}
    	}
    	
    	return sb.toString();

    }
}
