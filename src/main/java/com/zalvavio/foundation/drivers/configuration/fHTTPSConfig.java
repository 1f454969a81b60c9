package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold neccessary HTTPS configuration items for construction of a
 * HTTPS channel.
 * 
 */
public class fHTTPSConfig extends fHTTPConfig implements fBaseSSLConfig {

    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";
    /**
     * Client certificates are required unless turned off; this travels as bit 1 of the option
     * byte.
     */
    protected boolean myClientCertRequired = true;
    /**
     * Store and password defaults come from the standard javax.net.ssl system properties when the
     * object is built, and are null when those properties are unset.
     */
    protected String myKeyStore = System.getProperty("javax.net.ssl.keyStore"); //$NON-NLS-1$
    protected String myKeyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword"); //$NON-NLS-1$
    protected String myAlias = ""; //$NON-NLS-1$
    protected String myTruststore = System.getProperty("javax.net.ssl.trustStore"); //$NON-NLS-1$
    protected String myTruststorePassword = System.getProperty("javax.net.ssl.trustStorePassword"); //$NON-NLS-1$
    protected String myPrivatePassword = null;
    protected String[] myEnabledCiphers = null;
    protected String[] myConfiguredCiphers = null;
    protected String myRandomAlgoritm = null;
    protected String myRandomProvider = null;
    protected String myCRL = null;
    protected String myCRLClassName = null;
    protected String myProvider = null;
    protected String myPKCS11NSSConfigFile = null;
    protected String myPKCS11NSSName = null;
    
    /** 
     * Default Constructor
     */
    public fHTTPSConfig(){};
    
    /**
     * @param aProtocol -
     * @param anAddress -
     * @param aPort -
     */
    public fHTTPSConfig(String aProtocol,String anAddress, int aPort)
    {
    	
        // The three-argument form always enables TCP_NODELAY.
        this(aProtocol,anAddress, aPort,true);
    }
    /**
     * @param aProtocol -
     * @param anAddress -
     * @param aPort -
     * @param enableTCPNoDelay - Enable/Disable Nagle's algorithm aka TCP_NODELAY
     */
    public fHTTPSConfig(String aProtocol,String anAddress, int aPort,boolean enableTCPNoDelay)
    {
    	super(aProtocol,"nhps", anAddress, aPort,enableTCPNoDelay); //$NON-NLS-1$
    }
    /**
     * Get the private key password
     * @return -
     */
    public String getPrivateKeyPassword() {
        return myPrivatePassword;
    }
    /**
     * Set the private key password
     * @param aPrivateKeyPassword -
     */
    public void setPrivateKeyPassword(final String aPrivateKeyPassword) {
        this.myPrivatePassword = aPrivateKeyPassword;
    }
    /**
     * Get the key alias
     * @return -
     */
    public String getAlias() {
        return myAlias;
    }
    /**
     * set the key alias
     * @param anAlias -
     */
    public void setAlias(String anAlias) {
        myAlias = anAlias;
    }
    public String getPKCS11NSSConfigFile()
    {
        return myPKCS11NSSConfigFile;
    }

    public void setPKCS11NSSConfigFile(String aFile)
    {
        myPKCS11NSSConfigFile = aFile;
    }

    public String getPKCS11NSSName()
    {
        return myPKCS11NSSName;
    }

    public void setPKCS11NSSName(String aName)
    {
        myPKCS11NSSName = aName;
    }

    public String getProvider() {
        return myProvider;
    }
    public void setProvider(String aProvider) {
        myProvider = aProvider;
    }
    /**
     * Get wther client cert is required
     * @return -
     */
    public boolean getCertRequired() {
        return myClientCertRequired;
    }
    /**
     * Set wther client cert is required
     * @param aClientCertRequired -
     */
    public void setCertRequired(boolean aClientCertRequired) {
        myClientCertRequired = aClientCertRequired;
    }
    /**
     * get the keystore
     * @return -
     */
    public String getKeyStore() {
        return myKeyStore;
    }
    /**
     * set the keystore
     * @param aKeyStore -
     */
    public void setKeyStore(String aKeyStore) {
        myKeyStore = aKeyStore;
    }
    /**
     * get the keystore password
     * @return -
     */
    public String getKeyStorePassword() {
        return myKeyStorePassword;
    }
    /**
     * set the keystore password
     * @param aKeyStorePassword -
     */
    public void setKeyStorePassword(String aKeyStorePassword) {
        myKeyStorePassword = aKeyStorePassword;
    }
    /**
     * get the truststore
     * @return -
     */
	public String getTrustStore()
	{
		return myTruststore;
	}
	/**
	 * set the truststore
	 * @param aTruststore -
	 */
	public void setTrustStore(String aTruststore)
	{
		this.myTruststore = aTruststore;
	}
	/**
	 * Get the trustStore Password
	 * @return -
	 */
	public String getTrustStorePassword()
	{
		return myTruststorePassword;
	}
	/**
	 * Set the trustStore Password
	 * @param aTruststorePassword -
	 */
	public void setTrustStorePassword(String aTruststorePassword)
	{
		this.myTruststorePassword = aTruststorePassword;
	}
	/**
	 * @param enabledCiphers the enabledCiphers to set
	 */
	public void setEnabledCiphers(String[] enabledCiphers) {
	    myEnabledCiphers = enabledCiphers;
	}
	/**
	 * @return the enabledCiphers
	 */
	public String[] getEnabledCiphers() {
	    return myEnabledCiphers;
	}
    /**
     * @param configredCiphers the configredCiphers to set
     */
    public void setConfigredCiphers(String[] configredCiphers) {
	myConfiguredCiphers = configredCiphers;
    }
    /**
     * @return the configredCiphers
     */
    public String[] getConfiguredCiphers() {
	return myConfiguredCiphers;
    }
	/**
	 * @return the randomAlgoritm
	 */
	public String getRandomAlgorithm() {
	    return myRandomAlgoritm;
	}
	/**
	 * @return the randomProvider
	 */
	public String getRandomProvider() {
	    return myRandomProvider;
	}
	/**
	 * @param randomAlgoritm the randomAlgoritm to set
	 */
	public void setRandomAlgorithm(String randomAlgoritm) {
	    myRandomAlgoritm = randomAlgoritm;
	}
	/**
	 * @param randomProvider the randomProvider to set
	 */
	public void setRandomProvider(String randomProvider) {
	    myRandomProvider = randomProvider;
	}
	/**
	 * @return the cRL
	 */
	public String getCRL() {
	    return myCRL;
	}
	/**
	 * @param crl the cRL to set
	 */
	public void setCRL(String crl) {
	    myCRL = crl;
	}
    /**
     * Get the name of the CRL provider class
     * @return -
     */
    public String getCRLClassName() {
        return myCRLClassName;
    }
    /**
     * Set the name of the CRL provider class
     * @param aCRLClassName -
     */
    public void setCRLClassName(String aCRLClassName) {
        myCRLClassName = aCRLClassName;
    }
	@Override
	public void writeExternal(fEventOutputStream aOut) throws IOException
	{
		super.writeExternal(aOut);
		// Bit flags for the option byte: 1 client cert required, 2 CRL present, 4 CRL class name
		// present, 8 provider present. For example, a required client cert with a provider set
		// gives 1|8 = 9.
		byte opts = 0;
		if (myClientCertRequired) opts |= 1;
		if (myCRL != null) opts |= 2;
		if (myCRLClassName != null) opts |= 4;
		if (myProvider != null) opts |= 8;
		// Bits 16 and 32 mark the PKCS11 NSS config file and name, written after the provider.
		if (myPKCS11NSSConfigFile != null) opts |= 16;
		if (myPKCS11NSSName != null) opts |= 32;

		// The option byte sits straight after the parent's fields, so every read method must
		// consume it (or, in the original format, a boolean) before the strings.
		aOut.writeByte(opts);

        aOut.writeString(myKeyStore);
		aOut.writeString(myKeyStorePassword);
		aOut.writeString(myAlias);
		aOut.writeString(myTruststore);
		aOut.writeString(myTruststorePassword);
		aOut.writeString(myPrivatePassword);
		aOut.writeString(myRandomAlgoritm);
		aOut.writeString(myRandomProvider);

		// A null cipher array is written as count 0, and the readers skip the field on 0, so null
		// and an empty array come back the same way.
		if (myEnabledCiphers != null) {
		    aOut.writeInt(myEnabledCiphers.length);
		    for (int i=0;i<myEnabledCiphers.length;i++) aOut.writeString(myEnabledCiphers[i]);
		}
		else aOut.writeInt(0);

        if (myConfiguredCiphers != null) {
            aOut.writeInt(myConfiguredCiphers.length);
            for (int i=0;i<myConfiguredCiphers.length;i++) aOut.writeString(myConfiguredCiphers[i]);
        }
        else aOut.writeInt(0);

		// These optional strings are written only when their flag bit is set, and must stay in
		// this order: CRL, CRL class name, provider.
		if (myCRL != null) {
		    aOut.writeString(myCRL);
		}

		if (myCRLClassName != null) {
            aOut.writeString(myCRLClassName);
		}

		if (myProvider != null) {
            aOut.writeString(myProvider);
		}

		if (myPKCS11NSSConfigFile != null) {
            aOut.writeString(myPKCS11NSSConfigFile);
		}

		if (myPKCS11NSSName != null) {
            aOut.writeString(myPKCS11NSSName);
		}
	}
    /**
    * {@inheritDoc}
     */
	@Override
	public void readExternal(fEventInputStream aIn) throws IOException, ClassNotFoundException
	{
		super.readExternal(aIn);
		byte opts = aIn.readByte();
		   if ((opts & 1) != 0) myClientCertRequired=true;
		    else myClientCertRequired=false;

        myKeyStore=aIn.readString();
        myKeyStorePassword=aIn.readString();
        myAlias=aIn.readString();
		myTruststore=aIn.readString();
		myTruststorePassword=aIn.readString();
		myPrivatePassword=aIn.readString();
		myRandomAlgoritm=aIn.readString();
		myRandomProvider=aIn.readString();

		// An empty password string read from the stream is stored as null, meaning no password.
		if(myKeyStorePassword.length()==0) myKeyStorePassword=null;
        if(myTruststorePassword.length()==0) myTruststorePassword=null;
        if(myPrivatePassword.length()==0) myPrivatePassword=null;

        // A count of 0 leaves the field at its current value rather than setting an empty array.
        int i=aIn.readInt();
        if(i!=0) myEnabledCiphers=readStringArray(aIn,i);

        int k=aIn.readInt();
        if(k!=0) myConfiguredCiphers=readStringArray(aIn,k);

        // Each optional entry is read only if its flag bit is set, in the order writeExternal
        // wrote them; a clear bit leaves the field at its current value.
        if ((opts & 2) != 0) myCRL = aIn.readString();
        if ((opts & 4) != 0) myCRLClassName = aIn.readString();
        if ((opts & 8) != 0) myProvider = aIn.readString();
        if ((opts & 16) != 0) myPKCS11NSSConfigFile = aIn.readString();
        if ((opts & 32) != 0) myPKCS11NSSName = aIn.readString();
	}
	/**
	 * Reads the older format, which has no provider entry.
	 */
	@Override
	public void readOldExternal(fEventInputStream aIn)
			throws IOException, ClassNotFoundException {
		super.readOldExternal(aIn);

		// Same layout as readExternal up to the CRL entries; bit 8 is ignored because this format
		// carries no provider string.
		byte opts = aIn.readByte();
        if ((opts & 1) != 0) myClientCertRequired=true;
         else myClientCertRequired=false;

        myKeyStore=aIn.readString();
        myKeyStorePassword=aIn.readString();
        myAlias=aIn.readString();
        myTruststore=aIn.readString();
        myTruststorePassword=aIn.readString();
        myPrivatePassword=aIn.readString();
        myRandomAlgoritm=aIn.readString();
        myRandomProvider=aIn.readString();

        if(myKeyStorePassword.length()==0) myKeyStorePassword=null;
        if(myTruststorePassword.length()==0) myTruststorePassword=null;
        if(myPrivatePassword.length()==0) myPrivatePassword=null;

        int i=aIn.readInt();
        if(i!=0) myEnabledCiphers=readStringArray(aIn,i);

        int k=aIn.readInt();
        if(k!=0) myConfiguredCiphers=readStringArray(aIn,k);

        if ((opts & 2) != 0) myCRL = aIn.readString();
        if ((opts & 4) != 0) myCRLClassName = aIn.readString();
	}
	/**
	 * Reads the original format, which has no option flags, CRL or provider entries.
	 */
	@Override
	public void readOrigExternal(fEventInputStream aIn)
			throws IOException, ClassNotFoundException {
		super.readOrigExternal(aIn);

	       // This format starts with a plain boolean instead of the option byte and ends after the
	       // two cipher lists.
	       myClientCertRequired=aIn.readBoolean();
	        myKeyStore=aIn.readString();
	        myKeyStorePassword=aIn.readString();
	        myAlias=aIn.readString();
			 myTruststore=aIn.readString();
	            myTruststorePassword=aIn.readString();
	            myPrivatePassword=aIn.readString();
	            myRandomAlgoritm=aIn.readString();
	            myRandomProvider=aIn.readString();

			if(myKeyStorePassword.length()==0) myKeyStorePassword=null;
			if(myTruststorePassword.length()==0) myTruststorePassword=null;
			if(myPrivatePassword.length()==0) myPrivatePassword=null;

	        int i=aIn.readInt();
	        if(i!=0) myEnabledCiphers=readStringArray(aIn,i);

	        int k=aIn.readInt();
	        if(k!=0) myConfiguredCiphers=readStringArray(aIn,k);
	}
	private static String[] readStringArray(fEventInputStream aIn, int aCount)
			throws IOException, ClassNotFoundException {
		// A negative count raises an IOException instead of being read as zero entries.
		if (aCount < 0) throw new IOException("Invalid array length: " + aCount);
		List<String> values = new ArrayList<String>();
		for (int j = 0; j < aCount; j++) values.add(aIn.readString());
		return values.toArray(new String[values.size()]);
	}
}
