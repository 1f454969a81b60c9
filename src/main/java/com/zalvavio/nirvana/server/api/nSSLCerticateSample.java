package com.zalvavio.nirvana.server.api;

import java.io.File;
import java.io.FileInputStream;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a sample X.509 certificate revocation validator for connections. 
 * In this example a connection is considered not valid if any certificate
 * of its chain is revoked in the CRL.
 */
public class nSSLCerticateSample extends nSSLCertificateValidator
{
	private File myCRLFile;
	private X509CRL myCRL;
	/**
	 * Both start at 0, so the first loadCRL parses any file whose modification time or length is
	 * non-zero.
	 */
	private long myLoadTime;
	private long mySize;
	
	/**
	 * Create a new instance of this CRL validator
	 * 
	 * @param anInterfaceName The interface this validator will be applied to
	 * @param aCRLFileLocation The file location of the CRL (File needs to be X.509 PEM format)
	 */
	public nSSLCerticateSample(String anInterfaceName, String aCRLFileLocation)
	{
		super(anInterfaceName, aCRLFileLocation);

		try
		{
			myCRLFile = new File(aCRLFileLocation);
			loadCRL();			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reload the CRL when the file's modification time or size has changed.
	 */
	protected void loadCRL() throws Exception
	{
		// The CRL is parsed again only when the timestamp or length differs from the last load, so
		// calling this on every validation stays cheap.
		if((myLoadTime != myCRLFile.lastModified()) || (mySize != myCRLFile.length()))
		{
			// These are recorded before parsing, so a file that fails to parse is not retried
			// until it changes again.
			myLoadTime = myCRLFile.lastModified();
			mySize = myCRLFile.length();
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(myCRLFile);
				myCRL = (X509CRL) certificateFactory.generateCRL(fis);
				fis.close();
			} finally
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			displayCRL();
		}
	}

	/**
	 * Return false if any certificate of the chain is revoked in the CRL, otherwise true
	 * 
	 * @param anInterfaceName The name of this interface
	 * @param aSession The remote end of the session requesting validation
	 * @param aChain The certificate chain for this connection
	 */
	@Override
	public boolean isValid(String anInterfaceName, SocketAddress aSession, @SuppressWarnings("rawtypes") Certificate[] aChain)
	{
		try
		{
			// A reload failure is ignored and the last CRL loaded stays in use.
			loadCRL();
		} catch (Exception e){}
		
		// The first revoked certificate in the chain rejects the connection. An empty chain counts
		// as valid.
		if ((myCRL == null) && (aChain.length > 0))
		{
			log("No CRL loaded, certificate validation requested from " + aSession.toString() + //$NON-NLS-1$
					" on interface " + anInterfaceName + " has been rejected"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		for (int loop = 0; loop < aChain.length; loop++)
		{
			if (myCRL.isRevoked(aChain[loop]))
			{
				log("Certificate validation requested for " + aChain[loop].toString() + " from " + aSession.toString() + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						" on interface " + anInterfaceName + " has been revoked"); //$NON-NLS-1$ //$NON-NLS-2$
				return false;	
			}
		}

		return true;
	}

	/**
	 * Log the details of the CRL.
	 */
	public void displayCRL()
	{
		log("---CRL---"); //$NON-NLS-1$
		log("type = " + myCRL.getType()); //$NON-NLS-1$
		log("version = " + myCRL.getVersion()); //$NON-NLS-1$
		log("issuer = " + myCRL.getIssuerDN().getName()); //$NON-NLS-1$
		log("signing algorithm = " + myCRL.getSigAlgName()); //$NON-NLS-1$
		log("signing OID = " + myCRL.getSigAlgOID()); //$NON-NLS-1$
		log("this update = " + myCRL.getThisUpdate()); //$NON-NLS-1$
		log("next update = " + myCRL.getNextUpdate()); //$NON-NLS-1$

		log("---Entries---"); //$NON-NLS-1$
		Set revoked = myCRL.getRevokedCertificates();
		if ((revoked != null) && (!revoked.isEmpty()))
		{
			for (Iterator i = revoked.iterator(); i.hasNext();)
			{
				X509CRLEntry certificateEntry = (X509CRLEntry) i.next();
				log("serial number = " + certificateEntry.getSerialNumber()); //$NON-NLS-1$
				log("revocation date = " + certificateEntry.getRevocationDate()); //$NON-NLS-1$
				log("extensions = " + certificateEntry.hasExtensions()); //$NON-NLS-1$
			}
		}
	}
}
