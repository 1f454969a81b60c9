package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;

/**
 * Instantiates the configured fLookupAdapter and provides password verification and lookup services.
 */
public final class fAdapterDirectory {
	
	/** Property specifying the provider classname. The classpath is the standard one. */
	private static final String dtory_classname = System.getProperty("Nirvana.directory.provider","com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter");


	/**
	 * Thread-safe lazily initialised Singleton
	 */
	private static class SingletonHolder { 
		public static final fAdapterDirectory instance = new fAdapterDirectory();
	}
	public static fAdapterDirectory getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * @return the class of the adapter type
	 */
	public Class<?> getDirectoryType(){ return adapter.getClass(); }
	

	/** Adapter instantiated from the configured classname */
	private final fLookupAdapter adapter;

	/**
	 * Instantiate the configured adapter.
	 */
	@SuppressWarnings({ "unchecked"})
	public fAdapterDirectory(){

		ClassLoader drivercl = Thread.currentThread().getContextClassLoader();
		if (drivercl == null)
			drivercl = getClass().getClassLoader();
		try{
			Class inst = Class.forName(dtory_classname, true, drivercl);
			adapter = fLookupAdapter.class.cast( inst.newInstance() );
		}catch(Exception x){
			final String err ="fAdapterDirectory failed to load Directory type="+dtory_classname+" - "+x;
			fLogger.println(fLogger.sLog, err);
			throw new RuntimeException(err, x);
		}
		fLogger.log.report(fLogger.sLog, "Instantiated Directory="+adapter.getClass().getName());


		/*
		 * Probe the driver, looks for config-errors
		 */
		//probe failures are ignored
		try{
			verifyPassword("dummylookup", "dummypassword");
		}catch(Exception x){
			fLogger.println(fLogger.sLog, "Initial Directory probe failed - "+x);
			fLogger.println(fLogger.sLog, x);
		}
	}

	/**
	 * Lookup a list of attributes for a user
	 * @param username
	 * @param attrlist requested attributes, null means locate all attributes
	 * @return will be empty if the username is not found, or there were no matching attributes within the list
	 * @throws NamingException 
	 * @throws IOException 
	 */
	public List<fAttribute> lookup(final String username, final List<String> attrlist) throws NamingException, IOException{
		return adapter.lookup(username, attrlist);
	}

	/**
	 * Locate a single attribute for a user
	 * @param username
	 * @param attrname name of attribute to lookup
	 * @return the attribute value, never for a non-existing username. Will be null for a non-existing attribute.
	 * @throws NamingException 
	 * @throws IOException 
	 */
	public fAttribute lookup(final String username, final String attrname) throws NamingException, IOException{
		return adapter.lookup(username, attrname);
	}

	/**
	 * Verify the password for the supplied username
	 * @param username
	 * @param password
	 * @throws NamingException 
	 * @throws IOException 
	 */
	boolean verifyPassword(final String username, final String password) throws NamingException, IOException {
		return adapter.verifyPassword(username, password);
	}
	
}
