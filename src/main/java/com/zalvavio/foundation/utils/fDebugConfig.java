/*
 * Holds one IP prefix that fDebugConfigManager matches by startsWith.
 */
package com.zalvavio.foundation.utils;

public class fDebugConfig {
	private final String myIP;

	public fDebugConfig(String ip) {
        	myIP=ip;
	}

	public String getMyIP() {
		return myIP;
	}
}
