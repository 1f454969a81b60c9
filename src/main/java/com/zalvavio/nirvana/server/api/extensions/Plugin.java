package com.zalvavio.nirvana.server.api.extensions;

import java.util.Properties;

/**
 *   A Generic Plugin to Realm Server.
 *
 *   This interface is implemented by any plugin that wishes to start with Realm Server.
 *   The aim of the interface is to provide Start and Stop methods and an opportunity for
 *   the plugin to get some initial settings.
 */
public interface Plugin
{

	/**
	 * Start the plugin.
	 */
	public void start();

    /**
     * Stop the plugin.
     */
    public void stop();

    /**
     * Set a list of initial values for the plugin.
     *
     * @param props The default properties.
     * @return true/false to indicate whether this method completed successfully.
     */
    public boolean configure(Properties props);
}
