/*
 * Implements a JNDI initial context factory that picks a provider URL and returns one shared
 * NirvanaContext per URL. A static cache, locked on itself, lets getInitialContext reuse a context
 * and raise its usage count, while closeContext lowers that count and really closes and drops the
 * context once it reaches zero.
 */
package com.zalvavio.nirvana.nSpace;

import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class NirvanaContextFactory implements InitialContextFactory {

	/**
	 * Read once at class load; an unset property counts as "Y", so system properties win unless it
	 * is set to something else.
	 */
	public static final boolean SYSPROPS_BEFORE_CONTEXT="Y".equalsIgnoreCase(fSystemConfiguration.getProperty("nirvana.provider.urlpref.sysprops","Y"));
	public static final String RNAME_PROPERTY_PRIMARY="java.naming.provider.url";
	/**A secondary override property*/
	public static final String RNAME_PROPERTY_SECONDARY="nirvana.provider.url";
	
	public static final String RNAME_DEFAULT="nsp://localhost:9000/";
	
	
	private static final Hashtable<String,NirvanaContext> contexts = new Hashtable<String,NirvanaContext>();
//$JL-EXC$
	@Override
	public Context getInitialContext(Hashtable environment) throws NamingException {
		String url=RNAME_DEFAULT;
		String urls[];
		if (SYSPROPS_BEFORE_CONTEXT){
			// The first non-null entry wins; within each source the secondary name beats
			// java.naming.provider.url.
			urls = new String[] {
					fSystemConfiguration.getProperty(RNAME_PROPERTY_SECONDARY),
					fSystemConfiguration.getProperty(RNAME_PROPERTY_PRIMARY),
					getenv(RNAME_PROPERTY_SECONDARY, environment),
					getenv(RNAME_PROPERTY_PRIMARY,environment)						
			};		  
		} else {
			urls = new String[] {
					getenv(RNAME_PROPERTY_SECONDARY, environment),
					getenv(RNAME_PROPERTY_PRIMARY,environment),
					fSystemConfiguration.getProperty(RNAME_PROPERTY_SECONDARY),
					fSystemConfiguration.getProperty(RNAME_PROPERTY_PRIMARY)	
				};
		}
		// If all four are null, url keeps RNAME_DEFAULT.
		for (int i=0; i!=urls.length; i++){
			if (urls[i]!=null){
				url=urls[i];
				break;
			}			
		}
		return getContext(environment,url);
	}
	
	
	
	/**
	 * Close a context
	 * @throws nIllegalArgumentException 
	 */
	static void closeContext(NirvanaContext context) throws nIllegalArgumentException{
		synchronized(contexts){
			context.decrementUsage();
			// The cache entry is removed under the key's rname, so it only goes if that matches
			// the URL it was stored under.
			if (context.getUsage() == 0){
				context.actualClose();
				contexts.remove(context.getKey().rname);
			}
		}
	}
	
	private static NirvanaContext getContext(Hashtable environment,String url) throws NamingException{
		NirvanaContext context; 
		synchronized(contexts){
			// The cache is keyed by URL alone, so a later caller with another environment gets the
			// existing context.
			context=contexts.get(url);
			if (context==null){
				context=new NirvanaContext(environment, url);
				contexts.put(url,context);
			} else {
				context.incrementUsage();
			}
		}
		return context;
	}
	
	private static String getenv(String name, Hashtable environment) {
    	// With no environment table, only system properties or the default can supply the URL.
    	if (environment == null) return null;
    	return (String) environment.get(name);
    }

	
}
