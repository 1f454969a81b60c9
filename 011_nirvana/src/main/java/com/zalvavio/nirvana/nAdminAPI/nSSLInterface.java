package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import javax.net.ssl.SSLSocketFactory;

public class nSSLInterface extends nSocketInterface implements nSSLInterfaceAPI
{

    protected boolean myClientCertRequired = true;

    protected String myKeyStore;
    protected String myKeyStoreType = "JKS";
    protected String myKeyStorePassword;
    protected String myAlias;

    protected String myTruststore;
    protected String myTruststorePassword;
    protected String myPrivatePassword;

    protected String[] myCiphers;
    protected String[] mySupportedCiphers;

    protected String myRndAlg;
    protected String myRndProv;

    protected String myCRL;
    protected String myCRLClassName;
    protected String myProvider;

    protected String myPKCS11Location = "";

    protected String myPKCS11NSSName = "";
    
    /**
     * Create an SSL interface using the default network cards name
     * @param anAdapter the adapter name of the default network card
     * @param aPort the interface port for this interface
     * @throws nAdminIllegalArgumentException thrown if invalid values passed
     */
    public nSSLInterface(String anAdapter, int aPort) throws nAdminIllegalArgumentException
    {
        this(anAdapter, aPort, true);
    }
    
    /**
     * Create an SSL interface using the default network cards name
     * @param anAdapter the adapter name of the default network card
     * @param aPort the interface port for this interface
     * @param allowInterRealm allow joins to other realms
     * @throws nAdminIllegalArgumentException thrown if invalid values passed
     */
    public nSSLInterface(String anAdapter, int aPort, boolean allowInterRealm) throws nAdminIllegalArgumentException
    {
        super("unassigned", fConnectionDetails.PROTOCOL_IDENTIFIER.nsps, anAdapter, aPort, allowInterRealm);
        mySupportedCiphers = ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
    }

    /**
     * Return the list of selected ciphers for use
     * @return an array of ciphers to use
     */
    public String[] getEnabledCiphers()
    {
        return myCiphers;
    }

    /**
     * Set the list of cipher to use
     * 
     * A list of ciphers can be had from the get available ciphers method
     * on this class. Failure to pick a valid cipher will throw an exception.
     * 
     * @param someCiphers an array of ciphers valid cipher names
     * @throws nAdminIllegalArgumentException thrown if selected cipher is not in the valid list
     */
    public void setEnabledCiphers(String[] someCiphers) throws nAdminIllegalArgumentException
    {
        for (int i = 0; i < someCiphers.length; i++)
        {
            int j = 0;
            boolean found = false;
            if (mySupportedCiphers == null)
                throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :" + someCiphers[i]);
            while (j < mySupportedCiphers.length && !found)
            {
                if (someCiphers[i].equalsIgnoreCase(mySupportedCiphers[j]))
                {
                    found = true;
                }
                else
                {
                    j++;
                }
            }
            if (!found)
                throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :" + someCiphers[i]);
        }
        myCiphers = someCiphers;

    }
    
    /**
     * Set the list of cipher to use
     * 
     * A list of ciphers can be had from the get available ciphers method
     * on this class. When validating, failure to pick a valid cipher will throw an exception.
     * 
     * @param someCiphers an array of ciphers valid cipher names
     * @param validate true to check the ciphers against the supported list
     * @throws nAdminIllegalArgumentException thrown if selected cipher is not in the valid list
     */
    public void setEnabledCiphers(String[] someCiphers, boolean validate) throws nAdminIllegalArgumentException
    {
        if(validate)
        {
            setEnabledCiphers(someCiphers);
        }
        myCiphers = someCiphers;

    }

    /**
     * Return the keys alias in the keystore to use
     * @return the alias of the key
     */
    public String getAlias()
    {
        return myAlias;
    }

    /**
     * @return the SSL provider
     */
    public String getProvider()
    {
        return myProvider;
    }

    /**
     * @param aProvider the SSL provider
     */
    public void setProvider(String aProvider)
    {
        myProvider = aProvider;

    }

    /**
     * Sets the password for the private key in the keystore
     * @param aPassword the password to use for the private key
     * @throws nAdminIllegalArgumentException thrown if password is invalid
     */
    public void setPrivateKeyPassword(String aPassword) throws nAdminIllegalArgumentException
    {
        validatePassword(aPassword);
        myPrivatePassword = aPassword;
    }

    /**
     * Sets the alias name of the key on the keystore to use
     * @param anAlias the cerrificate alias name
     * @throws nAdminIllegalArgumentException thrown if alias is nul filled orempty string
     */
    public void setAlias(String anAlias) throws nAdminIllegalArgumentException
    {
        String[] bad = { "\u00000", " ", "" };
        for (int i = 0; i < bad.length; i++)
        {
            if (anAlias != null && anAlias.equals(bad[i]))
                throw new nAdminIllegalArgumentException("Certificate alias can not be " + anAlias);
        }
        myAlias = anAlias;
    }

    /**
     * Is the client certificate required to connect
     * @return true if required
     */
    public boolean getCertRequired()
    {
        return myClientCertRequired;
    }

    /**
     * Set if the client certificate is required 
     * @param aPwd true if required
     */
    public void setCertRequired(boolean aPwd)
    {
        myClientCertRequired = aPwd;
    }

    /**
     * Returns the location of the keystore
     * @return the keystore location
     */
    public String getKeyStore()
    {
        return myKeyStore;
    }

    /**
     * Sets the location of the keystore
     * @param aPwd the keystore location on this server
     * @throws nAdminIllegalArgumentException thrown if keystore is nul filled or empty string
     */
    public void setKeyStore(String aPwd) throws nAdminIllegalArgumentException
    {
        validateKeystore(aPwd);
        myKeyStore = aPwd;
    }

    private void validateKeystore(String key) throws nAdminIllegalArgumentException
    {
        String[] bad = { "\u00000", " ", "" };
        for (int i = 0; i < bad.length; i++)
        {
            if (key != null && key.equals(bad[i]))
                throw new nAdminIllegalArgumentException("Keystore supplied is invalid");
        }
    }

    /**
     * Return the keystore type (JKS or PKCS11)
     * @return the keystore type
     */
    public String getKeyStoreType()
    {
        return myKeyStoreType;
    }

    /**
     * Set the keystore type. Supoorted values are JKS or PKCS11
     * @param aValue the keystor type
     * @throws nAdminIllegalArgumentException thrown if invalid value passed in.
     */
    public void setKeyStoreType(String aValue) throws nAdminIllegalArgumentException
    {
        if (!aValue.equalsIgnoreCase("JKS") && !aValue.equalsIgnoreCase("PKCS11"))
        {
            throw new nAdminIllegalArgumentException("Keystore type must be JKS or PKCS11");
        }
        myKeyStoreType = aValue;
    }

    /**
     * Set the keystore password
     * @param aPwd the password for use with keystore
     * @throws nAdminIllegalArgumentException thrown if password is invalid
     */
    public void setKeyStorePassword(String aPwd) throws nAdminIllegalArgumentException
    {
        validatePassword(aPwd);
        myKeyStorePassword = aPwd;
    }

    private void validatePassword(String aPwd) throws nAdminIllegalArgumentException
    {
    }

    public void setCRLFile(String aValue)
    {
        myCRL = aValue;
    }

    public String getCRLFile()
    {
        return myCRL;
    }

    public String getCRLValidationClassName()
    {
        return myCRLClassName;
    }

    /**
     * @param aCRL the crl java validation class name
     */
    public void setCRLValidationClassName(String aCRL)
    {
        myCRLClassName = aCRL;
    }

    /**
     * Returns the name of the required truststore
     * @return the truststore location
     */
    public String getTrustStore()
    {
        return myTruststore;
    }

    /**
     * Sets the location of the truststore
     * @param aPwd the locsation of the truststore
     * @throws nAdminIllegalArgumentException thrown if location is nul filled or empty string
     */
    public void setTrustStore(String aPwd) throws nAdminIllegalArgumentException
    {
        validateKeystore(aPwd);
        myTruststore = aPwd;
    }

    /**
     * @return the SSL Server supported ciphers
     */
    public String[] getSupportedCiphers()
    {
        return mySupportedCiphers;
    }

    /**
     * Sets the password for the requested truststore
     * @param aPwd the password to use
     * @throws nAdminIllegalArgumentException thrown if password is invalid
     */
    public void setTrustStorePassword(String aPwd) throws nAdminIllegalArgumentException
    {
        validatePassword(aPwd);
        myTruststorePassword = aPwd;
    }

    /**
     * @return the set random algorithm
     */
    public String getRandomAlgorithm()
    {
        return myRndAlg;
    }

    /**
     * @return the set random provider
     */
    public String getRandomProvider()
    {
        return myRndProv;
    }

    /**
     * @param aProvider the random algorithm
     */
    public void setRandomAlgorithm(String aProvider)
    {
        myRndAlg = aProvider;
    }

    /**
     * @param aProvider the random provider
     */
    public void setRandomProvider(String aProvider)
    {
        myRndProv = aProvider;
    }
    
    /**
     * @return the config file to use for a PKCS#11 keystore
     */
    public String getPKCS11ConfigFile()
    {
        return myPKCS11Location;
    }

    /**
     * @param aProvider the location for the PKCS#11 keystore
     */
    public void setPKCS11ConfigFile(String aProvider)
    {
        myPKCS11Location = aProvider;
    }
    
    /**
     * @return the installation name for PKCS#11
     */
    public String getPKCS11NSSName()
    {
        return myPKCS11NSSName;
    }

    /**
     * @param aProvider the installation name of the PKCS#11 keystore
     */
    public void setPKCS11NSSName(String aProvider)
    {
        myPKCS11NSSName = aProvider;
    }

    protected nSSLInterface()
    {
        super();
    }

    protected nSSLInterface(fSSLConfig aConfig, nInterfaceManager aMgr) throws nAdminIllegalArgumentException
    {
        super(aConfig, aMgr);

        myClientCertRequired = aConfig.getCertRequired();

        myKeyStore = aConfig.getKeyStore();
        myKeyStorePassword = aConfig.getKeyStorePassword();
        myAlias = aConfig.getAlias();

        myTruststore = aConfig.getTrustStore();
        myTruststorePassword = aConfig.getTrustStorePassword();

        myPrivatePassword = aConfig.getPrivateKeyPassword();

        myCiphers = aConfig.getEnabledCiphers();
        mySupportedCiphers = aConfig.getConfiguredCiphers();

        myRndProv = aConfig.getRandomProvider();
        myRndAlg = aConfig.getRandomAlgorithm();

        myCRL = aConfig.getCRL();
        myCRLClassName = aConfig.getCRLClassName();
        myProvider = aConfig.getProvider();
        myPKCS11Location = aConfig.getPKCS11NSSConfigFile();
        myPKCS11NSSName = aConfig.getPKCS11NSSName();
    }

    protected fDriverConfig convert()
    {
        fSSLConfig aCfg = new fSSLConfig(getName(), getAdapter(), getPort());
        convert(aCfg);
        return aCfg;
    }

    protected void convert(fSSLConfig aConfig)
    {
        super.convert(aConfig);
        aConfig.setCertRequired(myClientCertRequired);
        aConfig.setAlias(myAlias);
        aConfig.setKeyStore(myKeyStore);
        aConfig.setKeyStorePassword(myKeyStorePassword);
        aConfig.setPrivateKeyPassword(myPrivatePassword);
        aConfig.setTrustStore(myTruststore);
        aConfig.setTrustStorePassword(myTruststorePassword);
        aConfig.setEnabledCiphers(myCiphers);

        aConfig.setRandomAlgorithm(myRndAlg);
        aConfig.setRandomProvider(myRndProv);
        aConfig.setCRL(myCRL);
        aConfig.setCRLClassName(myCRLClassName);
        aConfig.setProvider(myProvider);
        aConfig.setPKCS11NSSConfigFile(myPKCS11Location);
        aConfig.setPKCS11NSSName(myPKCS11NSSName);
    }

}
