/*
 * Decides, for each accepted client connection, whether the local server handles it or a
 * ClientProxy forwards it to a remote name. Each accept first reloads the forwarding rules from a
 * properties file. It then matches the client's subject against those rules. A registered virtual
 * lookup takes precedence when the client carries a virtualRealm credential. One shared instance
 * also holds the single throughput listener that ClientProxy reads to shape, cap and report
 * traffic.
 */
package com.zalvavio.nirvana.server.proxyHandler;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fCredential;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.nAdmin.nForwardUserConfig;
import com.zalvavio.nirvana.server.nClientConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

public class ClientAcceptHandler implements fAcceptHandler
{
	/**
	 * Shared instance that ClientProxy asks for the throughput listener; building it already loads
	 * the rules once.
	 */
	private final static ClientAcceptHandler myProxyForwarder = new ClientAcceptHandler();
	/**
	 * Rules keyed by the full subject@host key as written in the file, so lookups must build
	 * exactly the same string to match.
	 */
	private final LinkedHashMap<String, nForwardUserConfig> props = new LinkedHashMap<String, nForwardUserConfig>();
	private VirtualLookUpInterface virtualHash;
	private ClientProxyDataThroughputListener closeListener;
	/**
	 * Length of the rules file at the last load; zero until then, so any non-empty file is read on
	 * the first reload.
	 */
	private long myFileLen;
	
	public static ClientAcceptHandler getInstance()
	{
		return myProxyForwarder;
	}
	
	public ClientAcceptHandler()
	{
        reloadProps();
	}
	
	public void accept(fDriver transport, fServerDriver listener)
	{
        try
        {
        	String forward = getForwardRName(transport);
        	if (forward != null)
        	{
	        	// A rule value of local, in any letter case, keeps the client on this server; any
	        	// other value is taken as a remote name.
	        	if (forward.equalsIgnoreCase("local"))
	        	{
	        		//----------------------------------------------
	        		//  Its a forward matching local so just pass it onto the normal connection handler
	        		//----------------------------------------------
	                nClientConnectionHandler.getInstance().accept(transport, listener);
	        	}
	        	else
	        	{
	        		//----------------------------------------------
	        		//  Its a forward to a remote Rname - setup a forwarder
	        		//----------------------------------------------
	                fLogger.println(fLogger.sLog, "ProxyForward: Client connected " + transport.getSubject() + " forwarded to " + forward);
	        		// The ClientProxy constructor connects to the remote side and starts both
	        		// directions itself; no reference is kept here.
	        		new ClientProxy(transport, forward);
	        	}
        	}
        	else
        	{
                fLogger.println(fLogger.sLog, "ProxyForward: Client not configured to forward from this server " + transport.getSubject());
        		// A null result covers both no matching rule and a virtual lookup that found
        		// nothing.
        		transport.close();
        	}
      	}
      	catch (Exception e)
      	{
            // Any failure, including one while connecting to the remote name, drops the client; an
            // error from close itself is ignored.
            fLogger.println(fLogger.sFatal, e);
      		try
      		{
      			transport.close();
      		}
      		catch (Exception ex) {}
      	}
	}
	
	/**
	 * Loads rules of the form subject@host = remoteRname. The reload is skipped while the file
	 * length is unchanged, so an edit of the same byte count is not seen. A file that loads
	 * replaces all rules in props.
	 */
	private void reloadProps()
	{
		File f = new File(fEnvironment.getDataDir() + "/RealmSpecific" + File.separator + "ProxyForwardRules.cfg");
		
		if (f.exists())
		{
		    if (myFileLen != f.length())
		    {
    			try
    			{
    			    myFileLen = f.length();
    			    Properties p = new Properties();
    			    FileInputStream fin = new FileInputStream(f);
    			    try
    			    {
    			        p.load(fin);
    			    }
    			    finally
    			    {
    			        fin.close();
    			    }
    			    this.props.clear();
    				Iterator<?> subjects = p.keySet().iterator();
    			    if (subjects.hasNext())
    			    {
    				do
    				{
    					String s = subjects.next().toString();
    					// A key without "@" is not of the form subject@host and is skipped.
    					if (s.indexOf("@") == -1)
    						continue;
    					nForwardUserConfig config = new nForwardUserConfig();
    					String value = p.getProperty(s);
    					// The key is split at its first @, so a@b@c gives subject a and host b@c.
    					String subject = s.substring(0, s.indexOf("@"));
    					String host = s.substring(s.indexOf("@") + 1);
    					config.setUser(subject);
    					config.setHost(host);
    					config.setForwarded(value);
    					this.props.put(s,config);
    				}while (subjects.hasNext());
    			    }
    			} catch (IOException e)
    			{
    	            fLogger.println(fLogger.sLog, "ProxyForward: Failed to load config from file " + f.getName());
    			}
		    }
		}
		else
		{
			try
			{
				// A missing file is created with a single rule sending every client to the local
				// server. props stays empty on this pass. The next reload reads the file because
				// its length now differs from the stored zero.
				if (f.createNewFile())
				{
				 	Properties p = new Properties();
					
				 	p.put("*@*","local");
				 	
				 	FileOutputStream fout = new FileOutputStream(f);
				 	
				 	try
				 	{
				 		p.store(fout, "The syntax of this file is subject@host = remoteRname");
				 	}
				 	finally
				 	{
				 		fout.close();
				 	}
				}
			} catch (IOException e)
			{
	            fLogger.println(fLogger.sLog, "ProxyForward: Failed to create proxy config file " + f.getName());
			}
		}		
	}
		
	/**
	 * Synchronized so the reload, which clears and refills props, never runs alongside another
	 * lookup.
	 */
	private synchronized String getForwardRName(fDriver connection)
	{
		//----------------------------------------------
		//  Every time we accept a connection reload the config file
		//  incase someone has updated it
		//----------------------------------------------
		reloadProps();
		
		Vector<?> credentials = connection.getSubject().getPublicCredentials();
		String vName = null;
		

    	// When a lookup is registered, a virtualRealm credential decides the result outright, even
    	// a null one, and the file rules are skipped.
    	if ((virtualHash != null) && (credentials!=null))
    	{
    		for (Object c: credentials)
    		{
    			if (((fCredential)c).getName().equals("virtualRealm"))
    			{
    				return virtualHash.lookUp(fStringByteConverter.convert(((fCredential)c).getCredential()) );
    			}
    		}
    	}
    	
    	// Fallback order is exact key, then user@*, then *@host, then *@*. For user bob on host h1
    	// the keys tried are the subject string, bob@*, *@h1 and *@*.
    	nForwardUserConfig config = props.get(connection.getSubject().toString());
		if (config == null)
		{
			//----------------------------------------------
			//  No precise match so look for a cover all
			//----------------------------------------------
			String user = connection.getSubject().getUser();
			String host = connection.getSubject().getHost();
			
			config = props.get(user + "@*");
			if (config == null)
			{
				config = props.get("*@" + host);
				if (config == null)
				{
					config = props.get("*@*");
				}
			}
		}
    	
    	if (config!=null)
    		vName = config.getForwarded();
		
		return vName;
	}
	
	/**
	 * One slot only: a new registration replaces the previous one.
	 */
	public void registerVirtualLookUp(VirtualLookUpInterface vInt)
	{
		virtualHash = vInt;
	}
	
	public void deregisterVirtualLookUp()
	{
		virtualHash = null;
	}
	
	/**
	 * One listener for all proxies. ClientProxy reads it at connect time for the delay, after each
	 * chunk for the session limit, and on close.
	 */
	public void registerThroughPutListener(ClientProxyDataThroughputListener clpdl)
	{
		closeListener = clpdl;
	}
	
	public void deregisterThroughPutListener()
	{
		closeListener = null;
	}
	
	protected ClientProxyDataThroughputListener getThroughputListener() 
	{
		return closeListener;
	}
}
