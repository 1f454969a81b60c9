/*
 * Handles admin requests about the server's network adapters: adding, modifying and deleting them,
 * starting, stopping, pausing and resuming them, listing them, and listing registered plugin
 * configurations. registerForEvents builds four nested handlers, and each one registers itself
 * with the dispatcher for one event type in its constructor; the outer handleEvent does no work.
 * Each nested handler first checks that the caller's subject holds realm admin permission on the
 * local realm node, and otherwise replies with an nSecurity event carrying the request id. The
 * adapter handlers act through the cDriverManager singleton held by the outer instance, and a
 * completed manage request also republishes the realm's public interface details.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.nAdmin.events.nControlAdapters;
import com.zalvavio.nirvana.nAdmin.events.nGetAdapters;
import com.zalvavio.nirvana.nAdmin.events.nManageAdapters;
import com.zalvavio.nirvana.nAdmin.events.nPluginRequest;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nPluginDetails;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.namespace.nRealmConnectionManager;
import com.zalvavio.nirvana.server.plugins.nPlugin;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

import java.util.Iterator;
import java.util.Vector;

/**
 * Adapter manager which handles adapter commands
 */
public final class nAdapterManagementHandler extends nHandler
{
    /**
     * Driver manager that owns the adapters
     */
    private final cDriverManager myManager;

	/**
	 * Adapter manager constructor
	 */
	public nAdapterManagementHandler()
	{
	    // Fetched once and shared by the three inner (non-static) handlers through their enclosing
	    // instance.
	    myManager = cDriverManager.getInstance();
	}

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.server.handler.nHandler#registerForEvents(com.zalvavio.nirvana.server.handler.nEventDispatcher)
     */
    public void registerForEvents(nEventDispatcher dispatcher)
	{
	    fLogger.log.report(fLogger.sSuccess,"Registering Adapter Management Handler");
		// The handler objects are not stored here; each constructor hands itself to the
		// dispatcher, so constructing them is the whole registration.
		new ControlAdapter(dispatcher);
		new ManageAdapter(dispatcher);
		new GetAdapter(dispatcher);
		new GetPluginConfiguration(dispatcher);
	}

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.server.handler.nHandler#handleEvent(com.zalvavio.nirvana.server.nRequestHandler, com.zalvavio.nirvana.base.events.nEvent, long)
     */
    public boolean handleEvent(nRequestHandler connection, nEvent request, long timeout)
    {
        // Returns false without acting, because every adapter event is dispatched to the nested
        // handlers registered above.
        return false;
    }

    /**
	 * ManageAdapter handler for adding, deleting and modifying adapters.
	 */	
	protected final class ManageAdapter extends nHandler
	{	
		/**
		 * Constructor for the ManageAdapter event handler.
		 * @param dispatcher Event dispatcher to use
		 */
		public ManageAdapter(nEventDispatcher dispatcher)
		{
			// Registration happens in the constructor, so this object is live for MANAGE_ADAPTER
			// as soon as it is built.
			dispatcher.addEventHandler(nEventFactory.MANAGE_ADAPTER, this, "Add/Del/Mod adapters");
		}

        /**
         * Left empty because the constructor has already registered this handler.
         */
        public void registerForEvents(nEventDispatcher dispatcher)
        {
        }
        
        /**
         * Returns true once the command switch completes without throwing, even if the later realm
         * update or the reply then throws; a refused or failed request returns false.
         */
        public boolean handleEvent(nRequestHandler connection, nEvent request, long timeout)
		{
            boolean handled = false;
			nManageAdapters adapters =(nManageAdapters) request;
			fBaseConnection conn = connection.getConnection();
			
			if (aTlr.getLocalRealmNode().check(connection.getConnection().getSubject(), nSecureRealm.REALM_ADMIN))
			{
				try
				{
					// Adding (command 0), deleting (command 1) and modifying (command 2) are refused in
					// a cloudy realm.
					int command = adapters.getCommand();
					// Returns false without touching the manager; because this is inside the try,
					// a failed security reply lands in the catch below, which echoes the original
					// request.
					if(cConstants.isCloudyRealm() && command >= 0 && command <= 2)
					{
						//security audit
						nSecurity security = new nSecurity("SECURITY: No privilege for attempted operation:"+connection.getConnection().getSubject().toString()+" Operation : "+"ManageAdapters",adapters.getRequestId());
						sendReply(connection.getConnection(), security);
						return false;
					}
					switch(command)
					{
						case nManageAdapters.ADD:
							fDriverConfig driver = adapters.getConfig();
							// The manager derives the adapter name from its protocol, overwriting
							// any name the client sent, and this must happen before add so the
							// adapter is stored under that key.
							driver.setName(myManager.nextKey(driver.getProtocol()));
							myManager.add(driver);
                            // Missing HTTPS keystore and truststore settings are filled from the
                            // JVM's standard javax.net.ssl system properties; this happens after
                            // add has been called with the same config object.
                            if (driver instanceof fHTTPSConfig)
                            {
                                fHTTPSConfig httpsCfg = (fHTTPSConfig) driver; 
                                // A null and a zero-length value are treated alike; if the system
                                // property is unset, getProperty returns null and the setting
                                // stays empty.
                                if ((httpsCfg.getKeyStore()==null)||(httpsCfg.getKeyStore().length()==0))
                                {
                                    httpsCfg.setKeyStore(System.getProperty("javax.net.ssl.keyStore"));
                                }
                                if ((httpsCfg.getTrustStore()==null)||(httpsCfg.getTrustStore().length()==0))
                                {
                                    httpsCfg.setTrustStore(System.getProperty("javax.net.ssl.trustStore"));
                                }
                                if ((httpsCfg.getKeyStorePassword()==null)||(httpsCfg.getKeyStorePassword().length()==0))
                                {
                                    httpsCfg.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
                                }
                                if ((httpsCfg.getTrustStorePassword()==null)||(httpsCfg.getTrustStorePassword().length()==0))
                                {
                                    httpsCfg.setTrustStorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
                                }
                            }
                            else if (driver instanceof fSSLConfig)
                            {
                                fSSLConfig sslCfg = (fSSLConfig) driver; 
                                if ((sslCfg.getKeyStore()==null)||(sslCfg.getKeyStore().length()==0))
                                {
                                    sslCfg.setKeyStore(System.getProperty("javax.net.ssl.keyStore"));
                                }
                                if ((sslCfg.getTrustStore()==null)||(sslCfg.getTrustStore().length()==0))
                                {
                                    sslCfg.setTrustStore(System.getProperty("javax.net.ssl.trustStore"));
                                }
                                if ((sslCfg.getKeyStorePassword()==null)||(sslCfg.getKeyStorePassword().length()==0))
                                {
                                    sslCfg.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
                                }
                                if ((sslCfg.getTrustStorePassword()==null)||(sslCfg.getTrustStorePassword().length()==0))
                                {
                                    sslCfg.setTrustStorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
                                }
                            }
                            // Auto-start is skipped for multicast adapters, and the status read
                            // after starting is copied into the reply so the client sees the
                            // outcome.
                            if (driver.getAutoStart())
                            {
                                if ((driver instanceof fMulticastConfig) == false)
                                {
                                    myManager.start(driver.getName());
                                    // adapters.getConfig() is the same object as driver, so this
                                    // lookup uses the name assigned above.
                                    nDriverStatus status = myManager.getDriverStatus(adapters.getConfig().getName());
                                    if (status!=null)
                                    {
                                        adapters.setStatus(status.getStatus());
                                    }
                                }
                            }
                            // The audit line records user@host of the caller, the new adapter name
                            // and a create action.
                            if (fAudit.log.willAudit(fAudit.sInterface))
                            {
                                fAudit.log.audit(conn.getSubject().getUser()+"@"+conn.getSubject().getHost(),driver.getName(),fAudit.sInterface,fAudit.sCreate);
                            }
							break;
						case nManageAdapters.MOD:
							// Audited before the change is applied, so a modification that later
							// fails is still recorded.
							if (fAudit.log.willAudit(fAudit.sInterface))
	                        {
	                            fAudit.log.audit(conn.getSubject().getUser()+"@"+conn.getSubject().getHost(),adapters.getConfig().getName(),fAudit.sInterface,fAudit.sModify);
	                        }
							boolean skipStart = false;
							// Multicast adapters are never stopped, restarted or given a status in
							// the reply.
							if ((adapters.getConfig() instanceof fMulticastConfig))
							{
							    skipStart = true;
							}
							
							boolean restart = skipStart==false;
							if (restart)
							{
                                // The adapter must already be known to the manager. A null status
                                // throws, and the catch below logs it and echoes the request.
                                restart = (myManager.getDriverStatus(adapters.getConfig().getName()).getStatus()==1);
                                if (restart)
                                {
                                    myManager.stop(adapters.getConfig().getName());
                                }
							}
							myManager.mod(adapters.getConfig());
							// Fixed half-second pause after applying the new config, taken on the
							// handling thread before any restart.
							Thread.sleep(500);
                            if (restart)
                            {
                                myManager.start(adapters.getConfig().getName());
                                // Up to 10 more start calls follow, one second apart, so the wait
                                // for a running adapter is capped at about ten seconds; after that
                                // the code carries on and reports whatever status the manager has.
                                int tries = 0;
                                while ((myManager.isRunning(adapters.getConfig().getName()) == false) && (tries < 10))
                                {
                                    Thread.sleep(1000);
                                    myManager.start(adapters.getConfig().getName());
                                    tries++;
                                }
                            }
                            // The status is reported for every non-multicast adapter, whether it
                            // was restarted or not.
                            if (skipStart == false)
                            {
                                adapters.setStatus(myManager.getDriverStatus(adapters.getConfig().getName()).getStatus());
                            }
							break;
						case nManageAdapters.DEL:
						    if (fAudit.log.willAudit(fAudit.sInterface))
	                        {
	                            fAudit.log.audit(conn.getSubject().getUser()+"@"+conn.getSubject().getHost(),adapters.getConfig().getName(),fAudit.sInterface,fAudit.sDelete);
	                        }
							// The adapter is stopped before it is removed from the manager.
							myManager.stop(adapters.getConfig().getName());
							myManager.del(adapters.getConfig());
							break;
					}
					// Also reached when the command matches no case, so an unknown command still
					// refreshes the realm and echoes the request.
					handled = true;
					// The realm node's published connection details are rebuilt from the manager's
					// public interfaces, then the local realm is set again and handed to the realm
					// connection manager so the new interface list is propagated.
					nSecureRealm realm = aTlr.getLocalRealmNode();
					realm.setConnectionsDetails(myManager.getPublicInterfacesDetails());
					aTlr.setLocalRealm(aTlr.getLocalRealm());
					nRealmConnectionManager.getInstance().updateRealm(realm);
					sendReply(connection.getConnection(), adapters);
				}
				catch (Exception e)
				{
					// On any failure the error is logged and the request is echoed so the caller
					// gets an answer. The method returns false.
					fLogger.println(fLogger.sSuccess, e);
					try
					{
						// Echoing the unchanged request gives the caller an answer even after a
						// failure; a failed reply here is only logged.
						sendReply(connection.getConnection(), adapters);
					}
					catch (Exception ex)
					{
						fLogger.println(fLogger.sSuccess, ex);
					}
				}
			}
			else
			{
			    //security audit
                nSecurity security = new nSecurity("SECURITY: No privilege for attempted operation:"+connection.getConnection().getSubject().toString()+" Operation : "+"ManageAdapters",adapters.getRequestId());
                // Non-admin callers get a security event carrying the request id, and the method
                // returns false.
                try
                {
                    sendReply(connection.getConnection(), security);
                }
                catch (Exception e)
                {
                    fLogger.println(fLogger.sSuccess,e);
                }
			}
			
			return handled;
		}
	}
	

	/**
	 * ControlAdapter handler for commanding adapters.
	 */
	protected final class ControlAdapter extends nHandler
	{	
		/**
		 * Constructor for the ControlAdapter event handler.
		 * @param dispatcher Event dispatcher to use
		 */
		public ControlAdapter(nEventDispatcher dispatcher)
		{
			// Registers for CONTROL_ADAPTER as soon as the object is constructed.
			dispatcher.addEventHandler(nEventFactory.CONTROL_ADAPTER, this, "Start/Stop adapters");
		}

		
        /**
         * Empty because registration is done in the constructor.
         */
        public void registerForEvents(nEventDispatcher dispatcher)
        {
        }
        
		/**
		 * Returns true only when the command ran and the reply was sent; refusals and failures
		 * return false.
		 */
		public boolean handleEvent(nRequestHandler connection, nEvent request, long timeout)
		{
            boolean handled = false;
			nControlAdapters adapters =(nControlAdapters) request;
			// In a cloudy realm every control command is refused, before the permission check is
			// made; a failure sending this refusal is ignored without logging.
			if(cConstants.isCloudyRealm())
            {
			    //security audit
                nSecurity security = new nSecurity("SECURITY: No privilege for attempted operation:"+connection.getConnection().getSubject().toString()+" Operation : "+"ManageAdapters",adapters.getRequestId());
			    try
                {
                    sendReply(connection.getConnection(), security);
                }
                catch (Exception e)
                {
                }
                return false;
            }
			fBaseConnection conn = connection.getConnection();
			
			// Only callers with realm admin permission reach the manager calls below.
			if (aTlr.getLocalRealmNode().check(connection.getConnection().getSubject(), nSecureRealm.REALM_ADMIN))
			{
				try
				{
					switch(adapters.getCommand())
					{
						case nControlAdapters.STOP:
							// Stop and start are audited; pause and resume are not.
							if (fAudit.log.willAudit(fAudit.sInterface))
			                {
			                    fAudit.log.audit(conn.getSubject().getUser()+"@"+conn.getSubject().getHost(),adapters.getName(),fAudit.sInterface,fAudit.sStop);
			                }
							myManager.stop(adapters.getName());
							break;
						case nControlAdapters.START:
						    if (fAudit.log.willAudit(fAudit.sInterface))
		                    {
		                        fAudit.log.audit(conn.getSubject().getUser()+"@"+conn.getSubject().getHost(),adapters.getName(),fAudit.sInterface,fAudit.sStart);
		                    }
							myManager.start(adapters.getName());
							// A null status here throws, and the catch echoes the request
							// unchanged.
							int status = myManager.getDriverStatus(adapters.getName()).getStatus();
							// When the status read after starting equals 3, the command field of
							// the echoed request is set to 4, which is how this path reports that
							// outcome to the client.
							if (status == 3)
							{
								adapters.setCommand(4);
							}
							break;
						case nControlAdapters.PAUSE:
							myManager.pause(adapters.getName());
							break;
						case nControlAdapters.RESUME:
							myManager.resume(adapters.getName());
							break;
					}
                    // The request itself, possibly with a changed command, is sent back as the
                    // reply.
                    sendReply(connection.getConnection(), adapters);
                    handled=true;
				}
				catch (Exception e)
				{
					fLogger.println(fLogger.sSuccess, e);
					// After a failure the request is still echoed so the caller gets an answer,
					// and handled stays false.
					try
                    {
                        sendReply(connection.getConnection(), adapters);
                    }
					catch (Exception ex)
                    {
                        fLogger.println(fLogger.sSuccess, ex);
                    }
				}
			}
			else
			{
			    //security audit
                nSecurity security = new nSecurity("SECURITY: No privilege for attempted operation:"+connection.getConnection().getSubject().toString()+" Operation : "+"ManageAdapters",adapters.getRequestId());
                try
                {
                    sendReply(connection.getConnection(), security);
                }
                catch (Exception e)
                {
                    fLogger.println(fLogger.sSuccess,e);
                }
			}
			return handled;
		}
	}

	/**
	 * GetAdapter handler for returning adapters.
	 */
	protected final class GetAdapter extends nHandler
	{	
		/**
		 * Constructor for the GetAdapter event handler.
		 * @param dispatcher Event dispatcher to use
		 */
		public GetAdapter(nEventDispatcher dispatcher)
		{
			// Registers for GET_ADAPTER as soon as the object is constructed.
			dispatcher.addEventHandler(nEventFactory.GET_ADAPTER, this, "Get adapters");
		}

        
        /**
         * Empty because the constructor has already registered this handler.
         */
        public void registerForEvents(nEventDispatcher dispatcher)
        {
        }
        
		public boolean handleEvent(nRequestHandler connection, nEvent request, long timeout)
		{
			// Always returns false, whether the adapters were sent or the caller was refused.
			nGetAdapters adapters =(nGetAdapters) request;

			if (aTlr.getLocalRealmNode().check(connection.getConnection().getSubject(), nSecureRealm.REALM_ADMIN))
			{
				// Copies the manager's iterator into a Vector, so the reply holds the adapters
				// present at the time of this call.
				Vector retVal = new Vector();
				Iterator iter = myManager.getAdapters();
				while (iter.hasNext())
				{
					retVal.addElement(iter.next());
				}
				adapters.setAdapters(retVal);
				
				try
				{
					sendReply(connection.getConnection(), adapters);
				}
				catch (Exception e)
				{
					// A failed reply is logged and no retry is made.
					fLogger.println(fLogger.sSuccess, e);
				}
			}
			else
			{
			    //security audit
                nSecurity security = new nSecurity("SECURITY: No privilege for attempted operation:"+connection.getConnection().getSubject().toString()+" Operation : "+"GetAdapters",adapters.getRequestId());
                try
                {
                    sendReply(connection.getConnection(), security);
                }
                catch (Exception e)
                {
                    fLogger.println(fLogger.sSuccess,e);
                }
			}
			// The outcome is not reported through the return value.
			return false;
		}
	}
	
	
	/**
	 * Static nested class, so it has no access to myManager and reads plugins from the static
	 * nPluginManager instead.
	 */
	protected static final class GetPluginConfiguration extends nHandler
	{
		public GetPluginConfiguration(nEventDispatcher dispatcher)
		{
			// Registers for GET_PLUGIN as soon as the object is constructed.
			dispatcher.addEventHandler(nEventFactory.GET_PLUGIN, this, "Get Plugin Configuration");
		}

		public void registerForEvents(nEventDispatcher dispatcher)
		{
		}

		public boolean handleEvent(nRequestHandler connection, nEvent request, long timeout)
		{
			// The cast comes first so the refusal branch can read the request id.
			nPluginRequest req = (nPluginRequest)request;

			if (aTlr.getLocalRealmNode().check(connection.getConnection().getSubject(), nSecureRealm.REALM_ADMIN))
			{
				
				req = (nPluginRequest)request;
                Vector retVal = nPluginManager.getRegisteredPlugins();
				// With no registered plugins, setConfiguration is not called and the request goes
				// back as it was received.
				if (retVal.size()>0)
			    {
					Vector plugins = new Vector();
					for (int i=0; i<retVal.size(); i++)
					{
						nPlugin plugin = (nPlugin)retVal.elementAt(i);
						// Each registered plugin is reduced to its name, description and
						// configuration names for the reply.
						plugins.addElement(new nPluginDetails(plugin.getName(), plugin.getDescription(), plugin.getConfigurationNames()));
					}
			    	req.setConfiguration(plugins);
			    }
					
				try
				{
					sendReply(connection.getConnection(), req);
				}
				catch (Exception e)
				{
					fLogger.println(fLogger.sSuccess, e);
				}
			}

			else
			{
				// security audit
				nSecurity security = new nSecurity("SECURITY: No privilege for attempted operation:"+connection.getConnection().getSubject().toString()+" Operation : "+"GetPluginConfiguration",req.getRequestId());
				try
				{
					sendReply(connection.getConnection(), security);
				}
				catch (Exception e)
				{
					 fLogger.println(fLogger.sSuccess,e);
				}
			}

			// Always returns false, whichever branch ran.
			return false;
		}
	}

	
}
