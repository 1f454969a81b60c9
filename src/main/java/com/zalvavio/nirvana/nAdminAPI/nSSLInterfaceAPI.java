/*
 * Declares the configuration contract of an SSL interface: cipher selection, key and trust stores
 * with their passwords, the certificate alias and client-certificate requirement, CRL checking,
 * the random-number source, and the security and PKCS#11 NSS provider settings.
 */
package com.zalvavio.nirvana.nAdminAPI;

public interface nSSLInterfaceAPI {

	public abstract String[] getEnabledCiphers();

	/**
	 * In nSSLInterface, every given cipher must match a supported one, ignoring case. The first
	 * cipher that matches none throws, and the current list is left unchanged.
	 */
	public abstract void setEnabledCiphers(String[] ciphers) throws nAdminIllegalArgumentException;

	public abstract String getAlias();

	public abstract void setPrivateKeyPassword(String privateKeyPassword) throws nAdminIllegalArgumentException;

	/**
	 * nSSLInterface rejects an alias that is empty, a single space or a NUL followed by '0'. A
	 * null alias is accepted.
	 */
	public abstract void setAlias(String alias) throws nAdminIllegalArgumentException;

	public abstract boolean getCertRequired();

	public abstract void setCertRequired(boolean certRequired);

	public abstract String getKeyStore();

	public abstract void setKeyStore(String keyStore) throws nAdminIllegalArgumentException;

	public abstract void setKeyStorePassword(String keyStorePassword) throws nAdminIllegalArgumentException;

	public abstract String getTrustStore();

	public abstract void setTrustStore(String trustStore) throws nAdminIllegalArgumentException;

	/**
	 * This contract offers no setter for supported ciphers; in nSSLInterface they come only from
	 * the loaded configuration.
	 */
	public abstract String[] getSupportedCiphers();

	public abstract void setTrustStorePassword(String trustStorePassword) throws nAdminIllegalArgumentException;

	public abstract String getRandomAlgorithm();

	public abstract String getRandomProvider();

	public abstract void setRandomAlgorithm(String algorithm);

	public abstract void setRandomProvider(String provider);

	public abstract void setCRLFile(String crl);

	public abstract String getCRLFile();

	public abstract String getCRLValidationClassName();

	public abstract void setCRLValidationClassName(String className);

	public abstract void setProvider(String provider);

	public abstract String getProvider();

	/**
	 * @return the PKCS#11 (NSS) configuration file used when the key store is held in an NSS token
	 */
	public abstract String getPKCS11ConfigFile();

	public abstract void setPKCS11ConfigFile(String configFile);

	/**
	 * @return the name of the PKCS#11 NSS provider
	 */
	public abstract String getPKCS11NSSName();

	public abstract void setPKCS11NSSName(String name);

}
