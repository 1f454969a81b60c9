/*
 * Chooses the writer accelerator once, when the class initialises. It is itself the default loader
 * and returns writers unchanged. Only when the AssistSupported property parses as true does it
 * load nAssistLoader by reflection.
 */
package com.zalvavio.nirvana.server.jdk;

import com.zalvavio.foundation.io.fBaseEventFactoryWriter;
import com.zalvavio.foundation.utils.fEnvironment;

/**
 * A class to provide a byte code write accelerator 
 *
 */
public class nAcceleration implements AssistLoader {
	private static final boolean isAvaliable;
	private static final AssistLoader myLoader;
	
	static {
		AssistLoader lLoader = new nAcceleration();
		boolean lAvaliable = false;
		
		String lAssistEnabled = fEnvironment.getProperty("AssistSupported", "false");
		boolean lEnabled = Boolean.parseBoolean(lAssistEnabled);
		
		
		if(lEnabled) {
			Class<?> lClazz;
			// Any Throwable here, such as the class or Javassist being absent, leaves the identity
			// loader in place and isAvaliable false. isAvaliable becomes true whenever
			// nAssistLoader can be created, even if its own setup failed inside its constructor.
			try {
				lClazz = Class.forName("com.zalvavio.nirvana.server.jdk.acceleration.nAssistLoader");
				if(lClazz != null) {
					lLoader = (AssistLoader) lClazz.newInstance();
					lAvaliable = true;
				}
			} catch (Throwable e) {}
		}
		
		isAvaliable = lAvaliable;
		myLoader = lLoader;
	}
	
	public static boolean isAvaliable() {
		return isAvaliable;
	}
	
	public static AssistLoader getLoader() {
		return myLoader;
	}
	
	public nAcceleration() {
	}
	
	/**
	 * Identity fallback: the given writer comes back unchanged.
	 */
	public fBaseEventFactoryWriter getAcceleratedWriter(fBaseEventFactoryWriter aWriter) {
		return aWriter;
	}
}
