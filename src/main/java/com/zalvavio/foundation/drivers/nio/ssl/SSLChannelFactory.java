/*
 * Builds server-mode SSLEngine instances from one SSLContext and wraps each socket in an
 * SSLChannel. The constructor obtains the context from the configuration, creates a probe engine
 * to record the supported cipher suites, fills in the enabled list from the engine's defaults when
 * none is configured, and logs it. Each createChannel call makes a fresh engine with the
 * configured ciphers, client-auth setting and protocol list.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class SSLChannelFactory implements ChannelFactory
{
	private fBaseSSLConfig myConfig;
	private SSLContext context;
	
	public SSLChannelFactory(fBaseSSLConfig config) throws IOException
	{
		myConfig = config;
		context = (SSLContext) fJDKHelper.getSSLContextFactory().getContext(myConfig);
		SSLEngine engine = createEngine();
		myConfig.setConfigredCiphers(engine.getSupportedCipherSuites());
		if(myConfig.getEnabledCiphers() != null)
		{
			// The config must be an fDriverConfig for these casts to succeed.
			logCipherList((fDriverConfig)myConfig, myConfig.getEnabledCiphers());
		}
		else
		{
			myConfig.setEnabledCiphers(engine.getEnabledCipherSuites());
			logCipherList((fDriverConfig)myConfig, myConfig.getEnabledCiphers());
		}
	}
	
	protected SSLEngine createEngine()  throws IOException
	{
		SSLEngine engine = context.createSSLEngine();
		// With no configured ciphers, the engine's defaults are written back to the config, so
		// later engines get the same list explicitly.
		if(myConfig.getEnabledCiphers() != null)
		{
			engine.setEnabledCipherSuites(myConfig.getEnabledCiphers());
		}
		else
		{
			myConfig.setEnabledCiphers(engine.getEnabledCipherSuites());
		}
		engine.setUseClientMode(false);
    	engine.setNeedClientAuth(myConfig.getCertRequired());
    	engine.setEnableSessionCreation(true);
    	
    	// Each listed protocol is kept if it ends with a protocol name the engine supports;
    	// unsupported entries are logged and dropped, and the kept list replaces the engine's
    	// enabled protocols.
    	String list = fEnvironment.getProperty("SSLProtocols", "TLSv1,TLSv1.1,TLSv1.2");
    	if(list != null)
    	{
    		String[] items = list.split(",");
    		String[] all = engine.getSupportedProtocols();
    		ArrayList<String> toUse = new ArrayList<String>();
    		for(String p:items)
    		{
    			boolean found = false;
    			for(String a:all)
    			{
    				if(p.endsWith(a))
    				{
    					toUse.add(p);
    					found = true;
    					break;
    				}
    			}
    			if(!found)
    			{
    				fLogger.println(fLogger.sSecurity, "Requested SSL protocol "+p+" not available, dropping from list");
    			}
    		}
    		
    		String[] pro = new String[toUse.size()];
    		toUse.toArray(pro);
    		engine.setEnabledProtocols(pro);
   		
    	}
    	
    	String[] enabled = engine.getEnabledProtocols();
    	for(String s:enabled)
    	{
    		fLogger.println(fLogger.sSuccess, "Protocols Enabled : "+ s);
    	}
    	
    	return engine;
	}
	
	private void logCipherList(fDriverConfig config, String[] enabled)
	{
		for(int i=0;i<enabled.length;i++)
		{
			fLogger.log.report(fLogger.sSecurity, "SSL CipherList for "+config.getURL() + " " +enabled[i]);
		}
	}

	/**
	 * Each channel gets its own engine because an SSLEngine holds per-connection state.
	 */
	public Channel createChannel(SocketChannel channel,
			SelectorThread mySelectorThread, ChannelListener myListener) throws Exception
	{
		return new SSLChannel(mySelectorThread,channel,myListener,createEngine());
	}

}
