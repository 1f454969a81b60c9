package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fAbstractCertGenerator;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.IssuerAlternativeNameExtension;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;
import sun.security.x509.X509Key;

public class fCertGeneratorImpl extends fAbstractCertGenerator
{
	/**
	 * Built by getSelfCertificate(String...) when alternative names are given, and attached to the
	 * certificate when it is signed.
	 */
	private CertificateExtensions myCertExtensions = null;

	/**
	 * Creates a new self signed X509 certificate using the sun.security.x509 classes.
	 * Any comma separated names after the first in the common name are added
	 * as alternative names.
	 * @param aCommonName the common name
	 * @param aOU the OU
	 * @param aO the O
	 * @param aL the L
	 * @param aST the ST
	 * @param aC the C
	 * @param aLifetimeInSec the lifetime of the certificate in seconds
	 * @return a valid X509 certificate if successful
	 * @throws SignatureException if anything goes wrong signing the certificate
	 * @throws NoSuchProviderException if the required provider is not installed
	 * @throws InvalidKeyException if the private key is not valid
	 * @throws NoSuchAlgorithmException if the certificate generating 
	 * algorithm requested is not supported by the provider
	 * @throws CertificateException if there is a problem generating the certificate
	 * @throws IOException if there is a general purpose IO problem generating the certificate
	 */
	public X509Certificate getSelfCertificate(String aCommonName,
											  String aOU,
											  String aO,
											  String aL,
											  String aST,
											  String aC,
											  long aLifetimeInSec)
			throws SignatureException,
		NoSuchProviderException, 
		InvalidKeyException,
		NoSuchAlgorithmException, 
		CertificateException,
		IOException
	{
		// Only null is rejected here. An empty string passes through as the first name.
		if (aCommonName == null)
		{
			throw new RuntimeException("Empty CN specified");
		}

		String[] arr = aCommonName.split(",");
		myCertExtensions = null;
		if (arr.length > 1)
		{
			myCertExtensions = new CertificateExtensions();
			GeneralNames names = new GeneralNames();
			for (String s : arr)
			{
				// Entries are compared by value, so any later entry equal to the first name is
				// also skipped.
				if (!s.equals(arr[0]))
				{
					try
					{
						names.add(createGeneralName(s));
					}
					catch (Exception e)
					{
						// Any parse failure surfaces as a CertificateException that
						// carries the original message.
						throw new CertificateException(e.getMessage());
					}
				}
			}
			// isSAN and isCritical come from the base generator. They choose between a subject and
			// an issuer alternative-name extension, and set its criticality.
			if (isSAN)
			{
				myCertExtensions.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(isCritical, names));
			}
			else
			{
				// The issuer extension is built from the DER encoding of the names.
				DerOutputStream os = new DerOutputStream();
				names.encode(os);
				myCertExtensions.set(IssuerAlternativeNameExtension.NAME, new IssuerAlternativeNameExtension(isCritical, os.toByteArray()));
			}
		}
		X500Name signerName = new X500Name(arr[0], aOU, aO, aL, aST, aC);
		return getSelfCertificate(signerName, aLifetimeInSec);
	}

	/**
	 * Create a new GeneralName based on ip address or DNS name
	 * @param aName
	 * @return a new general name
	 * @throws Exception
	 */
	private GeneralName createGeneralName(String aName) throws Exception
	{
		GeneralNameInterface gen = null;
		if (isIPAddress(aName))
		{
			gen = new IPAddressName(aName);
		}
		else
		{
			gen = new DNSName(aName);
		}

		return new GeneralName(gen);
	}

	/**
	 * Returns the public key encoded as an X.509 encoded key
	 * @return Returns null if the generator is not in a valid state to create a public key
	 */
	public X509Key getPublicKey()
	{
		// Returns null unless the current public key is an X509Key.
		return myPublicKey instanceof X509Key ? (X509Key) myPublicKey : null;
	}

	/**
	 * Creates a new self signed X509 certificate using the sun.security.x509 classes
	 * @param aX500name the subject as an X500 name
	 * @param aValidity the valid from date
	 * @param aLifetimeInSec the lifetime of the certificate in seconds
	 * @return the valid X509 certificate if successful
	 * @throws SignatureException if anything goes wrong signing the certificate
	 * @throws NoSuchProviderException if the required provider is not installed
	 * @throws InvalidKeyException if the private key is not valid
	 * @throws NoSuchAlgorithmException if the certificate generating 
	 * algorithm requested is not supported by the provider
	 * @throws CertificateException if there is a problem generating the certificate
	 */
	X509Certificate getSelfCertificate(X500Name aX500name,
									   Date aValidity,
									   long aLifetimeInSec)
			throws CertificateException,
		InvalidKeyException, 
		SignatureException,
		NoSuchAlgorithmException,
		NoSuchProviderException
	{
		X509CertInfo info = null;
		CertificateValidity interval = null;
		X509CertImpl cert = null;
		try
		{
			// The signer is built around the subject name, so issuer and subject are the same and
			// the certificate is self-signed.
			CustomX500Signer signer = getCustomSigner(aX500name);
			Date dblTo = new Date();
			// The lifetime is converted to milliseconds. For example, 86400 s ends the validity
			// 86,400,000 ms after aValidity.
			dblTo.setTime(aValidity.getTime() + aLifetimeInSec * 1000L);
			interval = new CertificateValidity(aValidity, dblTo);

			info = new X509CertInfo();
			// The version field is zero-based, so 2 produces an X.509 v3 certificate, which
			// extensions require.
			info.set(X509CertInfo.VERSION, new CertificateVersion(2));
			// The serial is the start time in whole seconds, cast to int. A start of
			// 1,700,000,000,000 ms gives serial 1,700,000,000, and two certificates started within
			// the same second share a serial.
			info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((int) (aValidity
					.getTime() / 1000L)));

			AlgorithmId algID = signer.getAlgorithmId();
			info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algID));
			info.set(X509CertInfo.SUBJECT, aX500name);
			info.set(X509CertInfo.KEY, new CertificateX509Key(myPublicKey));
			info.set(X509CertInfo.VALIDITY, interval);

			info.set(X509CertInfo.ISSUER, signer.getSigner());

			// make new certificate
			if (System.getProperty("sun.security.internal.keytool.skid") == null)
			{
				// With the skid property unset, extensions are attached only when alternative
				// names were built.
				if (myCertExtensions != null)
				{
					info.set(X509CertInfo.EXTENSIONS, myCertExtensions);
				}
			}
			else
			{
				// With the property set, a subject key identifier derived from the public key is
				// always added, and the extension set is created if none exists.
				if (myCertExtensions == null)
				{
					myCertExtensions = new CertificateExtensions();
				}
				myCertExtensions.set(SubjectKeyIdentifierExtension.NAME,
						new SubjectKeyIdentifierExtension(new KeyIdentifier(myPublicKey).getIdentifier()));
				info.set(X509CertInfo.EXTENSIONS, myCertExtensions);
			}

			cert = new X509CertImpl(info);
			// The certificate is signed directly with myPrivateKey and mySignatureAlgorithm. From
			// the custom signer, only the algorithm id and issuer name are used.
			cert.sign(myPrivateKey, mySignatureAlgorithm);
		}
		catch (IOException e)
		{
			// Encoding failures are reported as CertificateEncodingException carrying only the
			// message.
			throw new CertificateEncodingException("getSelfCertificate Error: " + e.getMessage());
		}
		return cert;
	}

	/**
	 * Creates a new self signed X509 certificate, valid from now, using the
	 * sun.security.x509 classes
	 * @param aX500name the subject as an X500 name
	 * @param aLifetimeInSec the lifetime of the certificate in seconds
	 * @return the valid X509 certificate if successful
	 * @throws SignatureException if anything goes wrong signing the certificate
	 * @throws NoSuchProviderException if the required provider is not installed
	 * @throws InvalidKeyException if the private key is not valid
	 * @throws NoSuchAlgorithmException if the certificate generating 
	 * algorithm requested is not supported by the provider
	 * @throws CertificateException if there is a problem generating the certificate
	 */
	X509Certificate getSelfCertificate(X500Name aX500name,
									   long aLifetimeInSec)
			throws CertificateException,
		InvalidKeyException, 
		SignatureException,
		NoSuchAlgorithmException,
		NoSuchProviderException
	{
		return getSelfCertificate(aX500name, new Date(), aLifetimeInSec);
	}

	/**
	 * Returns a new custom signer object.
	 * @param aSigner
	 * @return the CustomX500Signer
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	private CustomX500Signer getCustomSigner(X500Name aSigner)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		// Fails with NoSuchAlgorithmException for an unknown algorithm name and
		// InvalidKeyException if the private key cannot sign.
		Signature sig = Signature.getInstance(mySignatureAlgorithm);
		sig.initSign(myPrivateKey);
		return new CustomX500Signer(sig, aSigner);
	}

	/**
	 * 	 Holds the signature and the signer name used as the issuer of an X509 cert
	 */
	private final static class CustomX500Signer
	{
		private transient Signature mySignature;
		private transient X500Name mySigningAgent;
		private AlgorithmId myAlgorithmID;

		/**
		 * updates a signature by adding the byte to the data to be signed.
		 * @param aData the byte to add
		 * @param aOffset offset within data to start putting data
		 * @param aLen length of data to be added
		 * @exception SignatureException if the signature object is not 
		 * set up properly.
		 */
		public void update(byte[] aData, int aOffset, int aLen)
				throws SignatureException
		{
			mySignature.update(aData, aOffset, aLen);
		}

		/**
		 * finish and return a signature on an X.509 certificate
		 * @exception SignatureException if the signature object is not 
		 * set up properly.
		 */
		public byte[] sign() throws SignatureException
		{
			return mySignature.sign();
		}

		/**
		 * Returns the algorithm identifier
		 * @return the algorithm identifier
		 */
		public AlgorithmId getAlgorithmId()
		{
			return myAlgorithmID;
		}

		/**
		 * Returns the issuer
		 * @return the issuer
		 */
		public X500Name getSigner()
		{
			return mySigningAgent;
		}

		/**
		 * Create a new CustomX500Signer
		 * @param aSig the signature to use
		 * @param aSigner the signer name
		 * @throws RuntimeException in retrieving the algorithm information
		 */
		CustomX500Signer(Signature aSig, X500Name aSigner)
		{
			// Both arguments are required. The algorithm id is resolved once here from the
			// signature's algorithm name.
			if (aSig == null || aSigner == null)
			{
				throw new IllegalArgumentException(
						"NULL parameters are not allowed!");
			}
			else
			{
				mySignature = aSig;
				mySigningAgent = aSigner;

				try
				{
					myAlgorithmID = AlgorithmId.get(aSig.getAlgorithm());
				}
				catch (NoSuchAlgorithmException nsalgE)
				{
					throw new RuntimeException("An internal signing error occurred: "
							+
						nsalgE.getMessage());
				}
			}
		}
	}
}
