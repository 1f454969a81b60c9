/*
 * Holds the key-pair state shared by certificate generators. An init overload picks a
 * KeyPairGenerator for the given algorithm and records the signature algorithm and the SAN and
 * critical flags, then generate creates a key pair and keeps both halves for subclasses. init must
 * run before generate; otherwise the null generator fails inside generate and surfaces as an
 * IllegalArgumentException.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Certificate management
 *
 */
public abstract class fAbstractCertGenerator implements fCertGenerator
{
	protected static final String VERSION = "version";
	protected static final String SERIAL_NUMBER = "serialNumber";
	protected static final String ALGORITHM_ID = "algorithmID";
	protected static final String SUBJECT = "subject";
	protected static final String KEY = "key";
	protected static final String VALIDITY = "validity";
	protected static final String ISSUER = "issuer";
	protected static final String SUN_SECURITY_INTERNAL_KEYTOOL_SKID_PROPERTY = "sun.security.internal.keytool.skid";
	protected static final String SUBJECT_KEY_IDENTIFIER = "SubjectKeyIdentifier";
	protected static final String EXTENSIONS = "extensions";
	protected SecureRandom mySecureRandom;
	protected String mySignatureAlgorithm;
	protected KeyPairGenerator myKeyPairGenerator;
	protected PublicKey myPublicKey;
	protected PrivateKey myPrivateKey;
	protected boolean isCritical=false;
	protected boolean isSAN=true;

	/**
	 * @param aLg the cipher algorithm to use
	 * @param aSigAlg the signature algorithm to use
	 * @throws NoSuchAlgorithmException
	 */
	public void init(String aLg, String aSigAlg) throws NoSuchAlgorithmException
	{
		myKeyPairGenerator = KeyPairGenerator.getInstance(aLg);
		mySignatureAlgorithm = aSigAlg;
		// The two-argument form resets the flags to SAN on and not critical, so values from an
		// earlier four-argument call do not carry over.
		isSAN=true;
		isCritical=false;
	}
	
	/** 
	 * Initialise the algorithm
	 * @param aLg the cipher algorithm to use
	 * @param aSigAlg the signature algorithm to use
	 * @param aSAN should we set subject alternative name
	 * @param aIsCrit is the certificate critical
	 * @throws NoSuchAlgorithmException
	 */
	public void init(String aLg, String aSigAlg,boolean aSAN,boolean aIsCrit) throws NoSuchAlgorithmException
	{
		myKeyPairGenerator = KeyPairGenerator.getInstance(aLg);
		mySignatureAlgorithm = aSigAlg;
		isSAN=aSAN;
		isCritical=aIsCrit;
	}

	public void generate(int aKeysize) throws InvalidKeyException
	{
		KeyPair keys;
		try
		{
			// A SecureRandom given through setRandom is used as is; otherwise one is created on
			// the first call and reused for later calls.
			if (mySecureRandom == null)
			{
				mySecureRandom = new SecureRandom();
			}
			myKeyPairGenerator.initialize(aKeysize, mySecureRandom);
			keys = myKeyPairGenerator.generateKeyPair();
		}
		catch (Exception e)
		{
			// Any failure, such as an unsupported key size, is rethrown as
			// IllegalArgumentException rather than the declared InvalidKeyException.
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage());
		}

		// The stored keys change only after a pair was generated, so a failed call leaves the
		// previous pair in place.
		myPublicKey = keys.getPublic();
		myPrivateKey = keys.getPrivate();
	}

	public PrivateKey getPrivateKey()
	{
		return myPrivateKey;
	}

	public void setRandom(SecureRandom rand)
	{
		mySecureRandom = rand;
	}

	protected boolean isIPAddress(String domainName)
	{
		String[] byteArray = domainName.split("\\.");
		if (byteArray.length != 4)
		{
			return false;
		}

		for (String anIP : byteArray)
		{
			if (anIP == null || anIP.trim().length() <= 0)
			{
				return false;
			}

			int intAnIP;
			try
			{
				intAnIP = Integer.parseInt(anIP);
			}
			catch (java.lang.NumberFormatException e)
			{
				return false;
			}

			// parseInt accepts a sign, so "-1" parses and only this range check rejects it.
			if (intAnIP < 0 || intAnIP > 255)
			{
				return false;
			}
		}

		return true;
	}

}
