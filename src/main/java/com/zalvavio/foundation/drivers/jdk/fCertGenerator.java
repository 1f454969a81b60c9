package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Generates a key pair and a self signed certificate for it, with the JVM specific certificate
 * classes.
 */
public interface fCertGenerator
{
	/**
	 * @param aLg the key pair algorithm, such as "RSA"
	 * @param aSigAlg the signature algorithm, such as "SHA256withRSA"
	 */
	public void init(String aLg, String aSigAlg) throws NoSuchAlgorithmException;

	/**
	 * @param aSAN true to put further names in a subject alternative name extension, false for
	 *            an issuer alternative name extension
	 * @param aIsCrit whether that extension is critical
	 */
	public void init(String aLg, String aSigAlg, boolean aSAN, boolean aIsCrit) throws NoSuchAlgorithmException;

	/**
	 * Generates a new key pair of the given size.
	 */
	public void generate(int aKeysize) throws InvalidKeyException;

	public PrivateKey getPrivateKey();

	public void setRandom(SecureRandom aRandom);

	/**
	 * @param aCommonName the common name; further comma separated names become alternative names
	 * @param aLifetimeInSec how long the certificate is valid, from now, in seconds
	 * @return the self signed certificate for the generated key pair
	 */
	public X509Certificate getSelfCertificate(String aCommonName, String aOU, String aO, String aL, String aST, String aC, long aLifetimeInSec)
		throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, IOException;
}
