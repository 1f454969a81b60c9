package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPSConfig;

public class nHTTPSInterface extends nHTTPInterface implements nSSLInterfaceAPI
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.21 $";

	
	
	
		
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


	public nHTTPSInterface(String adapter, int port) throws nAdminIllegalArgumentException
	{
		this( adapter, port, true);
	}

	public nHTTPSInterface(String adapter, int port, boolean onDisk) throws nAdminIllegalArgumentException
	{
		super( "unassigned", "nhps", adapter, port, onDisk);
		enabled_HTTP_1_1(true);
	}


	public String[] getEnabledCiphers()
	{
		return myCiphers;
	}


	public void setEnabledCiphers(String[] aCiphers) throws nAdminIllegalArgumentException
	{
		for (int i=0; i<aCiphers.length; i++)
		{
			boolean matched=false;
			for (int j=0; mySupportedCiphers!=null && j<mySupportedCiphers.length && !matched; j++)
			{
				if(aCiphers[i].equalsIgnoreCase(mySupportedCiphers[j]))
					matched=true;
			}
			if(!matched)
				throw new nAdminIllegalArgumentException("Cipher not found in supported cipher list :"+aCiphers[i]);
		}
		myCiphers = aCiphers;
	}

	public void setEnabledCiphers(String[] aCiphers, boolean overRide) throws nAdminIllegalArgumentException
	{
		if(overRide)
			setEnabledCiphers(aCiphers);
		myCiphers = aCiphers;
	}

	public String getAlias()
	{
		return myAlias;
	}

	public void setPrivateKeyPassword(String aPrivateKeyPassword) throws nAdminIllegalArgumentException
	{
		validatePassword(aPrivateKeyPassword);
		myPrivatePassword = aPrivateKeyPassword;
	}

	public void setAlias(String aAlias) throws nAdminIllegalArgumentException
	{
		String[] illegals={"\u00000"," ",""};

		for (int i=0; i<illegals.length; i++)
		{
			if(aAlias!=null)
			{
				if(aAlias.equals(illegals[i]) )
					throw new nAdminIllegalArgumentException("Certificate alias can not be "+aAlias);
			}
		}

		myAlias = aAlias;
	}
	

	public boolean getCertRequired()
	{
		return myClientCertRequired;
	}

	public String getProvider()
	{
		return myProvider;
	}

	public void setProvider(String aProvider)
	{
		myProvider=aProvider;
	}

	

	private void validateKeystore(String aKeyStore) throws nAdminIllegalArgumentException
	{

		String[] illegals={"\u00000"," ",""};

		for (int i=0; i<illegals.length; i++)
		{
			if(aKeyStore!=null)
			{
				if(aKeyStore.equals(illegals[i]) )
					throw new nAdminIllegalArgumentException("Keystore supplied is invalid");
			}
		}

	}
	
	private void validatePassword(String aPassword) throws nAdminIllegalArgumentException
	{

		String[] illegals={"\u00000"," ",""};

		for (int i=0; i<illegals.length; i++)
		{
			if(aPassword!=null)
			{
				if(aPassword.equals(illegals[i]) )
					throw new nAdminIllegalArgumentException("Password supplied is invalid");
			}
		}

	}

	public void setCertRequired(boolean aClientCertRequired)
	{
		myClientCertRequired = aClientCertRequired;
	}

	
	public String getKeyStore()
	{
		return myKeyStore;
	}

	public void setKeyStore(String aKeyStore) throws nAdminIllegalArgumentException
	{
		validateKeystore(aKeyStore);
		myKeyStore = aKeyStore;
	}

	public void setKeyStorePassword(String aKeyStorePassword) throws nAdminIllegalArgumentException
	{
		validatePassword(aKeyStorePassword);
		myKeyStorePassword = aKeyStorePassword;
	}

	public String getTrustStore()
	{
		return myTruststore;
	}

	public void setTrustStore(String aTrustStore) throws nAdminIllegalArgumentException
	{
		validateKeystore(aTrustStore);
		myTruststore = aTrustStore;
	}


	public String[] getSupportedCiphers() {
		return mySupportedCiphers;
	}

	public void setTrustStorePassword(String aTrustStorePassword) throws nAdminIllegalArgumentException
	{		
		validatePassword(aTrustStorePassword);
		myTruststorePassword = aTrustStorePassword;
	}

	public String getRandomAlgorithm() {
		return myRndAlg;
	}


	public String getRandomProvider() {
		return myRndProv;
	}

	public void setRandomAlgorithm(String aRndAlg) {
		myRndAlg = aRndAlg;
	}


	public void setRandomProvider(String aRndProv) {
		myRndProv = aRndProv;
	}

	public void setCRLFile(String aCRL)
	{
		myCRL = aCRL;
	}

	public String getCRLFile()
	{
		return myCRL;
	}

	public String getCRLValidationClassName()
	{
		return myCRLClassName;
	}

	public void setCRLValidationClassName(String aCRLClassName)
	{
		myCRLClassName = aCRLClassName;
	}

	
	protected nHTTPSInterface()
	{		
	}

	protected nHTTPSInterface(fHTTPSConfig aConfig, nInterfaceManager aManager) throws nAdminIllegalArgumentException 
	{
		super(aConfig,aManager);
		
		myClientCertRequired = aConfig.getCertRequired();
		myKeyStore = aConfig.getKeyStore();
		myKeyStorePassword= aConfig.getKeyStorePassword();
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
		myPKCS11ConfigFile = aConfig.getPKCS11NSSConfigFile();
		myPKCS11NSSName = aConfig.getPKCS11NSSName();
	}

	protected fDriverConfig convert()
	{
		fHTTPSConfig myConfig = new fHTTPSConfig(this.getName(),this.getAdapter(),this.getPort());
		convert(myConfig);
		return myConfig;
	}
	
	protected void convert(fHTTPSConfig aConfig)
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
		aConfig.setPKCS11NSSConfigFile(myPKCS11ConfigFile);
		aConfig.setPKCS11NSSName(myPKCS11NSSName);
	}

	public String getPKCS11ConfigFile()
	{
		return myPKCS11ConfigFile;
	}

	public void setPKCS11ConfigFile(String aConfigFile)
	{
		myPKCS11ConfigFile = aConfigFile;
	}

	public String getPKCS11NSSName()
	{
		return myPKCS11NSSName;
	}

	public void setPKCS11NSSName(String aName)
	{
		myPKCS11NSSName = aName;
	}
	
}
