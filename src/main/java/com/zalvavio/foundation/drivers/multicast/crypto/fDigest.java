package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet check of a multicast stream: an HMAC keyed with the session cookie, so only holders
 * of the cookie (sent over the reliable connection) can produce or check a packet trailer.
 * Not thread safe: a sender and a receiver each use their own instance.
 */
public class fDigest
{
	private final Mac myMac;

	public fDigest(String anAlgorithm, byte[] aCookie) throws NoSuchAlgorithmException, InvalidKeyException
	{
		myMac = Mac.getInstance(anAlgorithm);
		myMac.init(new SecretKeySpec(aCookie, anAlgorithm));
	}

	public String getAlgorithm()
	{
		return myMac.getAlgorithm();
	}

	/**
	 * @return the length in bytes of the trailer
	 */
	public int getLength()
	{
		return myMac.getMacLength();
	}

	public void update(byte[] aData, int anOffset, int aLength)
	{
		myMac.update(aData, anOffset, aLength);
	}

	/**
	 * Finishes the digest of the bytes given so far; the digest then starts afresh.
	 */
	public byte[] digest()
	{
		return myMac.doFinal();
	}

	/**
	 * Finishes the digest of the bytes given so far and compares it, in constant time, with the
	 * trailer received.
	 */
	public boolean test(byte[] aTrailer)
	{
		return MessageDigest.isEqual(myMac.doFinal(), aTrailer);
	}

	public void reset()
	{
		myMac.reset();
	}
}
