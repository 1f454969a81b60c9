package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the payloads of a multicast stream (see fCryptoHelper).
 */
public class fBufferDecoder
{
	private final Cipher myCipher;
	private SecretKeySpec myKey;
	private byte[] myCookie;

	public fBufferDecoder(byte[] aKey, byte[] aCookie) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		myCipher = Cipher.getInstance(fCryptoHelper.sCipher);
		changeKey(aKey, aCookie);
	}

	/**
	 * Uses a new key and cookie for the packets that follow.
	 */
	public synchronized void changeKey(byte[] aKey, byte[] aCookie)
	{
		myKey = new SecretKeySpec(aKey, fCryptoHelper.sKeyAlgorithm);
		myCookie = aCookie;
	}

	/**
	 * @param anId the packet id
	 * @param aData the encrypted payload
	 * @param aLength the number of bytes of aData to decrypt
	 * @return the plain payload
	 * @throws GeneralSecurityException if the key is wrong (BadPaddingException) or the data is
	 *             not an encrypted payload
	 */
	public synchronized byte[] decode(long anId, byte[] aData, int aLength) throws GeneralSecurityException
	{
		myCipher.init(Cipher.DECRYPT_MODE, myKey, new IvParameterSpec(fCryptoHelper.getIV(myCookie, anId)));
		return myCipher.doFinal(aData, 0, aLength);
	}
}
