package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A Class used to build self signed demo certificates and store them in standard JDK KeyStore format
 */
public class fCertGeneration {

	/**
	 * These three arrays are parallel, indexed by sServerIdx and sClientIdx. Entry i of each
	 * belongs to the same key pair.
	 */
	final X509Certificate[] myCerts;
	final fCertGenerator[] myKeyGens;
	final String[] myCertNames;
	private static final int sServerIdx = 0;
	private static final int sClientIdx = 1;

	/**
	 * Create 3 JKS formatted keystores with the specified password and default
	 * certificate settings. The names of the key stores will be client.jks, server.jks and nirvanacacerts.jks
	 * @param password
	 * 		The password to use for the generated keystores
	 */
	public fCertGeneration(final String password)
	{
		// Defaults to a 1024-bit key, and the certificate is issued to the local host name.
		this(password,null,1024);
	}
	/**
	 * Create 3 JKS formatted keystores using the parameters specified. The names of the key stores will be client.jks, server.jks and nirvanacacerts.jks
	 * @param password
	 * 		The password used to protect the key stores
	 * @param host 
	 * 		The host that the certificates should be issued to. Default is the local host name
	 * @param keysize
	 *  	The size of the keys in the keystores
	 */
	public fCertGeneration(final String password, String host, int keysize) {
		final String thePassword=password;
		myCerts=new X509Certificate[2];
		myKeyGens=new fCertGenerator[2];
		myCertNames=new String[2];
		try {
			if (host==null)
			{
				host=InetAddress.getLocalHost().getHostName();
			}
			
			// Names must be set before the loop, because generateCertificate reads myCertNames[i].
			myCertNames[sClientIdx]="Nirvana Client";
			myCertNames[sServerIdx]=host;
			// Each index gets its own key pair and its own self-signed certificate.
			for (int i=0;i<myKeyGens.length;i++)
			{
				myKeyGens[i]=fJDKHelper.getCertGenerator();
				myKeyGens[i].init("RSA","SHA256WithRSA");
				myKeyGens[i].generate(keysize);			
				generateCertificate(myCertNames[i],i);					
			}
			
			// nirvanacacerts.jks holds both entries, while client.jks and server.jks hold only
			// their own. All three are written relative to the working directory.
			storeCertificate("nirvanacacerts.jks",thePassword);
			storeCertificate("client.jks",thePassword,sClientIdx);
			storeCertificate("server.jks",thePassword,sServerIdx);
			
		}
		catch(Exception e)
		{
			// Failures are printed and not rethrown, so construction completes even when some
			// keystores were not written.
			e.printStackTrace();
		}				
	}	
	private void generateCertificate(String name, int certidx) throws Exception
	{		
		// The last argument is 365*24*60*60*10 = 315,360,000, the number of seconds in ten 365-day
		// years.
		myCerts[certidx]=myKeyGens[certidx].getSelfCertificate(name,"Demo Client Certificate","Software AG","London","Great Britain","GB", 365*24*60*60L * 10L);
		
	}
	private void storeCertificate(String keystorefile,String password,int certidx) throws Exception
	{	
		KeyStore tmpKS=KeyStore.getInstance("JKS");
		// The same password protects both the keystore and the key entry.
		char[] chars=password.toCharArray();
		// Loading from a null stream initialises an empty keystore.
		tmpKS.load(null, chars);		
		X509Certificate firstCert=myCerts[certidx];
		PrivateKey theKey=myKeyGens[certidx].getPrivateKey();				
		Certificate[] aCertChain=new Certificate[1];
		aCertChain[0]=firstCert;
		// The entry alias is the certificate name, and the chain holds only the self-signed
		// certificate.
		tmpKS.setKeyEntry(myCertNames[certidx],theKey,chars,aCertChain);
		storeFile(keystorefile,tmpKS,password);
	}
	private void storeCertificate(String keystorefile,String password) throws Exception
	{
		KeyStore tmpKS=KeyStore.getInstance("JKS");
		char[] chars=password.toCharArray();
		tmpKS.load(null, chars);		
		for (int i=0;i<myCerts.length;i++)
		{
			X509Certificate firstCert=myCerts[i];
			PrivateKey theKey=myKeyGens[i].getPrivateKey();				
			Certificate[] aCertChain=new Certificate[1];
			aCertChain[0]=firstCert;
			tmpKS.setKeyEntry(myCertNames[i],theKey,chars,aCertChain);
		}	
		storeFile(keystorefile,tmpKS,password);
	}
	
	private void storeFile(String keystorefile,KeyStore tmpKS,String password) throws Exception
	{
				
		File file=new File(keystorefile);						
		// With append set to false, an existing file is truncated and overwritten.
		final FileOutputStream theFileOS=new FileOutputStream(file,false);
		try
		{
			char[] chars=password.toCharArray();
			tmpKS.store(theFileOS,chars);		
			theFileOS.flush();
		}
		finally
		{
			// Closed even when store throws.
			theFileOS.close();	
		}				
	}

	/**
	 * A first argument other than "-?" is taken as the password. A second argument sets the host,
	 * and a third sets the key size.
	 */
	public static void main(String args[])
	{
		String password="nirvana";
		String host=null;
		int keysize=2048;
		if (args.length==1 && args[0].equals("-?"))
		{
			System.out.println("Nirvana Demo Certificate Generator");
			System.out.println("Usage -");
			System.out.println("CertificateGenerator <Password> <host> <keysize>");
			System.out.println("\nWhere :");
			System.out.println("<password> is the password that will be used in the generated keystores. Default is nirvana ");
			System.out.println("<host> is the host that will be set as the CN attribute of the server certificate. Default is localhost ");
			System.out.println("<keysize> is the size of the keys in the generated keystores. Default is 2048 ");
			// Exits with status 1 after printing the usage.
			System.exit(1);
		}
		else if (args.length>=1 && !args[0].equals("-?"))
		{
			password=args[0];
		}
		if (args.length>=2)
		{
			host=args[1];
		}
		else
		{
			// With no host argument, this fixed name is used, so the constructor's local host
			// lookup is not reached from here.
			host="localhost,127.0.0.1";
		}
		if (args.length==3)
		{
			try
			{
				// A non-numeric key size is ignored, and 2048 is kept.
				keysize = Integer.parseInt(args[2]);
			}
			catch(Throwable e){/*unused*/}
		}
		System.out.println("Generating Demo certificates");
		System.out.println("Password: "+password);
		System.out.println("Host: "+host);
		System.out.println("Key Size: "+keysize);
		new fCertGeneration(password,host,keysize);
	}
}
