package com.zalvavio.foundation.drivers;

import javax.net.ssl.SSLSession;

/**
 * A driver running over SSL/TLS, giving access to its session (peer certificates, cipher).
 */
public interface fSSLDriver
{
	public SSLSession getSSLSession();
}
