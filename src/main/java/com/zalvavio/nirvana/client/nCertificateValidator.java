package com.zalvavio.nirvana.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;

public class nCertificateValidator implements nMessageValidator
{
    private static final String defaultAlgorithm = "SHA1withRSA";
    private LinkedHashMap<Long, nSignatureStore> mySignatures = new LinkedHashMap<Long, nSignatureStore>();
    private nSignatureStore active = null;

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
     * Create a new nCertificateValidator, using the supplied certificates as
     * verifiers and default SHA1 Signature algorithm
     * 
     * @param certs
     *            An array of your active X509Certificates
     * 
     * @throws nIllegalArgumentException
     *             If certs array is NULL, empty or has any NULL
     *             certificates
     * @throws NoSuchAlgorithmException
     *             If the signature algorithm can not be found, or the
     *             provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the public key in any of the certificates is invalid for
     *             the supplied algorithm
     */
    public nCertificateValidator(X509Certificate[] certs)
	    throws nIllegalArgumentException, NoSuchAlgorithmException,
	    InvalidKeyException
	{
		this(certs, defaultAlgorithm);
	}

    /**
     * Create a new nCertificateValidator, using the supplied certificates as
     * verifiers and supplied Signature algorithm
     * 
     * @param certs
     *            An array of your active X509Certificates
     * @param algorithm
     *            The specific algorithm to use.
     * 
     * @throws nIllegalArgumentException
     *             If certs array is NULL, empty, has any NULL
     *             certificates or the algorithm is NULL
     * @throws NoSuchAlgorithmException
     *             If the signature algorithm can not be found, or the
     *             provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the public key in any of the certificates is invalid for
     *             the supplied algorithm
     */
    public nCertificateValidator(X509Certificate[] certs, String algorithm)
	    throws nIllegalArgumentException, NoSuchAlgorithmException,
	    InvalidKeyException 
	{
    	if (certs == null)
    		throw new nIllegalArgumentException("Supplied certificates can not be null");
    	
    	if (certs.length == 0)
    		throw new nIllegalArgumentException("Must supply at least one certificate");
    	
    	if (algorithm == null)
    		throw new nIllegalArgumentException("Signature algorithm can not be null");
    	    	
    	if (certs.length == 0)
    		throw new nIllegalArgumentException("Must have at least one certificate");
    	    	
    	for(int i=0;i<certs.length;i++)
    	{
    		if (certs[i] == null)
    			throw new nIllegalArgumentException("Can not have NULL X509Certificate");
    		
            loadCertificate(certs[i], algorithm);    		
    	}
    }

    /**
     * Create a new nCertificateValidator, using the all certificates in the
     * supplied KeyStore and default SHA1 signature algorithm
     * 
     * @param ks
     *            The KeyStore containing all the certificates to use as
     *            validaton targets
     * 
     * @throws nIllegalArgumentException
     *             If the KeyStore is NULL
     * @throws NoSuchAlgorithmException
     *             If the signature algorithm can not be found, or the
     *             provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the public key in any of the certificates is invalid for
     *             the supplied algorithm
     * @throws KeyStoreException
     *             An error occured while attempting to get the certificates
     *             from the KeyStore
     */
    public nCertificateValidator(KeyStore ks) throws nIllegalArgumentException,
	    NoSuchAlgorithmException, InvalidKeyException, KeyStoreException
	{
		this(ks, defaultAlgorithm);
	}

    /**
     * Create a new nCertificateValidator, using the all certificates in the
     * supplied KeyStore and supplied signature algorithm
     * 
     * @param ks
     *            The KeyStore containing all the certificates to use as
     *            validaton targets
     * @param algorithm
     *            The specific algorithm to use.
     * 
     * @throws nIllegalArgumentException
     *             If the KeyStore or the algorithm is NULL
     * @throws NoSuchAlgorithmException
     *             If the signature algorithm can not be found, or the
     *             provider doesn't supply it.
     * @throws InvalidKeyException
     *             If the public key in any of the certificates is invalid for
     *             the supplied algorithm
     * @throws KeyStoreException
     *             An error occured while attempting to get the certificates
     *             from the KeyStore
     */
    public nCertificateValidator(KeyStore ks, String algorithm)
	    throws nIllegalArgumentException,
            NoSuchAlgorithmException, InvalidKeyException, KeyStoreException 
	{
    	if (ks == null)
    		throw new nIllegalArgumentException("Supplied keystore can not be null");

    	if (algorithm == null)
    		throw new nIllegalArgumentException("Signature algorithm can not be null");

    	loadKeystore(ks, algorithm);
    }

    /**
     * Create a new nCertificateValidator, using the all certificates in the
     * supplied KeyStore filename and default SHA1 signature algorithm
     * 
     * @param keystoreName
     *            The filename of the JKS KeyStore containing all the
     *            certificates to use as validaton targets
     * @param keyStorePasswd
     *            The password to read the KeyStore
     * 
     * @throws nIllegalArgumentException
     *             If the KeyStore filename or password is NULL
     * @throws KeyStoreException
     *             If the KeyStore can not be loaded
     * @throws FileNotFoundException
     *             If the KeyStore file does not exist
     * @throws CertificateException
     *             An error occured while attempting to get the certificates
     *             from the KeyStore
     */
    public nCertificateValidator(String keystoreName, String keyStorePasswd)
	    throws nIllegalArgumentException, KeyStoreException,
	    FileNotFoundException, CertificateException,
	    NoSuchAlgorithmException, IOException, NoSuchAlgorithmException, InvalidKeyException 
	{
    	this(keystoreName, keyStorePasswd, defaultAlgorithm);
    }

    /**
     * Create a new nCertificateValidator, using the all certificates in the
     * supplied KeyStore filename and supplied signature algorithm
     * 
     * @param keystoreName
     *            The filename of the JKS KeyStore containing all the
     *            certificates to use as validaton targets
     * @param keyStorePasswd
     *            The password to read the KeyStore
     * @param algorithm
     *     	      The specific algorithm to use.
     * 
     * @throws nIllegalArgumentException
     *             If the KeyStore filename, password or algorithm is NULL
     * @throws KeyStoreException
     *             If the KeyStore can not be loaded
     * @throws FileNotFoundException
     *             If the KeyStore file does not exist
     * @throws CertificateException
     *             An error occured while attempting to get the certificates
     *             from the KeyStore
     */
    public nCertificateValidator(String keystoreName, String keyStorePasswd, String algorithm)
	    throws nIllegalArgumentException,
            KeyStoreException, FileNotFoundException, CertificateException,
            NoSuchAlgorithmException, IOException, NoSuchAlgorithmException, InvalidKeyException 
	{
    	if (keystoreName == null)
    		throw new nIllegalArgumentException("Supplied keystoreName can not be null");
    	
    	if (keyStorePasswd == null)
    		throw new nIllegalArgumentException("Supplied keyStorePasswd can not be null");
    	
    	if (algorithm == null)
    		throw new nIllegalArgumentException("Signature algorithm can not be null");
    	 	
    	File f = new File(keystoreName);
	if (f.exists() == false)
	    throw new FileNotFoundException(
		    "Suppplied KeyStore filename does not exist:"
			    + keystoreName);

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
	loadKeystore(ks, algorithm);
    }

    /**
     * Get an array of the loaded certificates
     * 
     * @return Certificate array of loaded certs
     */
    public Certificate[] getLoadedCertificates()
    {
    	Certificate[] retVal = new Certificate[mySignatures.size()];
    	Iterator<nSignatureStore> itor = mySignatures.values().iterator();
    	int i=0;
    	while (itor.hasNext())
    	{
    	    nSignatureStore store = itor.next();
    	    retVal[i] = store.myCert;
    	    i++;
    	}
	return retVal;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageValidator#getProvider()
     */
    public Provider getProvider() {
        return ((nSignatureStore) mySignatures.values().toArray()[0]).mySignature.getProvider();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageValidator#start(byte[])
     */
    public void start(byte[] input) {
        long crc = getCRCKey(input);
        // incoming has crc prefix
        active = mySignatures.get(crc);
        
        
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageValidator#stop()
     */
    public void stop() {
        active = null;        
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageValidator#update(byte[])
     */
    public void update(byte[] input) throws Exception {
        if (active != null)
            active.mySignature.update(input);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.client.nMessageValidator#check(byte[])
     */
    public Object check(byte[] signature) throws Exception {
        
        if (active == null)
        {
            throw new Exception("Unable to locate signing certificate to validate");
        }
        
        //Must remove the prefix as the signature is generated without it
        byte[] sigBytes = new byte[signature.length-4];
        System.arraycopy(signature, 4, sigBytes, 0, sigBytes.length);
        
        boolean match = active.mySignature.verify(sigBytes);
        
        if (match == true)
        {
            // Re init the signature validation
            active.mySignature.initVerify(active.myCert.getPublicKey());
            return active.myCert;
        }
        else
        {
            throw new Exception("Signatures do not match");
        }
    }
    
    class nSignatureStore
    {
        Certificate myCert;
        Signature mySignature;
        long myKey;

        /** Constructor.
         * @param key
         */
        public nSignatureStore(Certificate cert, Signature signature, long key) {
            mySignature = signature;
            myKey = key;
            myCert = cert;
        }
    }
    
    private void loadCertificate(X509Certificate cert, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException
    {
	// Create the AUTH info
	CRC32 crc32 = new CRC32();
	crc32.update(cert.getSignature());
	crc32.update(cert.getSerialNumber().toByteArray());
	int iCRCKey = (int) crc32.getValue();
	// Create signature object
	Signature mySignature = Signature.getInstance(algorithm);
	mySignature.initVerify(cert.getPublicKey());

	nSignatureStore store = new nSignatureStore(cert, mySignature, iCRCKey);
	try
	{
	    mySignatures.put(store.myKey, store);
	}
	catch (Exception e1)
	{
	}
    }
    
    private long getCRCKey(byte[] input)
    {
    	int shift = 24;
    	int keytemp = 0;
    	for (int i=0;i<4;i++)
    	{
    	    int tmp2 = input[i] & 0xff;
    	    keytemp = keytemp | (tmp2<<shift);
    	    shift-=8;
    	}
    	return keytemp;
    }
    
    private void loadKeystore(KeyStore ks, String signatureAlg) throws KeyStoreException, NoSuchAlgorithmException, InvalidKeyException
    {
    	Enumeration enumer = ks.aliases();
	while (enumer.hasMoreElements())
	{
	    String alias = enumer.nextElement().toString();
	    Certificate cert = ks.getCertificate(alias);
	    if (!(cert instanceof X509Certificate))
	        continue;

	    loadCertificate((X509Certificate) cert, signatureAlg);
	}
    }
}
