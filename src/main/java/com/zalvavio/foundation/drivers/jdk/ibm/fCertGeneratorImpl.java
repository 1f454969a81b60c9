/*
 * Builds self-signed X.509 v3 certificates with the IBM security classes, using the key pair and
 * signature algorithm held by fAbstractCertGenerator. The public entry point splits a
 * comma-separated common name and builds the X500 subject from the first name. It turns the
 * remaining names into DNS or IP general names and stores them in myCertExtensions as a subject or
 * issuer alternative name extension. The package-level overloads fill the certificate fields,
 * optionally add a subject key identifier, sign, and read whatever myCertExtensions was last set
 * to.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateAlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.CertificateVersion;
import com.ibm.security.x509.CertificateX509Key;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNameInterface;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.IssuerAlternativeNameExtension;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import com.zalvavio.foundation.drivers.jdk.fAbstractCertGenerator;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class fCertGeneratorImpl extends fAbstractCertGenerator {

	/**
	 * Written by the public getSelfCertificate and read by the signing overload; null when only
	 * one name was given and the SKID property is unset.
	 */
	private CertificateExtensions myCertExtensions = null;

	public X509Certificate getSelfCertificate(String commonName,
			String orgUnit, String orgName, String locality, String state,
			String country, long validity) throws SignatureException,
			NoSuchProviderException, InvalidKeyException,
			NoSuchAlgorithmException, CertificateException, IOException {

		if (commonName == null) {
			throw new RuntimeException("Empty CN specified");
		}

		String allCn[] = commonName.split(",");
		myCertExtensions = null;
		// Get any SAN fields
		if (allCn.length > 1) {
			myCertExtensions = new CertificateExtensions();
			GeneralNames sans = new GeneralNames();
			for (String san : allCn) {
				// skip the main common name
				if (san.equals(allCn[0])) {
					continue;
				}

				try {
					sans.add(createGeneralName(san));
				} catch (Exception e) {
					// One bad name aborts the whole certificate. The error is rethrown as a
					// CertificateException carrying only the message.
					throw new CertificateException(e.getMessage());
				}
			}

			try {
				DerOutputStream derOs = new DerOutputStream();
				sans.encode(derOs);

				// Inherited isSAN chooses between a subject and an issuer alternative name
				// extension; isCritical sets the critical flag either way.
				if (isSAN) {
					myCertExtensions.set(
							"SubjectAlternativeName",
							new SubjectAlternativeNameExtension(isCritical,
									derOs.toByteArray()));
				} else {
					myCertExtensions.set(
							"IssuerAlternativeName",
							new IssuerAlternativeNameExtension(isCritical,
									derOs.toByteArray()));
				}
			} catch (GeneralNamesException e) {
				e.printStackTrace();
				throw new CertificateException(e);
			}
		}

		X500Name fullX500 = new X500Name(allCn[0], orgUnit, orgName, locality,
				state, country);

		return getSelfCertificate(fullX500, validity);

	}

	private GeneralName createGeneralName(String san) throws Exception {
		GeneralNameInterface name = null;

		// The inherited isIPAddress test decides the name type; anything it rejects is encoded as
		// a DNS name.
		if (isIPAddress(san)) {
			name = new IPAddressName(san); /* IP address */
		} else {
			name = new DNSName(san); /* hostname */
		}

		return new GeneralName(name);
	}

	X509Certificate getSelfCertificate(X500Name fullX500, Date fromDate,
			long validity) throws CertificateException, InvalidKeyException,
			SignatureException, NoSuchAlgorithmException,
			NoSuchProviderException {

		try {

			CustomX500Signer signer = getCustomSigner(fullX500);

			// Validity period, given in seconds from the start date
			Date firstDate = fromDate;
			Date lastDate = new Date();
			// Validity is in seconds, so it is scaled to milliseconds: 86400 makes the certificate
			// expire one day after fromDate.
			lastDate.setTime(fromDate.getTime() + (validity * 1000));
			CertificateValidity interval = new CertificateValidity(firstDate,
					lastDate);

			X509CertInfo info = new X509CertInfo();

			// Add all mandatory attributes
			info.set("version", new CertificateVersion(
					CertificateVersion.V3));

			// Serial number is the start time in whole seconds since the epoch, cast to int.
			info.set("serialNumber", new CertificateSerialNumber(
					(int) (firstDate.getTime() / 1000)));
			AlgorithmId algID = signer.getAlgorithmId();
			info.set("algorithmID", new CertificateAlgorithmId(algID));
			info.set("subject", fullX500);
			info.set("key", new CertificateX509Key(myPublicKey));
			info.set("validity", interval);
			// Issuer is the same X500 name as the subject, which makes the certificate
			// self-signed.
			info.set("issuer", signer.getSigner());

			// When the keytool SKID system property is set, a subject key identifier derived from
			// the encoded public key is added, creating the extension set if no alternative names
			// were given.
			if (System.getProperty("sun.security.internal.keytool.skid") == null) {
				if (myCertExtensions != null) {
					info.set("extensions", myCertExtensions);
				}
			} else {
				if (myCertExtensions == null) {
					myCertExtensions = new CertificateExtensions();
				}
				myCertExtensions
						.set("SubjectKeyIdentifier",
								new SubjectKeyIdentifierExtension(
										new KeyIdentifier(myPublicKey
												.getEncoded()).getIdentifier()));

				info.set("extensions", myCertExtensions);
			}

			X509CertImpl cert = new X509CertImpl(info);
			// Signing uses the inherited private key and algorithm name directly; the
			// CustomX500Signer only supplied the algorithm ID and issuer name above.
			cert.sign(myPrivateKey, mySignatureAlgorithm);

			return cert;

		} catch (IOException e) {
			// Encoding failures from the IBM classes surface as CertificateEncodingException
			// carrying the original message.
			throw new CertificateEncodingException("getSelfCertificate Error: "
					+ e.getMessage());
		}
	}

	X509Certificate getSelfCertificate(X500Name fullX500, long validity)
			throws CertificateException, InvalidKeyException,
			SignatureException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// Validity starts at the current time.
		return getSelfCertificate(fullX500, new Date(), validity);
	}

	private CustomX500Signer getCustomSigner(X500Name fullX500)
			throws InvalidKeyException, NoSuchAlgorithmException {

		// Signature is initialised with the private key so the signer's algorithm ID matches the
		// algorithm later used by cert.sign.
		final Signature signature = Signature.getInstance(mySignatureAlgorithm);

		signature.initSign(myPrivateKey);
		return new CustomX500Signer(signature, fullX500);
	}

	// **********************************************************************
	// INNER CLASS - CustomX500Signer
	// **********************************************************************
	private static final class CustomX500Signer {
		private transient Signature mySignature;
		private transient X500Name mySigningAgent;
		private AlgorithmId myAlgorithmID;

		public void update(byte buffer[], int offset, int len)
				throws SignatureException {
			this.mySignature.update(buffer, offset, len);
		}

		public byte[] sign() throws SignatureException {
			return this.mySignature.sign();
		}

		public AlgorithmId getAlgorithmId() {
			return this.myAlgorithmID;
		}

		public X500Name getSigner() {
			return this.mySigningAgent;
		}

		CustomX500Signer(Signature signature, X500Name signer) {
			if (signature == null || signer == null)
				throw (new IllegalArgumentException(
						"NULL parameters are not allowed!"));
			this.mySignature = signature;
			this.mySigningAgent = signer;
			try {
				// Maps the Signature's algorithm name to the AlgorithmId written into the
				// certificate; an unknown name fails construction with a RuntimeException.
				this.myAlgorithmID = AlgorithmId.get(signature.getAlgorithm());
			} catch (NoSuchAlgorithmException ex) {
				throw (new RuntimeException(
						"An internal signing error occurred: " + ex.getMessage()));
			}
		}

	}

}
