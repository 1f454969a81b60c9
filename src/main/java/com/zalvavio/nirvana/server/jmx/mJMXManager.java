/*
 * Manages one process-wide JMX setup that, when cJVMConfig.sEnableJMX is on, attaches to the first
 * MBean server MBeanServerFactory knows of, or creates one, and publishes server status and config
 * beans on it. start() registers realm and cluster status beans, a node bean per channel list from
 * tlr.getInstance().getChannels(), every config bean and every adapter status bean, then opens a
 * JMX connector server if a URL is configured. stop() undoes this: connector first, then each bean
 * group, with the registries' clearAll calls after their loops. The isStarted flag pairs the two
 * calls.
 */
package com.zalvavio.nirvana.server.jmx;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.jmx.mbeans.config.mJMXConfig;
import com.zalvavio.nirvana.server.jmx.mbeans.mAdapterStatus;
import com.zalvavio.nirvana.server.jmx.mbeans.mClusterStatus;
import com.zalvavio.nirvana.server.jmx.mbeans.mNodeStatus;
import com.zalvavio.nirvana.server.jmx.mbeans.mRealmStatus;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The JMXAgent represents the JMX Master Agent for a Nirvana Enterprise Server.
 * <p>
 * The JMXAgent is responsible for binding mBeans to the Master Agent. If enabled,
 * through <CODE>cJVMConfig.sEnableJMX</CODE>, the JMX Manager binds the
 * {@link mRealmStatus} and {@link mClusterStatus} mbeans, a node status mbean
 * for every channel / queue, the {@link mJMXConfig} mbeans and the adapter
 * status mbeans. If a JMXServerURL is defined in
 * <code>cJVMConfig.JMXServerURL</code> a JMX connector server is started on
 * that URL. When the stop method is called the bound mbeans are unbound again.
 * </p>
 * 
 * @see mJMXConfig
 * @see mRealmStatus
 * @see mClusterStatus
 */
public class mJMXManager {
	/** The connector component to manage */
	private JMXConnectorServer myConnectorServer=null;	
	
	/** JMX server initialised ? */
	private boolean isInitialised=false;
	
	/**
	 * Set at the end of start() whatever failed inside it and cleared by stop(); start() does
	 * nothing while it is true.
	 */
	private boolean isStarted =false;
	private MBeanServer myServer;
	private static mJMXManager self = null;
	private static String sJMXDomain = "NirvanaRealmServer";
	
	/**
	 * Static so stop() can unregister the exact beans start() created; nulled in stop() so the
	 * next start() builds fresh ones.
	 */
	private static mRealmStatus myRealmStatus;
	private static mClusterStatus myClusterStatus;
		
	/**
	 * Lazily creates the single instance only while cJVMConfig.sEnableJMX is true; with JMX
	 * disabled and no instance made yet it returns null, so callers must check. Once created, the
	 * instance is returned even if the flag later turns off.
	 */
	public static mJMXManager getInstance(){ if (self==null && cJVMConfig.sEnableJMX)self= new mJMXManager(); return self; }
	public static String getJMXDomain(){ return sJMXDomain; }
	public MBeanServer getMBeanServer(){ return myServer; }
	private mJMXManager() {}

	public boolean isStarted() { return isStarted;}
	
	/**
	 * Runs once per instance: the chosen server is kept across stop and start, so a restart
	 * registers onto the same MBean server.
	 */
	private void init() {
		if (!isInitialised){
			// A null agent id asks for every MBean server created through MBeanServerFactory in
			// this JVM; reusing the first puts these beans beside any already there.
			ArrayList<MBeanServer> list = MBeanServerFactory.findMBeanServer(null);
			if (list.size()!=0){ 
				this.myServer = list.get(0);
				fLogger.println(fLogger.sLog, "Binding to mbean Domain : " + myServer.getDefaultDomain());
			}else{
				this.myServer = MBeanServerFactory.createMBeanServer("NirvanaEnterpriseServer");
				fLogger.println(fLogger.sLog, "Creating mbean Domain : " + myServer.getDefaultDomain());
			}
			isInitialised=true;
		}
	}
	
	/**
	 * 
	 * Start method will load the JMX sub components and start the services
	 * 
	 */
	public void start() {	
		if (!isStarted)	{
			fLogger.println("JMXServer: Starting service");
			init();
			try {
				// Each group is registered in its own try block catching Throwable, so one bad
				// bean is logged and the rest still register.
				try{
					myRealmStatus = new mRealmStatus();
					// With a null ObjectName the bean must supply its own name through the JMX
					// registration callback; stop() later unregisters it by getObjectName().
					myServer.registerMBean(myRealmStatus, null);
				}catch (Throwable t){
					fLogger.println(fLogger.sFailure, "Error while registering jmx realm status : " +t.getMessage());
					fLogger.println(fLogger.sFailure, t);
				}

				try{
					myClusterStatus = new mClusterStatus();
					myServer.registerMBean(myClusterStatus, null);
				}catch (Throwable t){
					fLogger.println(fLogger.sFailure, "Error while registering jmx cluster status : " +t.getMessage());
					fLogger.println(fLogger.sFailure, t);
				}

				// If iterating fails, the remaining channel lists are skipped and the error is
				// logged once; a single list's failure is logged with its full name and the loop
				// continues.
				try{
					Iterator<nChannelList> iter = tlr.getInstance().getChannels();
					while (iter.hasNext()){
						nChannelList l = iter.next();
						try{
							if (cJVMConfig.sEnableJMX){
								mNodeStatus.registerNode(l); 
							}
						}catch (Throwable t){
							fLogger.println(fLogger.sFailure, "Error while registering jmx channel / queue node " + l.getAttributes().getFullName() + " : " +t.getMessage());						
							fLogger.println(fLogger.sFailure, t);
						}
					}
				}catch (Exception t){
					fLogger.println(fLogger.sFailure, "Error while registering jmx channel / queue nodes : " +t.getMessage());						
					fLogger.println(fLogger.sFailure, t);
				}

				mJMXConfig[] beans = mJMXConfig.getAllConfigMBeans();

				for (int i = 0; i < beans.length; i++) {
					try{
						myServer.registerMBean(beans[i], null);
					}catch (Throwable t){
						fLogger.println(fLogger.sFailure, "Error while registering jmx config bean : " +t.getMessage());
						fLogger.println(fLogger.sFailure, t);
					}
				}

				
				Vector<mAdapterStatus> adapters = mAdapterStatus.getAdapters();
				for (int i = 0; i < adapters.size(); i++) {
					try{
						myServer.registerMBean(adapters.elementAt(i), null);
					}catch (Throwable t){
						fLogger.println(fLogger.sFailure, "Error while registering jmx adapter status : " +t.getMessage());
						fLogger.println(fLogger.sFailure, t);
					}
				}

				// Only a value longer than one character starts a connector, so an empty or
				// one-character setting skips it. A malformed URL raises MalformedURLException, an
				// IOException, and is logged here rather than by the outer catch.
				if (cJVMConfig.JMXServerURL.length() > 1){
					try{
						JMXServiceURL url = new JMXServiceURL(cJVMConfig.JMXServerURL);
						// A null environment map gives the connector its default settings.
						myConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url,null,myServer);
						myConnectorServer.start();
					} catch (IOException a){
						fLogger.println(fLogger.sFailure, "JMXServer unable to be loaded");
						fLogger.println(fLogger.sFailure, "JMXAgent Bind error: " + a.getMessage());
					}
				}					
			}
			catch(Exception e){
				// Reached by exceptions outside the guarded blocks, such as a runtime failure
				// while creating or starting the connector; the steps after the failing one are
				// skipped.
				fLogger.println(fLogger.sFailure, "JMXServer unable to be loaded");
				fLogger.println(fLogger.sFailure, "JMXAgent Start error: " + e.getMessage());			
			}

			// Set even after failures above, so a second start() will not retry; stop() must run
			// first.
			isStarted=true;
		}	
	}

	public void stop() {
		if (isStarted)	{
			fLogger.println("JMXServer: Stopping service");
			try {
				// An IOException while stopping the connector is logged and the bean cleanup below
				// still runs.
				if (myConnectorServer!=null){
					myConnectorServer.stop();
				}
			} catch (IOException e) {
				fLogger.println(fLogger.sFatal, e);	
			}
	
			if (myRealmStatus != null){
				try {
					// Not-found and registration errors are swallowed silently, so a bean whose
					// registration failed in start() does not block the rest of cleanup.
					myServer.unregisterMBean(myRealmStatus.getObjectName());
				} catch (InstanceNotFoundException e) {
				} catch (MBeanRegistrationException e) {
				}
				myRealmStatus = null;
			}
			
			if (myClusterStatus != null){
				try {
					myServer.unregisterMBean(myClusterStatus.getObjectName());
				} catch (InstanceNotFoundException e) {
				} catch (MBeanRegistrationException e) {
				}
				myClusterStatus = null;
			}
	
			// Channel and queue node beans are released through mNodeStatus itself rather than
			// through myServer here.
			mNodeStatus.closeAll();
	
			// Fetched again here, so the loop unregisters whatever the config registry holds at
			// stop time, not a list saved by start().
			mJMXConfig[] beans = mJMXConfig.getAllConfigMBeans();
	
			for (int i = 0; i < beans.length; i++) {
				try{
					myServer.unregisterMBean(beans[i].getObjectName());
				}catch (Throwable t){
					fLogger.println(fLogger.sFailure, "Error while unregistering jmx config bean : " +t.getMessage());						
					fLogger.println(fLogger.sFailure, t);
				}
			}
			mJMXConfig.clearAll();
			
			Vector<mAdapterStatus> adapters = mAdapterStatus.getAdapters();
			for (int i = 0; i < adapters.size(); i++) {
				try{
					myServer.unregisterMBean((adapters.elementAt(i)).getObjectName());
				}catch (Throwable t){
					fLogger.println(fLogger.sFailure, "Error while unregistering jmx adapter status : " +t.getMessage());						
					fLogger.println(fLogger.sFailure, t);
				}				
			}
			mAdapterStatus.clearAll();
			
		}
		// Outside the isStarted check, so calling stop() when not started only resets the flag.
		isStarted = false;
	}

}
