package com.zalvavio.foundation.drivers.jdk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JVM specific HTTP settings: timeouts and the proxy to use.
 */
public interface fHTTPSettingsFactory
{
	public void setParameters(HttpURLConnection aCon, int aTimeout);

	/**
	 * @return the proxy to reach the URL through, or null to connect directly
	 */
	public fProxyInfo getProxyInfo(URL aURL);
}
