package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class nPassphraseValidator implements nMessageValidator {
	private byte[] myPassphrase;
	protected MessageDigest myDigest;
	private static String defaultAlgorithm = "SHA";
	
	/**
	 * This is the default algorithm used by nPassphraseSigner, nPassphraseSigner
	 * ( the message signer ) & nPassphraseValidator ( message checker )	 
	 * 	 	  
	 * 	 @return the default algorithm used by the nPassphraseSigner default 
	 * nPassphraseSigner, nPassphraseSigner constructor & nPassphraseValidator 
	 * instances
	 */
	public static String getDefaultAlgorithm() {
		return defaultAlgorithm;
	}

	/**
	 * Builds the Validator with the supplied passprase
	 * @param passphrase
	 * @throws NoSuchAlgorithmException
	 */
	public nPassphraseValidator(String passphrase) throws NoSuchAlgorithmException, nIllegalArgumentException
	{
		this(passphrase, defaultAlgorithm);
	}
	
	public nPassphraseValidator(String passphrase, String algorithm) throws NoSuchAlgorithmException, nIllegalArgumentException
	{
		if ( passphrase == null )
		{
			throw new nIllegalArgumentException("Supplied passphrase can not be null");
		}
		if ( algorithm == null )
		{
			throw new nIllegalArgumentException("Supplied algorithm can not be null");
		}
		if ( passphrase.length() == 0 )
		{
			throw new nIllegalArgumentException("Passphrase must be at least one character");
		}
		myDigest = MessageDigest.getInstance(algorithm);
		myPassphrase = fStringByteConverter.convert(passphrase);
		myDigest.update(myPassphrase); // digest the passphrse, saves redigesting it for every message
	}
	
	public Provider getProvider()
	{
		return myDigest.getProvider();
	}
	
	public void update(byte[] data) throws Exception
	{
		myDigest.update(data);
	}
	
	public void start(byte[] data)
	{
		
	}
	
	public void stop() 
	{
		
	}
	
	/**
	 * Checks the message signature is valid - if invalid an exception is thrown
	 * @param signature The supplied signature block
	 */
	public Object check(byte[] signature) throws Exception
	{
		// Digest of the received message
		byte[] digStart = myDigest.digest(); //auto resets digest
		myDigest.update(myPassphrase); //add the passphrase
		myDigest.update(digStart); //add that digests digest

		//We now have the message digested with the passphrase, and the digested message with the passphrase
		byte[] digFinish = myDigest.digest();
		myDigest.update(myPassphrase); //reset myDigest, since it has been nulled automatically

		// Compare this one with the received one
		boolean valid = MessageDigest.isEqual(digFinish, signature);
		if (!valid)
		{
			throw new Exception("Signatures do not match");
		}
		return signature;	
	}
}
