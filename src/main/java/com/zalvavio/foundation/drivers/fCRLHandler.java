/*
 * Checks peer certificate chains against an X.509 certificate revocation list read from a file,
 * acting as a connection validator. The constructor confirms that the file exists and parses it
 * once. Every isValid call then calls loadCRL, which parses the file again only when its
 * modification time or length differs from the cached pair, so an updated list takes effect on the
 * next check. A zero-length file, or an empty path, leaves no list loaded, and then every chain is
 * accepted.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fConnectionValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Iterator;
import java.util.Set;

/*
 * CRL Handler: Certificate Revocation List Handler
 */
public class fCRLHandler implements fConnectionValidator
{
    private File myCRLFile;
    private X509CRL myCRL;
    private long myLoadTime;
    private long mySize;
    
    public fCRLHandler(String aCRLFile) throws Exception
    {
      // An empty path skips all setup and myCRLFile stays null. loadCRL then fails inside isValid,
      // that failure is ignored there, and with myCRL null every chain passes.
      if (aCRLFile.length()>0)
      {
        // check CRL exists
        myCRLFile = new File(aCRLFile);
        if (!myCRLFile.exists())
        {
            fLogger.println(fLogger.sAudit, "CRL file "+aCRLFile+" could not be located");
            throw new IOException("CRL File not found "+aCRLFile);
        }
        loadCRL();
      }
    }
    
    
    protected void loadCRL() throws Exception {
        // Both cached values start at 0, so the first call after construction normally parses. An
        // edited file of the same length still reloads because its timestamp has moved.
        if (myLoadTime!=myCRLFile.lastModified() || mySize!=myCRLFile.length())
        {
            // The cache is updated before parsing, so a failed parse has to undo it, which the
            // catch below does.
            myLoadTime = myCRLFile.lastModified();
            mySize = myCRLFile.length();
            
            if (myCRLFile.length()>0l) {
                // Load the CRL
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                FileInputStream crlIS = new FileInputStream(myCRLFile);
                try {
                    // On failure myCRL keeps the previously loaded list, so isValid keeps checking
                    // against it.
                    myCRL = (X509CRL) cf.generateCRL(crlIS);
                } catch (Exception e) {
                    // force a reload attempt on the next check
                    myLoadTime = -1;
                    mySize = -1;
                    fLogger.println(fLogger.sAudit, "Failed to load certificate revocation list from "+myCRLFile.getName()+": "+e);
                    throw e;
                } finally {
                    crlIS.close();
                }
                if (myCRL.getRevokedCertificates()!=null)
                    fLogger.println(fLogger.sAudit, "Loaded "+myCRL.getRevokedCertificates().size()+" revoked certificates from "+myCRLFile.getName());
                else
                    fLogger.println(fLogger.sAudit, "Certificate revocation list is empty");
                displayCRL();
            } else {
                fLogger.println(fLogger.sAudit, "Certificate revocation list is empty");
                // Clearing the list makes isValid accept every chain until the file has content
                // again.
                myCRL = null;
            }
        }
    }
    
    protected void displayCRL()
    {
        fLogger.println("---CRL---");
        fLogger.println("type = "+myCRL.getType());
        fLogger.println("version = "+myCRL.getVersion());
        fLogger.println("issuer = "+myCRL.getIssuerDN().getName());
        fLogger.println("signing algorithm = "+myCRL.getSigAlgName());
        fLogger.println("signing OID = "+myCRL.getSigAlgOID());
        fLogger.println("this update = "+myCRL.getThisUpdate());
        fLogger.println("next update = "+myCRL.getNextUpdate());
        fLogger.println("---Entries---");
        Set entries = myCRL.getRevokedCertificates();
        if (entries != null && !entries.isEmpty()) {
            Iterator it = entries.iterator();
            while(it.hasNext()) {
                X509CRLEntry entry = (X509CRLEntry) it.next();
                fLogger.println("serial number = "+entry.getSerialNumber());
                fLogger.println("revocation date = "+entry.getRevocationDate());
                fLogger.println("extensions = "+entry.hasExtensions());
            }
        }
    }

    public boolean isValid(java.net.SocketAddress aSA, Certificate[]  aCerts)  
    {
        // check to see if the CRL has been modified
        try {
            // A reload failure is swallowed, so checks continue with whatever list was last loaded
            // successfully, or with none.
            loadCRL();
        }catch (Exception e)
        {
            // oh dear - do nothing
        }
        if (myCRL==null) return true;
        // Each certificate of the chain is tested. The first revoked one is logged with its index
        // and the peer address, and it rejects the whole chain.
        for (int i=0;i<aCerts.length;i++)
            if (myCRL.isRevoked(aCerts[i]))
            {
                fLogger.println(fLogger.sInformative, "Certificate ["+i+"] validation requested for "+aCerts[i].toString()+" from "+aSA.toString()+" has been revoked");
                return false;
            }
        return true;
    }
    
    public boolean isValid(String aSA, java.net.SocketAddress aSAA , Certificate[]  aCerts)  
    {
        // The string argument is ignored; only the socket address and the chain decide the result.
        return isValid(aSAA,aCerts);
    }
}
