package com.zalvavio.foundation.configuration;

import java.io.Serializable;

/**
 * This allows subscribers to be called for configuration changes of a config group
 */
public interface fConfigurationListener extends Serializable
{
	/**
	 * Listeners are matched by equals when added or removed. configure runs on the notifying
	 * thread, in the order the listeners were added.
	 */
	public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.3 $";

	/**
	 * The name of the configuration listener.
	 * @return the name of the listener
	 */
	public abstract String getName();

	/**
	 * Called to pass the configuration object that has been changed
	 * If needed one of the parameters of the configuration object can be read to change the property of the listener 
	 * @param cfg the configuration object  
	 */
	public abstract void configure(fConfigObject cfg);

}
