package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * Keys, cookies and initialisation vectors of the multicast streams. Payloads are encrypted with
 * AES in CBC mode; the IV of a packet is derived from the session cookie and the packet id, so
 * each packet can be decoded on its own and in any order.
 */
public class fCryptoHelper
{
	public static final String sCipher = "AES/CBC/PKCS5Padding";
	public static final String sKeyAlgorithm = "AES";
	public static final String sDigestAlgorithm = "HmacSHA256";
	public static final int sCookieLength = 32;

	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * @param aName the HMAC algorithm named by the server
	 * @param aCookie the session cookie
	 * @return the digest, or null when no cookie was given
	 */
	public static fDigest getDigest(String aName, byte[] aCookie) throws NoSuchAlgorithmException, InvalidKeyException
	{
		if (aCookie == null || aCookie.length == 0)
			return null;
		return new fDigest(aName, aCookie);
	}

	public static byte[] newCookie()
	{
		byte[] cookie = new byte[sCookieLength];
		sRandom.nextBytes(cookie);
		return cookie;
	}

	public static byte[] newKey() throws NoSuchAlgorithmException
	{
		KeyGenerator gen = KeyGenerator.getInstance(sKeyAlgorithm);
		gen.init(128, sRandom);
		return gen.generateKey().getEncoded();
	}

	/**
	 * @return the 16 byte IV of packet anId: the start of SHA-256(cookie, id)
	 */
	static byte[] getIV(byte[] aCookie, long anId) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		if (aCookie != null)
			md.update(aCookie);
		for (int i = 7; i >= 0; i--)
			md.update((byte) (anId >>> (i * 8)));
		byte[] iv = new byte[16];
		System.arraycopy(md.digest(), 0, iv, 0, iv.length);
		return iv;
	}
}
