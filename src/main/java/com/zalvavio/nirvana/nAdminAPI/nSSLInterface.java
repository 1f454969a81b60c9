package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;

public class nSSLInterface extends nSocketInterface implements nSSLInterfaceAPI {

	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.22 $";

	protected boolean myClientCertRequired = true;
	protected String myKeyStore;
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
	protected String myPKCS11ConfigFile;
	protected String myPKCS11NSSName;
	protected String myProvider;

	public nSSLInterface(String name, int port) throws nAdminIllegalArgumentException {
		this(name, port, true);
	}

	public nSSLInterface(String name, int port, boolean isEnabled) throws nAdminIllegalArgumentException {
		super("unassigned", "nsps", name, port, isEnabled);
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getEnabledCiphers()
	 */
	public String[] getEnabledCiphers() {
		return myCiphers;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setEnabledCiphers(java.lang.String[])
	 */
	public void setEnabledCiphers(String[] ciphers) throws nAdminIllegalArgumentException {
		boolean isValidCipher = false;
		
		for (int i = 0; i < ciphers.length; i++)
		{
			int count = 0;
			isValidCipher = false;
			while (mySupportedCiphers != null && count < mySupportedCiphers.length & !isValidCipher)
			{
				if (ciphers[i].equalsIgnoreCase(mySupportedCiphers[count]))
				{
					isValidCipher = true;
				}
				count++;
			}
			if (!isValidCipher)
			{
				throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :" + ciphers[i]);
			}
		}
		myCiphers = ciphers;	
	
	}
	
	/**
	 * Sets the enabled ciphers, checking them against the supported ciphers
	 * only when validate is true.
	 */
	public void setEnabledCiphers(String[] ciphers, boolean validate) throws nAdminIllegalArgumentException {
		if (validate)
		{
			setEnabledCiphers(ciphers);
		}
		else
		{
			myCiphers = ciphers;
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getAlias()
	 */
	public String getAlias() {
		return myAlias;
	}
	
	public String getProvider() {
		return myProvider;
	}

	public void setProvider(String myProvider) {
		this.myProvider = myProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setPrivateKeyPassword(java.lang.String)
	 */
	public void setPrivateKeyPassword(String privateKeyPassword) throws nAdminIllegalArgumentException {
		validatePassword(privateKeyPassword);
		myPrivatePassword = privateKeyPassword;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setAlias(java.lang.String)
	 */
	public void setAlias(String alias) throws nAdminIllegalArgumentException {
		String[] invalidValues = {"\u00000", " ", ""};
		for (int i = 0; i < invalidValues.length; i++)
		{
			if (alias != null)
			{
				if (alias.equals(invalidValues[i]))
				{
					throw new nAdminIllegalArgumentException("Certificate alias can not be "+ alias);
				}
			}
		}
		myAlias = alias;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getCertRequired()
	 */
	public boolean getCertRequired() {
		return myClientCertRequired;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setCertRequired(boolean)
	 */
	public void setCertRequired(boolean certRequired) {
		myClientCertRequired = certRequired;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getKeyStore()
	 */
	public String getKeyStore() {
		return myKeyStore;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setKeyStore(java.lang.String)
	 */
	public void setKeyStore(String keyStore) throws nAdminIllegalArgumentException {
		validateKeystore(keyStore);
		this.myKeyStore = keyStore;
	}
	
	private void validateKeystore(String keyStore) throws nAdminIllegalArgumentException
	{
		String[] invalidValues = {"\u00000", " ", ""};
		for (int i = 0; i < invalidValues.length; i++)
		{
			if (keyStore != null)
			{
				if (keyStore.equals(invalidValues[i]))
				{
					throw new nAdminIllegalArgumentException("Keystore supplied is invalid");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setKeyStorePassword(java.lang.String)
	 */
	public void setKeyStorePassword(String keyStorePassword) throws nAdminIllegalArgumentException {
		validatePassword(keyStorePassword);
		myKeyStorePassword = keyStorePassword;
	}
	
	private void validatePassword(String passwd) throws nAdminIllegalArgumentException
	{
		// No password validation is performed
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setCRLFile(java.lang.String)
	 */
	public void setCRLFile(String crl) {
		myCRL = crl;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getCRLFile()
	 */
	public String getCRLFile() {
		return myCRL;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getCRLValidationClassName()
	 */
	public String getCRLValidationClassName() {
		return myCRLClassName;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setCRLValidationClassName(java.lang.String)
	 */
	public void setCRLValidationClassName(String className) {
		myCRLClassName = className;		
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getTrustStore()
	 */
	public String getTrustStore() {
		return myTruststore;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setTrustStore(java.lang.String)
	 */
	public void setTrustStore(String trustStore) throws nAdminIllegalArgumentException {
		validateKeystore(trustStore);
		this.myTruststore = trustStore;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getSupportedCiphers()
	 */
	public String[] getSupportedCiphers() {
		return mySupportedCiphers;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setTrustStorePassword(java.lang.String)
	 */
	public void setTrustStorePassword(String trustStorePassword) throws nAdminIllegalArgumentException {
		validatePassword(trustStorePassword);
		myTruststorePassword = trustStorePassword;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getRandomAlgorithm()
	 */
	public String getRandomAlgorithm()
	{
		return myRndAlg;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#getRandomProvider()
	 */
	public String getRandomProvider()
	{
		return myRndProv;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setRandomAlgorithm(java.lang.String)
	 */
	public void setRandomAlgorithm(String algorithm)
	{
		myRndAlg = algorithm;
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nSSLInterfaceAPI#setRandomProvider(java.lang.String)
	 */
	public void setRandomProvider(String provider)
	{
		myRndProv = provider;
	}

	protected nSSLInterface() {
		super();
	}

	protected nSSLInterface(fSSLConfig sslconfig, nInterfaceManager manager) throws nAdminIllegalArgumentException {
		super(sslconfig, manager);
		myClientCertRequired = sslconfig.getCertRequired();
		myKeyStore = sslconfig.getKeyStore();
		myKeyStorePassword = sslconfig.getKeyStorePassword();
		myAlias = sslconfig.getAlias();
		myTruststore = sslconfig.getTrustStore();
		myTruststorePassword = sslconfig.getTrustStorePassword();
		myPrivatePassword = sslconfig.getPrivateKeyPassword();
		myCiphers = sslconfig.getEnabledCiphers();
		mySupportedCiphers = sslconfig.getConfiguredCiphers();
		myRndProv = sslconfig.getRandomProvider();
		myRndAlg = sslconfig.getRandomAlgorithm();
		myCRL = sslconfig.getCRL();
		myCRLClassName = sslconfig.getCRLClassName();
		myProvider = sslconfig.getProvider();
		myPKCS11ConfigFile = sslconfig.getPKCS11NSSConfigFile();
		myPKCS11NSSName = sslconfig.getPKCS11NSSName();
	}

	@Override
	protected fDriverConfig convert() {
		fSSLConfig sslconfig = new fSSLConfig(getName(), getAdapter(), getPort());
		this.convert(sslconfig);
		return sslconfig;
	}

	protected void convert(fSSLConfig sslconfig) {
		super.convert(sslconfig);
		sslconfig.setCertRequired(myClientCertRequired);
		sslconfig.setAlias(myAlias);
		sslconfig.setKeyStore(myKeyStore);
		sslconfig.setKeyStorePassword(myKeyStorePassword);
		sslconfig.setPrivateKeyPassword(myPrivatePassword);
		sslconfig.setTrustStore(myTruststore);
		sslconfig.setTrustStorePassword(myTruststorePassword);
		sslconfig.setEnabledCiphers(myCiphers);
		sslconfig.setRandomAlgorithm(myRndAlg);
		sslconfig.setRandomProvider(myRndProv);
		sslconfig.setCRL(myCRL);
		sslconfig.setCRLClassName(myCRLClassName);
		sslconfig.setProvider(myProvider);
		sslconfig.setPKCS11NSSConfigFile(myPKCS11ConfigFile);
		sslconfig.setPKCS11NSSName(myPKCS11NSSName);
	}

	public String getPKCS11ConfigFile() {
		return myPKCS11ConfigFile;
	}

	public void setPKCS11ConfigFile(String aConfigFile) {
		myPKCS11ConfigFile = aConfigFile;
	}

	public String getPKCS11NSSName() {
		return myPKCS11NSSName;
	}

	public void setPKCS11NSSName(String aName) {
		myPKCS11NSSName = aName;
	}

}
