package com.zalvavio.foundation.drivers.configuration;

/**
 * Interface that defines the methods required to access
 * the SSL configuration of a driver.
 *
 */
public interface fBaseSSLConfig
{

    /**
     * @return String - Returns alias to the private key inside the key store
     */
    public String getAlias();

    /**
     * @return String - Returns password to access the private key inside the
     *         key store
     */
    public String getPrivateKeyPassword();

    /**
     * @param password password to access the private key inside the key store.
     */
    public void setPrivateKeyPassword( String password);
    
    /**
     * @param alias alias to the private key inside the key store
     */
    public void setAlias(String alias);

    /**
     * @return boolean - Returns certificate required flag "true" indicates that
     *         remote SSL clients are required to present valid certificates
     *         issued by a known CA
     */
    public boolean getCertRequired();

    /**
     * @param require require certificate sent from remote clients. A value of
     *            "true" indicates that remote SSL clients are required to
     *            present valid certificates issued by a known CA
     */
    public void setCertRequired(boolean require);

    /**
     * @return String - Returns path of the keystore
     */
    public String getKeyStore();

    /**
     * @param path path of the keystore
     */
    public void setKeyStore(String path);

    /**
     * @return String - Returns password to access keystore
     */
    public String getKeyStorePassword();

    /**
     * @param password password to access keystore
     */
    public void setKeyStorePassword(String password);

    /**
     * @return String - Returns path of the truststore
     */
    public String getTrustStore();

    /**
     * @param path path of the truststore
     */
    public void setTrustStore(String path);

    /**
     * @return String - Returns password to access truststore
     */
    public String getTrustStorePassword();

    /**
     * @param password password to access trust store
     */
    public void setTrustStorePassword(String password);

    /**
     * Sets the ciphers that will be enabled on an SSL socket during the SSL handshake.
     *
     * @param ciphers list of ciphers that can be used during SSL handshaking
     * @see javax.net.ssl.SSLSocket#setEnabledCipherSuites(String[])
     */
    public void setEnabledCiphers(String[] ciphers);

    /**
     * Returns the ciphers that will be enabled on an SSL socket during the SSL handshake.
     */
    public String[] getEnabledCiphers();

    /**
     * Sets the ciphers that have been set on the configured available ciphers.
     *
     * @param ciphers list of ciphers that can be used during SSL handshaking
     */
    public void setConfigredCiphers(String[] ciphers);

    /**
     * Returns the ciphers that have been set on the configured available ciphers.
     */
    public String[] getConfiguredCiphers();

    /**
     * Returns the algorithm used for random number generation
     */
    public String getRandomAlgorithm();

    /**
     * Returns the provider used for random number generation
     */
    public String getRandomProvider();

    /**
     * Set the algorithm for random number generation
     */
    public void setRandomAlgorithm(String algorithm);

    /**
     * Set the provider for random number generation
     */
    public void setRandomProvider(String provider);

    /**
     * Get the certificate revocation list file name
     */
    public String getCRL();

    /**
     * Set the certificate revocation list file name
     */
    public void setCRL(String crl);

    /**
     * Get the certificate revocation list class name
     */
    public String getCRLClassName();

    /**
     * Set the certificate revocation list class name
     */
    public void setCRLClassName(String className);

    /**
     * Set the SSL Provider (ex: SunJSSE)
     */
    public void setProvider(String provider);

    /**
     * Get the SSL Provider (ex: SunJSSE)
     */
    public String getProvider();

    /**
     * Get the PKCS11 NSS configuration file used when the key store is held in an NSS token
     */
    public String getPKCS11NSSConfigFile();

    /**
     * Set the PKCS11 NSS configuration file
     */
    public void setPKCS11NSSConfigFile(String file);

    /**
     * Get the name of the PKCS11 NSS provider
     */
    public String getPKCS11NSSName();

    /**
     * Set the name of the PKCS11 NSS provider
     */
    public void setPKCS11NSSName(String name);
}
