package com.zalvavio.nirvana.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;

public class nCertificateSigner implements nMessageSigner
{
    private static final String defaultAlgorithm = "SHA1withRSA";
    private Signature mySignature;
    private byte[] crcKey;
    private PrivateKey myPrivateKey;

    /**
     * Get the default signature algorithm in use
     * 
     * @return The default signature algorithm
     */
    public static String getDefaultAlgorithm()
    {
    	return defaultAlgorithm;
    }

    /**
     * Create a new nCertificateSigner with the supplied certificate and key and
     * the default SHA1 Signature algorithm
     * 
     * @param cert
     *            Your X509Certificate
     * @param privKey
     *            Your Private Key
     * 
     * @throws nIllegalArgumentException
     *             If Certificate or Key are NULL
     * @throws CertificateExpiredException
     *             If the certificate has expired, if the certified date is also
     *             expired
     * @throws CertificateNotYetValidException
     *             If the certificate is not yet valid, if the certified date is
     *             not yet valid
     * @throws NoSuchAlgorithmException
     *             If SHA1 can not be found, or the provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the private key is invalid
     */
    public nCertificateSigner(X509Certificate cert, PrivateKey privKey)
	    throws nIllegalArgumentException, CertificateExpiredException,
	    CertificateNotYetValidException, NoSuchAlgorithmException,
	    InvalidKeyException
    {
		this(cert, privKey, defaultAlgorithm);
    }

    /**
     * Create a new nCertificateSigner with the supplied certificate, key and
     * Signature algorithm
     * 
     * @param cert
     *            Your X509Certificate
     * @param privKey
     *            Your Private Key
     * @param algorithm
     *            The specific algorithm to use.
     * 
     * @throws nIllegalArgumentException
     *             If Certificate, Key or algorithm are NULL
     * @throws CertificateExpiredException
     *             If the certificate has expired, if the certified date is also
     *             expired
     * @throws CertificateNotYetValidException
     *             If the certificate is not yet valid, if the certified date is
     *             not yet valid
     * @throws NoSuchAlgorithmException
     *             If the algorithm can not be found, or the provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the private key is invalid
     */
    public nCertificateSigner(X509Certificate cert, PrivateKey privKey,
	    String algorithm) throws nIllegalArgumentException,
	    CertificateExpiredException, CertificateNotYetValidException,
	    NoSuchAlgorithmException, InvalidKeyException 
	{
    	if (cert == null)
    		throw new nIllegalArgumentException("Supplied certificate can not be null");
    	
    	if (privKey == null)
    		throw new nIllegalArgumentException("Supplied Private Key can not be null");

    	if (algorithm == null)
    		throw new nIllegalArgumentException("Supplied Algorithm can not be null");
    	
    	initialise(cert, privKey, algorithm);
    }

    /**
     * Create a new nCertificateSigner obtaining both certificate and private
     * key from a KeyStore
     * 
     * @param ks
     *            The KeyStore to retrieive the Certifcate and Key from
     * @param alias
     *            The Alias in the KeyStore the retrieive the Certifcate and Key
     *            for
     * @param privKeyPassword
     *            The password to use to retrieve the key from the KeyStore
     * 
     * @throws nIllegalArgumentException
     *             If Certificate or Key are NULL
     * @throws CertificateExpiredException
     *             If the certificate has expired, if the certified date is also
     *             expired
     * @throws CertificateNotYetValidException
     *             If the certificate is not yet valid, if the certified date is
     *             not yet valid
     * @throws NoSuchAlgorithmException
     *             If SHA1 can not be found, or the provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the private key is invalid
     */
    public nCertificateSigner(KeyStore ks, String alias, String privKeyPassword)
	    throws nIllegalArgumentException, CertificateExpiredException,
	    CertificateNotYetValidException, NoSuchAlgorithmException,
	    InvalidKeyException, KeyStoreException, UnrecoverableKeyException
    {
    	this(ks, alias, privKeyPassword, defaultAlgorithm);
    }
    
    /**
     * Create a new nCertificateSigner obtaining both certificate and private
     * key from a KeyStore
     * 
     * @param ks
     *            The KeyStore to retrieive the Certifcate and Key from
     * @param alias
     *            The Alias in the KeyStore the retrieive the Certifcate and Key
     *            for
     * @param privKeyPassword
     *            The password to use to retrieve the key from the KeyStore
     * @param algorithm
     * 		  The specific algorithm to use.    
     * 
     * @throws nIllegalArgumentException
     *             If Certificate or Key are NULL
     * @throws CertificateExpiredException
     *             If the certificate has expired, if the certified date is also
     *             expired
     * @throws CertificateNotYetValidException
     *             If the certificate is not yet valid, if the certified date is
     *             not yet valid
     * @throws NoSuchAlgorithmException
     *             If the algorithm can not be found, or the provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the private key is invalid
     */
    public nCertificateSigner(KeyStore ks, String alias, String privKeyPassword, String algorithm)
	    throws nIllegalArgumentException, CertificateExpiredException,
	    CertificateNotYetValidException, NoSuchAlgorithmException,
	    InvalidKeyException, KeyStoreException, UnrecoverableKeyException 
	{
    	if (ks == null)
    		throw new nIllegalArgumentException("Supplied KeyStore can not be null");
    	
    	if (alias == null)
    		throw new nIllegalArgumentException("Supplied alias can not be null");

    	if (privKeyPassword == null)
    		throw new nIllegalArgumentException("Supplied privKeyPassword can not be null");

    	if (algorithm == null)
    		throw new nIllegalArgumentException("Supplied algorithm can not be null");

    	X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
	if (cert == null)
	    throw new nIllegalArgumentException("Supplied alias can not be found in keystore");

	PrivateKey key = (PrivateKey) ks.getKey(alias, privKeyPassword
		.toCharArray());
	if (key == null)
	    throw new nIllegalArgumentException("Supplied password can not get private key");

	initialise(cert, key, algorithm);
    }

    /**
     * Create a new nCertificateSigner obtaining both certificate and private
     * key from a JKS KeyStore
     * 
     * @param keystoreName
     *            The Filename of the JKS KeyStore to retrieive the Certifcate
     *            and Key from
     * @param keyStorePasswd
     *            The password used to load the KeyStore
     * @param alias
     *            The Alias in the KeyStore the retrieive the Certificate and
     *            Key for
     * @param privKeyPassword
     *            The password to use to retrieve the key from the KeyStore
     * 
     * @throws nIllegalArgumentException
     *             If Certificate or Key are NULL
     * @throws CertificateExpiredException
     *             If the certificate has expired, if the certified date is also
     *             expired
     * @throws CertificateNotYetValidException
     *             If the certificate is not yet valid, if the certified date is
     *             not yet valid
     * @throws NoSuchAlgorithmException
     *             If SHA1 can not be found, or the provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the private key is invalid
     * @throws KeyStoreException
     *             The keystore exists but can not be loaded for some reason
     * @throws FileNotFoundException
     *             Unable to find, or open the keystore
     * @throws IOException
     *             The supplied password is incorrect (Yes, really, but it is
     *             for checking integrity of the store not the password)
     * @throws UnrecoverableKeyException
     * 	            Failed to recover the key from the store (or not found)
     */
    public nCertificateSigner(String keystoreName, String keyStorePasswd,
	    String alias, String privKeyPassword)
	    throws nIllegalArgumentException,
		   CertificateExpiredException,
	           CertificateNotYetValidException,
	           NoSuchAlgorithmException,
	           InvalidKeyException, KeyStoreException,
	           FileNotFoundException, IOException, CertificateException,
	           UnrecoverableKeyException 
	{
    	this(keystoreName, keyStorePasswd, alias, privKeyPassword, defaultAlgorithm);
    }

    /**
     * Create a new nCertificateSigner obtaining both certificate and private
     * key from a JKS KeyStore
     * 
     * @param keystoreName
     *            The Filename of the JKS KeyStore to retrieive the Certifcate
     *            and Key from
     * @param keyStorePasswd
     *            The password used to load the KeyStore
     * @param alias
     *            The Alias in the KeyStore the retrieive the Certificate and
     *            Key for
     * @param privKeyPassword
     *            The password to use to retrieve the key from the KeyStore
     * @param algorithm
     *     	      The specific algorithm to use.
     * 
     * @throws nIllegalArgumentException
     *             If Certificate or Key are NULL
     * @throws CertificateExpiredException
     *             If the certificate has expired, if the certified date is also
     *             expired
     * @throws CertificateNotYetValidException
     *             If the certificate is not yet valid, if the certified date is
     *             not yet valid
     * @throws NoSuchAlgorithmException
     *             If the algorithm can not be found, or the provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the private key is invalid
     * @throws KeyStoreException
     *             The keystore exists but can not be loaded for some reason
     * @throws FileNotFoundException
     *             Unable to find, or open the keystore
     * @throws IOException
     *             The supplied password is incorrect (Yes, really, but it is
     *             for checking integrity of the store not the password)
     * @throws UnrecoverableKeyException
     * 	            Failed to recover the key from the store (or not found)
     */
    public nCertificateSigner(String keystoreName, String keyStorePasswd, String alias, String privKeyPassword, String algorithm)
	    throws nIllegalArgumentException,
		   CertificateExpiredException,
	           CertificateNotYetValidException,
	           NoSuchAlgorithmException,
	           InvalidKeyException, KeyStoreException,
	           FileNotFoundException, CertificateException,
	           IOException, UnrecoverableKeyException 
	{
    	if (keystoreName == null)
    		throw new nIllegalArgumentException("Supplied keystoreName can not be null");
    	
    	if (keyStorePasswd == null)
    		throw new nIllegalArgumentException("Supplied keyStorePasswd can not be null");
    	
    	if (alias == null)
    		throw new nIllegalArgumentException("Supplied alias can not be null");
    	
    	if (privKeyPassword == null)
    		throw new nIllegalArgumentException("Supplied privKeyPassword can not be null");

    	if (algorithm == null)
    		throw new nIllegalArgumentException("Supplied algorithm can not be null");

    	File f = new File(keystoreName);
	if (f.exists() == false)
	    throw new nIllegalArgumentException(
		    "Supplied keystoreName does not exist:" + keystoreName);

	KeyStore ks = KeyStore.getInstance("JKS");
	FileInputStream fis = new FileInputStream(f);
	try
	{
	    ks.load(fis, keyStorePasswd.toCharArray());
	}
	finally
	{
	    fis.close();
	}

	X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
	if (cert == null)
	    throw new nIllegalArgumentException(
		    "Supplied alias can not be found in keystore");

	PrivateKey key = (PrivateKey) ks.getKey(alias, privKeyPassword
		.toCharArray());
	if (key == null)
	    throw new nIllegalArgumentException(
		    "Supplied password can not get private key");

	initialise(cert, key, algorithm);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageSigner#getProvider()
     */
    public Provider getProvider() {
        return mySignature.getProvider();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageSigner#update(byte[])
     */
    public void update(byte[] input) throws Exception {
        mySignature.update(input);
        
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageSigner#sign()
     */
    public byte[] sign() throws Exception {
        byte[] bvals = mySignature.sign();
        byte[] spacked = new byte[bvals.length+4];
        System.arraycopy(crcKey, 0, spacked, 0, 4);
        System.arraycopy(bvals, 0, spacked, 4, bvals.length);
        mySignature.initSign(myPrivateKey);
        return spacked;
    }

    private void initialise(X509Certificate cert, PrivateKey privKey, String sigAlg)
            throws CertificateExpiredException, CertificateNotYetValidException,
            NoSuchAlgorithmException, InvalidKeyException, nIllegalArgumentException 
    {
        // check to see if the certificate is ok...
        cert.checkValidity();
        
        //Setup the output signature stamp
        CRC32 crc32 = new CRC32();
        crc32.update(cert.getSignature());
        crc32.update(cert.getSerialNumber().toByteArray());
        int iCRCKey = (int)crc32.getValue(); 
        crcKey = new byte[4];
        int shift = 24;
        for (int i=0;i<4;i++)
        {
            crcKey[i] = (byte)(iCRCKey >> shift & 0xff);
            shift-=8;
        }
    
        // Create signature object
        mySignature = Signature.getInstance(sigAlg);
        if (mySignature == null)
            	throw new nIllegalArgumentException(
        		"Signature class for " + sigAlg + " not found");

        myPrivateKey=privKey;
        mySignature.initSign(myPrivateKey);
    }
}
