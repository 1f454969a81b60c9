package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Used to sign ( nMessageSigner ) Nirvana messages using an SHA1 digest along
 * with a passphrase
 * 
 * The order of the operations is: <br>
 * <br>
 * 
 * <table border=1>
 * <tr>
 * <td valign=top>Signer</td>
 * <td valign=top>Message</td>
 * <td valign=top>Checker</td>
 * </tr>
 * <tr>
 * <td valign=top>
 * <ul>
 * <li>Digest message withOUT signature block</li>
 * <li>Digest passphrase</li>
 * <li>Digest digested message</li>
 * <li>"Ouput" message signature block</li>
 * <li>Reset</li>
 * </ul>
 * </td>
 * <td valign=top>
 * <ul>
 * <li>Message ( _WITHOUT_ digest block )</li>
 * <li>Passphrase</li>
 * <li>Signature</li>
 * </ul>
 * </td>
 * <td valign=top>
 * <ul>
 * <li>Digest message withOUT digest</li>
 * <li>Digest passphrase</li>
 * <li>Digest digested message</li>
 * <li>Compare with received (wire) signature</li>
 * <li>Reset</li>
 * </ul>
 * </td>
 * <tr>
 * 

 */
public class nPassphraseSigner implements nMessageSigner {

	private byte[] myPassphrase;
	private MessageDigest myDigest;
	private static String defaultAlgorithm = "SHA";
	/**
	 * This is the default algorithm used by nPassphraseSigner, nPassphraseSigner
	 * ( the message signer )	 
	 * 	 	  
	 * 	 @return the default algorithm used by the nPassphraseSigner default 
	 * nPassphraseSigner, nPassphraseSigner constructor & nPassphraseValidator 
	 * instances
	 */
	public static String getDefaultAlgorithm() {
		return defaultAlgorithm;
	}
	
	/**
	 * Construct the Signer with the specified passphrase
	 * @param passphrase
	 * @throws NoSuchAlgorithmException
	 */
	public nPassphraseSigner(String passphrase) throws NoSuchAlgorithmException, nIllegalArgumentException
	{
		this(passphrase, defaultAlgorithm);
	}
	
	/**
	 * Construct the Signer with the specified passphrase and algorithm
	 * 
	 * @param passphrase
	 * @param digestToUse One of;<br>
	 * MD5 ( or MD ),<br>
	 * SHA ( or SHA1 ),<br>
	 * SHA-256, SHA-384, SHA-512
	 * @throws NoSuchAlgorithmException
	 * @throws nIllegalArgumentException If any of the params are invalid
	 */
	public nPassphraseSigner(String passphrase, String digestToUse) throws NoSuchAlgorithmException, nIllegalArgumentException
	{
		if ( passphrase == null )
		{
			throw new nIllegalArgumentException("Supplied passphrase can not be null");
		}
		if ( digestToUse == null )
		{
			throw new nIllegalArgumentException("Supplied algorithm can not be null");
		}
		if ( passphrase.length() == 0 )
		{
			throw new nIllegalArgumentException("Passphrase must be at least one character");
		}
		
		myDigest = MessageDigest.getInstance(digestToUse);
		try
		{
			myPassphrase = fStringByteConverter.convert(passphrase);			
		}
		catch(Exception ex)
		{
			//Should never get here; fall back to the platform default encoding
			myPassphrase = passphrase.getBytes();
		}
		
		//Digest the passphrase straight away ( save digesting the same passphrase time & again )
		myDigest.update(myPassphrase);
	}
	
	public Provider getProvider()
	{
		return myDigest.getProvider();
	}
	
	/**
	 * Update the MessageDigest with the supplied data
	 * @param data The data to digest
	 * @throws Exception
	 */
	public void update(byte[] data) throws Exception
	{
		myDigest.update(data);
	}
	
	/**
	 * Implement the nPassphraseSigner signature.
	 * 
	 * @return The valid signed signature 
	 * @throws Exception
	 */
	public byte[] sign() throws Exception
	{
		byte[] digestedMessage = myDigest.digest(); //automatically resets the mydigest
		myDigest.update(myPassphrase);
		myDigest.update(digestedMessage);
		byte[] signedDigest = myDigest.digest();
		myDigest.update(myPassphrase);
		return signedDigest;
	}
}
