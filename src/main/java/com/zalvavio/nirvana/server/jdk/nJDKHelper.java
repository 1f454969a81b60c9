/*
 * Picks a JDK package suffix such as v1_6 from java.version. It then loads the thread dumper,
 * connection factory, node information and exit handler reflectively from
 * com.zalvavio.nirvana.server.jdk.<suffix>, falling back to defaults. setupEnvironment fills the
 * static helpers that the getters return. getPID and produceThreadDump need it to have run first,
 * because myThreadDumper is null until then.
 */
package com.zalvavio.nirvana.server.jdk;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.server.jdk.v1_5.nConnectionFactoryImpl;

import java.io.OutputStream;

public class nJDKHelper {
	/**
	 * Prefixes matched against java.version with startsWith; a version matching none of them gets
	 * sDefault.
	 */
	private static String [] sSupported = new String [] { "1.7" , "1.6", "1.5" };
	private static final String sDefault = "v1_6";
	private static nThreadDumperInterface myThreadDumper;
	private static nConnectionFactory myFactory;
	private static nNodeInformationInt myNodeInfo;
		
	/**
	 * Each load has its own try, so a failure in one is logged without stopping the others. The
	 * method returns true in every case.
	 */
	public static boolean setupEnvironment() {
		String lVersion = getVersion();
		try {
			loadThreadDumper(lVersion);
		} catch(Throwable e) {
			fLogger.println(fLogger.sAudit,"Unable to locate Environment Helper for JDK version "+lVersion+" exception follows");
			fLogger.println(fLogger.sInformative,e);
		}
		
		
		try {
			// If loadConnectionFactory throws, its v1_5 default is lost and myFactory keeps its
			// previous value, which is null on the first run.
			myFactory = loadConnectionFactory(lVersion);
		} catch (Throwable e) {
			fLogger.println(fLogger.sAudit,"Unable to locate connection factory Helper for JDK version "+lVersion+" exception follows");
			fLogger.println(fLogger.sInformative,e);
		}
		
		try {
			loadNodeInfo(lVersion);
		} catch (Throwable e) {
			fLogger.println(fLogger.sAudit,"Unable to locate Node Information Helper for JDK version "+lVersion+" exception follows");
			fLogger.println(fLogger.sInformative,e);
		}
		
		return true;
	}
	
	public static nConnectionFactory getConnectionFactory() {
		return myFactory;
	}
	
	public static void registerExitHandler(fBaseApplication aApp) {
	   // The version-specific nExitHandler is loaded on every call and is not cached. A missing
	   // class is logged as audit, while a class that does not implement nExitHandlerInt is logged
	   // as fatal.
	   String lVersion = getVersion();
	      
	        try {
	         nExitHandlerInt lHandler = loadExitHandler(lVersion);
	         if(lHandler != null) {
	              lHandler.register(aApp);
	         } else {
	            fLogger.println(fLogger.sFatal,"No exit handler infrastructure located within this JVM");
	         }
	        } catch (Throwable e) {
	         fLogger.println(fLogger.sAudit,"Unable to locate Environment Helper for JDK version "+lVersion+" exception follows");
	         fLogger.println(fLogger.sInformative,e);
	        }
	 }

	public static nNodeInformationInt getNodeInformation() {
		return myNodeInfo;
	}
	
	public static String getPID() {
		// Throws NullPointerException if setupEnvironment has not run.
		return myThreadDumper.getPID();
	}
	
	public static void produceThreadDump(OutputStream aStream) {
		myThreadDumper.produceThreadDump(aStream);
	}
	
	private static void loadThreadDumper(String lVersion) throws Exception {
		// The default is assigned before the reflective lookup, so it stays in place if the lookup
		// throws or JMX is unsupported.
		myThreadDumper = new nDefaultThreadDumper();
		if(VMHelper.supportsJMX()) {
	    	Class<? > lClass = Class.forName("com.zalvavio.nirvana.server.jdk."+lVersion+".nThreadDumper");
	    	if(lClass != null) {
	    		Object lTest = lClass.newInstance();
	    		if(lTest instanceof nThreadDumperInterface) {
	    			myThreadDumper = (nThreadDumperInterface) lTest;
	    		}
	    	}
	    }		
	}
	
	private static void loadNodeInfo(String lVersion) throws Exception {
		// As with the thread dumper, the default is set first so that a failed lookup still leaves
		// node information available.
		myNodeInfo = new nDefaultNodeInformation();
	    Class<? > lClass = Class.forName("com.zalvavio.nirvana.server.jdk."+lVersion+".nNodeInformation");
	    if(lClass != null) {
				Object lTest = lClass.newInstance();
	    		if(lTest instanceof nNodeInformationInt) {
			      myNodeInfo = (nNodeInformationInt) lTest;
	    		}
		}
	}
	
	private static nExitHandlerInt loadExitHandler(String lVersion) throws Exception {
	    nExitHandlerInt lHandler = null;
	    Class<? > lEHClass = Class.forName("com.zalvavio.nirvana.server.jdk."+lVersion+".nExitHandler");
	    if(lEHClass != null) {
	       Object lTest = lEHClass.newInstance();
	      if(lTest instanceof nExitHandlerInt) {
	        lHandler = (nExitHandlerInt) lTest;
	      }
	    }
	    return lHandler;
	}
	
	private static nConnectionFactory loadConnectionFactory(String lVersion) throws Exception {
		// Default taken from the v1_5 package and replaced only by an instance that implements
		// nConnectionFactory.
		nConnectionFactory lFactory = new nConnectionFactoryImpl();
	    Class<? > lClass = Class.forName("com.zalvavio.nirvana.server.jdk."+lVersion+".nConnectionFactoryImpl");
	    if(lClass != null) {
				Object lTest = lClass.newInstance();
	    		if(lTest instanceof nConnectionFactory) {
			      lFactory = (nConnectionFactory) lTest;
	    		}
		}
	    return lFactory;
	}
	
	private static String getVersion() {
		// Example: "1.6.0_45" matches "1.6", substring(0,3) gives "1.6", and this becomes "v1_6".
		// "11.0.2" matches no prefix and falls back to v1_6. The result is then confirmed by
		// validateVersion.
		String lJDKVersion = System.getProperty("java.version");
		String lTarget;
		
		boolean lSupported = false;
		for(int i=0;i<sSupported.length;i++) {
			if(lJDKVersion.startsWith(sSupported[i])) {
				lSupported = true;
			}
		}
		if(lSupported) {
			if(lJDKVersion.startsWith("1.4")) {
				lTarget = "v1_4";
			} else {
				lTarget = lJDKVersion.substring(0,3);
				if(lTarget.charAt(1) == '.') {
					lTarget = "v" + lTarget.charAt(0) + "_" + lTarget.charAt(2);
				}
			}
		} else {
			lTarget = sDefault;
		}
		
		return validateVersion(lTarget);
	}
	
	/**
	 * Only the connection factory class is used to confirm that the package exists. The other
	 * helpers may still be missing and are caught by their callers.
	 */
	private static String validateVersion(String aVersion) {
		String lTarget = aVersion;
		if(aVersion == null) {
			lTarget = sDefault;
		} else {
			String lClassName ="com.zalvavio.nirvana.server.jdk."+lTarget+".nConnectionFactoryImpl";
			try {
				Class.forName(lClassName);
			} catch (ClassNotFoundException e) {
				lTarget = sDefault;
			}
		}
		return lTarget;
	}
}
