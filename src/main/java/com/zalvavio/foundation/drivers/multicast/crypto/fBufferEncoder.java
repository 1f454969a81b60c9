/*
 * Encrypts one multicast payload per call with the cipher and key algorithm named by
 * fCryptoHelper. A fresh IV is derived from the cookie and the packet id, so each packet decodes
 * on its own.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the payloads of a multicast stream, the counterpart of fBufferDecoder.
 */
public class fBufferEncoder
{
	private final Cipher myCipher;
	private final SecretKeySpec myKey;
	private final byte[] myCookie;

	public fBufferEncoder(byte[] aKey, byte[] aCookie) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		myCipher = Cipher.getInstance(fCryptoHelper.sCipher);
		myKey = new SecretKeySpec(aKey, fCryptoHelper.sKeyAlgorithm);
		myCookie = aCookie;
	}

	/**
	 * Synchronized because the single Cipher is re-initialised on every call, so two callers
	 * without the lock could encrypt with each other's IV.
	 */
	public synchronized byte[] encode(long anId, byte[] aData, int anOffset, int aLength) throws GeneralSecurityException
	{
		myCipher.init(Cipher.ENCRYPT_MODE, myKey, new IvParameterSpec(fCryptoHelper.getIV(myCookie, anId)));
		return myCipher.doFinal(aData, anOffset, aLength);
	}
}
