/*
 * Setter and getter pairs for the key store, trust store, SSL protocol and cipher suites a login
 * context carries; setSSLProtocol is read back through getProtocol, not a matching getSSLProtocol.
 */
package com.zalvavio.foundation.security;

public interface fLoginContextSSLAttributes 
{
	public void setKeyStore(String aKeyStorePath, String aKeyStorePass, String aKeyStoreCert);
	public void setTrustStore(String aTrustStorePath, String aTrustStorePass);
	public void setSSLProtocol(String aSSLProtocol);
	public void setEnabledCiphers(String[] aCipherSuites);
	public String getKeyStorePath();
	public String getKeyStorePass();
	public String getKeyStoreCert();
	public String getTrustStorePath();
	public String getTrustStorePass();
	public String getProtocol();
	public String[] getEnabledCiphers();
}
