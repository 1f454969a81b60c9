/*
 * Brings the realm server up and down. start registers a fixed set of event handlers with the
 * dispatcher, sets the run flag and loads tlr state. It then picks a memory-manager delay, reads
 * the channel umask and builds driver configs from system properties or the default adapter
 * string. After that it creates, renames or reloads the local realm node and its ACL, reorders the
 * realm's connection details, and only then starts the tlr thread. stop clears the run flag and
 * closes tlr. processRealmName depends on loadInterfaceManager having filled the driver manager
 * and the static urls first.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;
import com.zalvavio.foundation.drivers.configuration.fLoopConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.configuration.fSocketConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fSecurityManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fNetworkIPResolve;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nAdapterManagementHandler;
import com.zalvavio.nirvana.server.handler.nChannelIteratorHandler;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.handler.nClusterManagementHandler;
import com.zalvavio.nirvana.server.handler.nDataStreamHandler;
import com.zalvavio.nirvana.server.handler.nDiagManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nFindAndSubscribeHandler;
import com.zalvavio.nirvana.server.handler.nKeepAliveEventHandler;
import com.zalvavio.nirvana.server.handler.nNamedObjectHandler;
import com.zalvavio.nirvana.server.handler.nOldSecurityEventHandler;
import com.zalvavio.nirvana.server.handler.nQueueEventHandler;
import com.zalvavio.nirvana.server.handler.nRemoteInterestHandler;
import com.zalvavio.nirvana.server.handler.nSchedulerHandler;
import com.zalvavio.nirvana.server.handler.nSecurityEventHandler;
import com.zalvavio.nirvana.server.handler.nServerEventHandler;
import com.zalvavio.nirvana.server.handler.nStatusEventHandler;
import com.zalvavio.nirvana.server.handler.nSubscriberHandler;
import com.zalvavio.nirvana.server.handler.nUnknownHandler;
import com.zalvavio.nirvana.server.handler.nUserEventHandler;
import com.zalvavio.nirvana.server.handler.nUserTXEventHandler;
import com.zalvavio.nirvana.server.handler.nZoneMembershipHandler;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Drives server startup and shutdown through the fApplicationControl start and stop calls; the
 * only state it keeps is the two static fields below.
 */
public class nBaseTask implements fApplicationControl
{	
	/**
	 * Fallback adapter list, comma separated. loadInterfaceManager uses it only when neither
	 * ADAPTER nor any ADAPTER_n property yields an address, so it has to be set before start runs.
	 */
	private static String sDefaultAdapter = null;
	
	public static void setsDefaultAdapter(String adaptor)
	{
		sDefaultAdapter = adaptor;
	}
	
	/**
	 * Public interface URLs taken from the driver manager at the end of loadInterfaceManager. The
	 * value is null until start reaches that point, and processRealmName passes it to a newly
	 * created realm node.
	 */
	private static String[] urls = null;
	
	public static String[] getURLs()
	{
		return urls;
	}
	
	public void start()
	{
		fLogger.log.report(fLogger.sLog,"Startup: Finalising Realm startup");
		nEventDispatcher eD = nEventDispatcher.getInstance();
		eD.addEventHandler( new nChannelMgntEventHandler() );
		eD.addEventHandler( new nServerEventHandler() );
		eD.addEventHandler( new nUserEventHandler() );
		eD.addEventHandler( new nUserTXEventHandler() );
		eD.addEventHandler( new nKeepAliveEventHandler() );
		eD.addEventHandler( new nStatusEventHandler() );
		eD.addEventHandler( new nQueueEventHandler() );
		eD.addEventHandler( new nAdapterManagementHandler() );
		eD.addEventHandler( new nSubscriberHandler() );
		eD.addEventHandler( new nChannelIteratorHandler() );
		eD.addEventHandler( new nNamedObjectHandler() );
		eD.addEventHandler( new nDiagManager() );
		eD.addEventHandler( new nSchedulerHandler() );
		eD.addEventHandler( new nClusterManagementHandler() );
		eD.addEventHandler( new nSecurityEventHandler() );
		eD.addEventHandler( new nOldSecurityEventHandler() );
		eD.addEventHandler( new nDataStreamHandler() );
		eD.addEventHandler( new nFindAndSubscribeHandler() );
		eD.addEventHandler( new nRemoteInterestHandler() );
		eD.addEventHandler( new nZoneMembershipHandler() );

		// The same nUnknownHandler instance is both registered as a handler and installed as the
		// dispatcher's fallback for events no other handler claims.
		nUnknownHandler h = new nUnknownHandler();
		eD.addEventHandler( h );
		eD.setUnknownHandler( h );

		// Raised before state loading and thread start; stop lowers it again before closing tlr.
		cConstants.sCanRunFlag = true;
 
		// State is loaded before drivers and realms are set up because processRealmName reads the
		// saved local realm name and realm node from this instance.
		tlr t_inst = tlr.getInstance();
		// LOAD STATE
		t_inst.loadState();
		
		
		// Memory model: 0 = small, 1 = medium, otherwise large
		final fMemoryManager mgr = fMemoryManager.getInstance();
		// getMemoryModel may be called twice here. Model 0 gets a scheduled delay of 5000, while
		// model 1 and every other value get 100.
		if( mgr.getMemoryModel() == 0 )
		{
			fLogger.log.report(fLogger.sLog, "Startup: Setting Server mode to Small Memory Mode");
			fMemoryManager.setScheduledDelay( 5000 );
		}
		else if( mgr.getMemoryModel() == 1 )
		{
			fLogger.log.report(fLogger.sLog, "Startup: Setting Server mode to Medium Memory Mode");
			fMemoryManager.setScheduledDelay( 100 );
		}
		else
		{
			fLogger.log.report(fLogger.sLog, "Startup: Setting Server mode to Large Memory Mode");
			fMemoryManager.setScheduledDelay( 100 );
		}
		
		
		loadUMask();
		
		cDriverManager iM = cDriverManager.getInstance();
		
		// This call can end the process with exit code 1 if no driver is configured, so realm
		// processing never runs without a driver.
		loadInterfaceManager( iM );
		
		processRealmName(iM);
		
		// Start the TLR thread
		t_inst.startTlrThread();		

	}
	
	private void loadUMask()
	{
		// The value is parsed as a decimal long. For example, CHANNELUMASK=12 sets CHANNEL_PUBLIC
		// to 12, while a value such as 0x0C fails to parse, is logged as a failure and leaves
		// CHANNEL_PUBLIC unchanged.
		if( System.getProperty("CHANNELUMASK") != null )
		{
			try
			{
				long mask = Long.parseLong(System.getProperty("CHANNELUMASK"));
				nChannelList.CHANNEL_PUBLIC = mask;
				fLogger.log.report(fLogger.sSecurity,"Startup: Setting default channel UMASK to "+mask);
			}
			catch( Exception e )
			{
				fLogger.log.report(fLogger.sFailure,"Startup: Unable to set umask "+System.getProperty("CHANNELUMASK"));
			}			
		}
	}
	
	private void loadInterfaceManager(cDriverManager iM)
	{
		Vector<Object> addrs = new Vector<Object>();
		// A single ADAPTER property takes precedence over the numbered ones and is added without
		// the fConnectionDetails test parse that ADAPTER_n values get.
		if( System.getProperty( "ADAPTER") != null )
		{
			addrs.add( System.getProperty( "ADAPTER" ) );
			fLogger.log.report( fLogger.sInformative, "Startup: Adding protocol "+System.getProperty( "ADAPTER") );
		}
		else
		{
			int cnt = 0;
			boolean doIt = true;
			// Numbered properties are read from ADAPTER_0 upward and the scan stops at the first
			// missing index. So ADAPTER_0 and ADAPTER_2 without ADAPTER_1 yield only ADAPTER_0.
			// Empty values are skipped without ending the scan, and values that fConnectionDetails
			// rejects are logged and dropped.
			while( doIt )
			{
				if( System.getProperty( "ADAPTER_"+cnt) != null )
				{
					String addr = System.getProperty( "ADAPTER_"+cnt);
					cnt++;
					if( addr.length()>0 )
					{
						try
						{
							new fConnectionDetails(addr);
							addrs.add(addr);
						}
						catch( Exception e )
						{
							fLogger.log.report( fLogger.sInformative, "Startup: Ignoring protocol "+addr );							
						}
					}
				}
				else
				{
					doIt = false;
				}
			}
		}
		if( addrs.size() == 0 && sDefaultAdapter != null)
		{
			if( sDefaultAdapter.contains( "," ))
			{
				StringTokenizer toks = new StringTokenizer(sDefaultAdapter, ",");
				while( toks.hasMoreElements())
				{
					addrs.add( toks.nextElement().toString().trim() );
				}
			}
			else
			{
				addrs.add(sDefaultAdapter);
			}
		}
		try
		{
			// Conversion only happens when the driver manager holds no drivers yet; otherwise the
			// collected addresses are not used.
			if( iM.size() == 0 )
			{
				fLogger.log.report(fLogger.sLog,"Startup: Converting parameter based driver configuration");
				for( int i=0;i<addrs.size();i++ )
				{
					fDriverConfig config = null;
					String str = addrs.elementAt(i).toString();

					String thisAddress = "";
					Map<String, String> props = new LinkedHashMap<String, String>();
					if( str.contains( "?" ))
					{
						String propsStr = str.substring( str.indexOf("?")+1);
						thisAddress = str.substring( 0, str.indexOf("?"));
						StringTokenizer toks = new StringTokenizer( propsStr, "&" );
						while( toks.hasMoreElements() )
						{
							String nxt = toks.nextElement().toString();
							int idx = nxt.indexOf( "=" );
							if( idx != -1 )
							{
								String key = nxt.substring( 0, idx );
								String value = nxt.substring( idx+1 );
								props.put( key, value );
							}
						}
					}
					else
					{
						thisAddress = str;
					}
					
					// This parse is outside the per-protocol try blocks, so an exception here goes
					// to the outer catch, which logs it and converts none of the remaining
					// addresses.
					fConnectionDetails details = new fConnectionDetails( thisAddress );
					// The driver key is obtained from the driver manager for this protocol's
					// string before the config is built, and each config constructor below
					// receives it except the loop one.
					String key = iM.nextKey( fConnectionDetails.getProtocolString( details.getType() ) );
					
					// Each case swallows construction failures, leaving config null so the address
					// is skipped silently; protocol types not listed here are skipped as well.
					switch( details.getType() )
					{
					case fConnectionDetails.s_nsp:
						try
						{
							config = new fSocketConfig( key, details.getHost(), details.getPort() );
						}
						catch( Exception e )
						{
						}
						break;
					case fConnectionDetails.s_nsps:
						try
						{
							config = new fSSLConfig( key, details.getHost(), details.getPort() );
						}
						catch( Exception e )
						{
						}
						break;
					case fConnectionDetails.s_nhp:
						try
						{
							config = new fHTTPConfig( key, details.getHost(), details.getPort() );
						}
						catch( Exception e )
						{
						}
						break;			
					case fConnectionDetails.s_nhps:
						try
						{
							config = new fHTTPSConfig( key, details.getHost(), details.getPort() );
						}
						catch( Exception e )
						{
						}
						break;					
					case fConnectionDetails.s_loop:
						try
						{
							config = new fLoopConfig();
						}
						catch( Exception e )
						{
						}
						break;
						
					case fConnectionDetails.s_mlt:
						try
						{
							fMulticastConfig mcconfig = new fMulticastConfig( key, "127.0.0.1", 0, true );
							mcconfig.setAllowLoopback( true );
							mcconfig.setMulticastAddress( details.getHost() );
							mcconfig.setMulticastUse( (byte) 0 );
							config = mcconfig;
						}
						catch( Exception e )
						{
						}			               
						break;
						
					// Shared memory takes the parsed host, the fixed sizes 100000 and 10240
					// (1024*10) and the file part of the address as base directory, and is marked
					// to start automatically.
					case fConnectionDetails.s_shm:
						try
						{
							// Convert sharefile
							fSharedMemoryConfig smconfig = new fSharedMemoryConfig( key, details.getHost(), 100000 , 1024*10);
							smconfig.setBaseDirectory( details.getFile());
							config = smconfig;
							config.setAutoStart( true );
						}
						catch( Exception e )
						{
						}	
						break;
						
					default:
						break;
					}
					if( config != null )
					{
						for( Map.Entry<String, String> e : props.entrySet() )
						{
							String keyp = e.getKey();
							String value = e.getValue();
							// buffersize sets both read and write buffer sizes on base driver
							// configs and the buffer size on shared memory configs. A non-integer
							// value is ignored, leaving the defaults.
							if( keyp.equalsIgnoreCase( "buffersize" ))
							{
								try
								{
									int buflen = Integer.parseInt(value);
									if( config instanceof fBaseDriverConfig )
									{
										((fBaseDriverConfig) config).setReadBufferSize( buflen );
										((fBaseDriverConfig) config).setWriteBufferSize( buflen );
									}
									if( config instanceof fSharedMemoryConfig )
									{
										((fSharedMemoryConfig) config).setBufferSize( buflen );
									}
								}
								catch( NumberFormatException e1 )
								{
								}
							}
							// Boolean.parseBoolean returns true only for a case-insensitive
							// "true", so enablenio=yes turns NIO off on base driver configs.
							if( keyp.equalsIgnoreCase( "enablenio" ))
							{
								try
								{
									boolean value2 = Boolean.parseBoolean( value );
									if( config instanceof fBaseDriverConfig )
									{
										((fBaseDriverConfig) config).setAllowNIO( value2 );
									}
								}
								catch( NumberFormatException e1 )
								{
								}
							}
						}
						config.remove(config.getEveryone());
						// Add embedded plugins
						if( cConstants.sFirstTimeRun && config instanceof fHTTPConfig )
						{
							// Only on a first run, each HTTP config gets one embedded File Plugin
							// mounted at "/" with an empty parameter table.
							fHTTPConfig httpConfig = (fHTTPConfig) config;
							Vector<fPluginConfig> plugins = new Vector<fPluginConfig>();
							Hashtable params = new Hashtable();
							fPluginConfig plugin = new fPluginConfig("File Plugin", "/", params);
							plugins.add( plugin );							
							httpConfig.setPlugin(plugins);
						}
						
						iM.add( config );
					}
				}
			}
		}
		catch(Exception e1 )
		{
			fLogger.log.report(fLogger.sFailure,e1);
		}
		// The process exits with code 1 when no driver exists after conversion, including when the
		// outer catch stopped conversion before anything was added.
		if( iM.size() == 0 )
		{
			System.out.println("Startup: No protocols specified. Unable to start. Please check configuration");
			System.exit(1);

		}
		urls = iM.getPublicInterfaces();
	}
		
	private void processRealmName(cDriverManager iM)
	{
		// Get hold of TLR
		tlr t_inst = tlr.getInstance();
		
		// The configured realm name is compared case-insensitively with the name saved in tlr. A
		// null or empty saved name takes the first-initialisation branch below.
		String realmName = nEnvironmentTask.getRealmName();
		String localRealm = t_inst.getLocalRealm();
		if (localRealm != null && localRealm.length() > 0)
		{
			if (!localRealm.equalsIgnoreCase(realmName))
			{
				fLogger.log.report(fLogger.sLog,"Startup: Realm renamed from "+localRealm + " to "+realmName);
				// Rename path: the old realm node is dropped and a new one is built under the new
				// name with everyone granted 256, then mounted at "/". The saved local name
				// switches to the new one even if building the node threw.
				t_inst.remove_nRealm(localRealm); 

				localRealm = realmName;
				try
				{
					Iterator i = iM.getAdapters();
					String address = "127.0.0.1";
					if( iM.size() > 0 )
					{
						address = ((nDriverStatus)i.next()).getConfig().getAdapter();
						if( address.equalsIgnoreCase( "0.0.0.0" ))
						{
							address = "127.0.0.1";
						}
					}
					fSecurityManager.getInstance().init(address);
					nSecureRealm node = new nSecureRealm(realmName, iM.getPublicInterfacesDetails());

					// Add Group and user on top level
					node.add(fSecurityManager.getInstance().getDefaultSuperUser(),fSecurityManager.getInstance().getEveryoneGroup(),256L);
					
					// Add the renamed node 
      					t_inst.add_nRealm(realmName, node);
					
       					
					node.setMountPoint( "/" );
				}
				catch (Exception e)
				{
					fLogger.log.report(fLogger.sFailure,e);			
				}
				
				t_inst.setLocalRealm(realmName);
			}
			else
			{
				fLogger.log.report(fLogger.sLog,"Startup: Realm restarted for "+realmName);
				// Restart path: a fresh node with a superuser entry is built only as a template.
				// Its ACL entries are copied into the stored realm's ACL for subjects that have no
				// entry yet, and existing entries are left unchanged.
				nSecureRealm node = new nSecureRealm();
				fAclList childACL = node.getACL();
				fAclList localACL = t_inst.get_nRealm(localRealm).getACL();
				try
				{
					node.add(fSecurityManager.getInstance().getDefaultSuperUser(),fSecurityManager.getInstance().getDefaultSuperUser(), -1L, true);
				}
				catch( Exception e2)
				{
				}
				// The template ACL is locked while it is iterated; the stored realm's ACL is
				// modified inside the same block.
				synchronized(childACL )
				{
					Iterator i = childACL.getIterator();
					while( i.hasNext() )
					{
						fAclEntry e = (fAclEntry) i.next();
						if( localACL.get(e.getSubject()) == null )
						{
							try
							{
								localACL.add(e);
							}
							catch( Exception e1 )
							{
							}
						}
					}
				}				
			}
		}
		else
		{
			// create top level 
			fLogger.println(fLogger.sLog,"Startup: Realm initializing for "+realmName);
			try
			{
				Iterator i = iM.getAdapters();
				
				String address = "127.0.0.1";
				if( iM.size() > 0 )
				{
					address = ((nDriverStatus)i.next()).getConfig().getAdapter();
					if( address.equalsIgnoreCase( "0.0.0.0" ))
					{
						address = "127.0.0.1";
					}
				}
					
				fSecurityManager.getInstance().init(address);				
				nSecureRealm node = new nSecureRealm(realmName, urls);
				
				// Everyone is granted 256 only when the new node has no entry for that group or
				// the entry's privileges are 0, so a non-zero grant set by the node constructor is
				// kept.
				fAclEntry ae = node.getACL().find( fSecurityManager.getInstance().getEveryoneGroup() );
				if( ae == null || ae.getPriv() == 0 )
				{
					node.add(fSecurityManager.getInstance().getDefaultSuperUser(),fSecurityManager.getInstance().getEveryoneGroup(),256L);
				}
				
				// A newly initialised realm gets a null mount point, whereas a renamed realm is
				// mounted at "/".
				node.setMountPoint( null );
				t_inst.add_nRealm(realmName, node);
				localRealm = realmName;
			}
			catch (Exception e)
			{
				fLogger.log.report(fLogger.sFailure,e);
			}
			t_inst.setLocalRealm(realmName);
			fLogger.log.report(fLogger.sLog,"Startup: Realm initialized for "+realmName);
		}
		// Refresh the public connection details of the local realm
		t_inst.get_nRealm(localRealm).setConnectionsDetails(cDriverManager.getInstance().getPublicInterfacesDetails());
		// The local realm name is reset after the connection details are refreshed so that the ACL
		// lookup and network translation below resolve the same node.
		t_inst.setLocalRealm(localRealm);
		
		// Reload the admin list from the realm ACL
		reloadSuperUserList( t_inst.get_nRealm(t_inst.getLocalRealm() ));

		// Translate the local network addresses
		networkTransalation();
		// Set again after translation so that the local realm name is still the value decided
		// above once this method returns.
		t_inst.setLocalRealm(localRealm);	
	}
	
	// Network Translation
	private void networkTransalation()
	{
		// The local node's connections are translated by fNetworkIPResolve, extended with alias
		// addresses and then stored back in a fixed protocol order.
		fLogger.println(fLogger.sLog,"Startup: Scanning local network adaptors and configuring network settings");
	
		nSecureRealm n = tlr.getInstance().getLocalRealmNode();
		Vector conns = fNetworkIPResolve.translateConnections(n.getConnections());
		
		// Add any custom advertised addresses
		Iterator iterator = cDriverManager.getInstance().getAdapters();
		while( iterator.hasNext() )
		{
			fDriverConfig config = ((nDriverStatus) iterator.next()).getConfig();
			if( config instanceof fBaseDriverConfig )
			{
 				fBaseDriverConfig adaptorConfig = (fBaseDriverConfig) config;
 				if( adaptorConfig.getAlias() != null && adaptorConfig.getAlias().trim().length() > 0 )
 				{
 					String address = adaptorConfig.getAlias();
 					String connectionString = adaptorConfig.getProtocol() + "://" + address + "/:" + adaptorConfig.getPort();			
 					try
 					{
 						if( adaptorConfig.isAllowInterRealm() || adaptorConfig.canAdvertise())
 						{
 							fConnectionDetails details = new fConnectionDetails(connectionString);
 							details.setAllowForInterRealm(adaptorConfig.isAllowInterRealm());
 							details.setAdvertise(adaptorConfig.canAdvertise());
 							details.setClientConnectFlag(adaptorConfig.isAllowClientConnections());
 							
 							conns.addElement(details);
 						}
 					}
 					catch (IOException e)
 					{
 						
 					}
 				}
			}
		}
		
		// Ordering of connection details based on protocol
		int[] protocolList = {0, 2, 3, 1, 12, 13};
		// Connections are copied in the order of the types in protocolList, with the original
		// order kept within each type. The array is sized to every connection, so types [1, 0, 5]
		// produce [type 0, type 1, null].
		fConnectionDetails[] details = new fConnectionDetails[conns.size()];
		int detailsCount = 0;
		for( int i=0;i<protocolList.length;i++ )
		{
			int idx = 0;
			// idx advances only when nothing was removed, because removeElementAt shifts the later
			// elements down into the current slot.
			while( idx < conns.size() )
			{
				fConnectionDetails cDetails = (fConnectionDetails) conns.elementAt(idx);
				if( cDetails.getType() == protocolList[i])
				{
					details[detailsCount++] = cDetails;
					conns.removeElementAt(idx);
				}
				else
				{
					idx++;
				}
			}
		}
		
		// Set the correct addresses for this node and add all Interface managed addresses to it (HTTPS, SSL etc)
		n.setConnectionsDetails(details);
	}

	// Stop procedure
	public void stop()
	{
		// The run flag is cleared before tlr.close writes the state files.
		fLogger.log.report(fLogger.sLog,"Shutdown: Closing all Realm Server Daemon processes");
		cConstants.sCanRunFlag = false;

		// Write the state files
		fLogger.log.report(fLogger.sLog,"Shutdown: Saving Realm Server state");
		tlr.getInstance().close();
	}
	
	// Synchronises the admin list with the realm ACL: adds subjects holding the admin bit (8),
	// removes users that no longer hold it
	private void reloadSuperUserList( nSecureRealm node )
	{
		// Bit 8 is tested on each ACL entry. A privilege of 264 (256 + 8) adds the subject unless
		// an admin with the same name exists, compared case-insensitively, while 256 alone
		// triggers the removal branch.
		Vector admins = fSecurityManager.getInstance().getAdmins();
		fAclList acl = node.getACL();
		synchronized( acl )
		{
			Iterator i = acl.getIterator();
			while( i.hasNext() )
			{
				fAclEntry ae = (fAclEntry)i.next();
				if( (ae.getPriv() & 8L) != 0)
				{
					boolean exists = false;
					for( int j=0;j<admins.size();j++ )
					{
						if( ((fSubject)admins.elementAt(j)).getName().equalsIgnoreCase( ae.getSubject().getName()))
						{
							exists = true;
							break;
						}
					}
					if( !exists )
					{
						admins.add(ae.getSubject());
					}
				}
				else
				{
					for( int j=0;j<admins.size();j++ )
					{
						fSubject subject = (fSubject) admins.elementAt(j);
						// Only compare users, not groups
						if( !(subject.isGroup() || ae.getSubject().isGroup()) )
						{
							// The removal branch compares first principals, not getName as the add
							// branch does, and removes only the first matching admin user; groups
							// on either side are never removed here.
							String name1 = subject.getPrincipals().elementAt(0).toString();
							String name2 = ae.getSubject().getPrincipals().elementAt(0).toString();
							
							if( name1.equalsIgnoreCase(name2))
							{
								admins.removeElementAt(j);
								break;			
							}
						}
					}
				}
			}
		}
	}
		
}
