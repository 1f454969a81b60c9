/*
 * Holds the SSL settings of a socket driver configuration: key store, trust store, passwords,
 * alias, cipher lists, random source, CRL, provider and PKCS11 NSS settings. Each setting is a
 * plain field with a getter and setter. writeExternal first writes the socket fields through the
 * superclass, then a flag byte, eight fixed strings, two counted cipher lists and finally the
 * optional strings that the flags mark. Three readers accept three stream layouts: the current
 * one, an older one without the provider and PKCS11 entries, and the earliest one with a boolean
 * instead of flags. Each reader calls the matching superclass reader first, so the field order
 * must match writeExternal exactly.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class fSSLConfig extends fSocketConfig implements fBaseSSLConfig
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";
    /**
     * Defaults to true; it is stored as bit 1 of the flag byte rather than as a separate value.
     */
    protected boolean   myClientCertRequired=true;
    /**
     * These four defaults come from the standard javax.net.ssl system properties when the object
     * is built, and are null when a property is unset.
     */
    protected String    myKeyStore = System.getProperty("javax.net.ssl.keyStore");
    protected String    myKeyStorePassword=System.getProperty("javax.net.ssl.keyStorePassword");
    /**
     * Starts as an empty string rather than null, unlike the other optional settings.
     */
    protected String    myAlias="";
    protected String    myTruststore = System.getProperty("javax.net.ssl.trustStore");
    protected String    myTruststorePassword=System.getProperty("javax.net.ssl.trustStorePassword");
    protected String    myPrivatePassword=null;
    protected String[]  myCiphers=null;
    /**
     * Kept apart from myCiphers and written as its own counted list after it.
     */
    protected String[]  myConfiguredCiphers=null;
    protected String    myRandomAlgoritm=null;
    protected String    myRandomProvider=null;
    protected String    myCRL = null;
    protected String    myCRLClassName=null;
    protected String    myProvider=null;
    protected String myPKCS11NSSConfigFile = null;
    protected String myPKCS11NSSName = null;
    


    @Override
    public String getAlias()
    {
        return myAlias;
    }
    
    /**
     * Passes "nsps" as the protocol to the socket superclass, with the driver enabled.
     */
    public fSSLConfig(String name, String adapter, int inputBufferSize)
    {
        this(name, adapter, inputBufferSize, true);
    }

    public fSSLConfig(String name, String adapter, int inputBufferSize, boolean enabled)
    {
        super(name, "nsps", adapter, inputBufferSize, enabled);
    }

    /**
     * fStreamHelper.read uses this constructor before calling one of the read methods, so every
     * field keeps its declared default until the stream overwrites it.
     */
    public fSSLConfig()
    {
    }
    
    public String getPrivateKeyPassword()
    {
        return myPrivatePassword;
    }
    
    public void setPrivateKeyPassword(String sPassword)
    {
        myPrivatePassword = sPassword;
    }
    
    @Override
    public void setAlias(String sAlias)
    {
        myAlias = sAlias;
    }

    public boolean getCertRequired()
    {
        return myClientCertRequired;
    }
    
    public void setCertRequired(boolean bRequired)
    {
        myClientCertRequired = bRequired;
    }
    
    public String getPKCS11NSSConfigFile()
    {
        return myPKCS11NSSConfigFile;
    }

    public void setPKCS11NSSConfigFile(String aFile)
    {
        myPKCS11NSSConfigFile = aFile;
    }

    public String getPKCS11NSSName()
    {
        return myPKCS11NSSName;
    }

    public void setPKCS11NSSName(String aName)
    {
        myPKCS11NSSName = aName;
    }

    public String getProvider()
    {
        return myProvider;
    }
    
    public void setProvider(String sProvider)
    {
        myProvider=sProvider;
    }
    
    public String getKeyStore()
    {
        return myKeyStore;
    }
    
    public void setKeyStore(String sKeyStore)
    {
        myKeyStore = sKeyStore;
    }

    public String getKeyStorePassword()
    {
        return myKeyStorePassword;
    }
    
    public void setKeyStorePassword(String sKeyStorePassword)
    {
        myKeyStorePassword = sKeyStorePassword;
    }

    public String getTrustStore()
    {
        return myTruststore;
    }

    
    public void setTrustStore(String sTrustStore)
    {
        myTruststore = sTrustStore;
    }

    public String getTrustStorePassword()
    {
        return myTruststorePassword;
    }
    
    public void setTrustStorePassword(String sTrustStorePassword)
    {
        myTruststorePassword = sTrustStorePassword;
    }

    public void setEnabledCiphers(String[] ciphers)
    {
        myCiphers=ciphers;
    }
    
    public String[] getEnabledCiphers()
    {
        return myCiphers;
    }


    public void setConfigredCiphers(String[] ciphers)
    {
        myConfiguredCiphers=ciphers;
    }
    
    public String[] getConfiguredCiphers()
    {
        return myConfiguredCiphers;
    }

    public String getRandomAlgorithm()
    {
        return myRandomAlgoritm;
    }

    public String getRandomProvider()
    {
        return myRandomProvider;
    }

    
    public void setRandomAlgorithm(String sName)
    {
        myRandomAlgoritm = sName;
    }
    
    public void setRandomProvider(String sName)
    {
        myRandomProvider = sName;
    }


    public String getCRL()
    {
        return myCRL;
    }
    
    public void setCRL(String myCRL)
    {
        this.myCRL = myCRL;
    }
    
    public String getCRLClassName()
    {
        return myCRLClassName;
    }
    
    public void setCRLClassName(String myCRLClassName)
    {
        this.myCRLClassName = myCRLClassName;
    }
    
    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
        // Each optional setting adds one bit. For example, a required client cert with a CRL and a
        // provider set gives 1 + 2 + 8 = 11.
        int mask=0;
        
        if (myClientCertRequired) mask+=1;
        if (myCRL!=null) mask +=2;
        if (myCRLClassName!=null) mask += 4;
        if (myProvider!=null) mask+=8;
        // Bits 16 and 32 mark the PKCS11 NSS config file and name, written after the provider.
        if (myPKCS11NSSConfigFile!=null) mask+=16;
        if (myPKCS11NSSName!=null) mask+=32;
        // The highest mask is 63, so the cast to a byte never loses a bit.
        out.writeByte((byte)mask);
        out.writeString(myKeyStore);
        out.writeString(myKeyStorePassword);
        out.writeString(myAlias);
        out.writeString(myTruststore);
        out.writeString(myTruststorePassword);
        out.writeString(myPrivatePassword);
        out.writeString(myRandomAlgoritm);
        out.writeString(myRandomProvider);

        // A null array and an empty array are both written as a count of 0, so a reader cannot
        // tell them apart.
        if (myCiphers!=null)
        {
            out.writeInt(myCiphers.length);
            
            for (int i=0;i<myCiphers.length;i++)
            {
                out.writeString(myCiphers[i]);
            }
        }
        else
        {
            out.writeInt(0);
        }

        if (myConfiguredCiphers!=null)
        {
            out.writeInt(myConfiguredCiphers.length);
            
            for (int i=0;i<myConfiguredCiphers.length;i++)
            {
                out.writeString(myConfiguredCiphers[i]);
            }
        }
        else
        {
            out.writeInt(0);
        }
        // These are written in bit order, and only when set. Each reader checks the bits in the
        // same order, so a new optional field must be added at the end with its own bit.
        if (myCRL!=null) out.writeString(myCRL);
        if (myCRLClassName!=null) out.writeString(myCRLClassName);
        if (myProvider!=null) out.writeString(myProvider);
        if (myPKCS11NSSConfigFile!=null) out.writeString(myPKCS11NSSConfigFile);
        if (myPKCS11NSSName!=null) out.writeString(myPKCS11NSSName);
    }
    
    @Override
    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // Bit 1 is always decoded. Bits 2 to 32 decide which trailing strings follow the cipher
        // lists.
        int mask = in.readByte();
        if ((mask&1)!=0) 
        {
            myClientCertRequired=true;
        }
        else
        {
            myClientCertRequired=false;
        }
      
        // The eight strings are read in exactly the order writeExternal wrote them.
        myKeyStore=in.readString();
        myKeyStorePassword=in.readString();
        myAlias=in.readString();
        myTruststore=in.readString();
        myTruststorePassword=in.readString();
        myPrivatePassword=in.readString();
        myRandomAlgoritm=in.readString();
        myRandomProvider=in.readString();
        // An empty password string becomes null. The key store, alias and trust store paths keep
        // an empty string as it was read.
        if (myKeyStorePassword.length()==0) myKeyStorePassword=null;
        if (myTruststorePassword.length()==0) myTruststorePassword=null;
        if (myPrivatePassword.length()==0) myPrivatePassword=null;
        int nCount=in.readInt();
        // When the count is 0, readStrings is not called and the field keeps the value it already
        // had.
        if (nCount!=0)
        {
            myCiphers=readStrings(in, nCount);
        }

        nCount=in.readInt();
        if (nCount!=0)
        {
            myConfiguredCiphers=readStrings(in, nCount);
        }

        
        // These trailing strings are present only when their bit was set on write, which matches
        // writeExternal's conditional writes.
        if ((mask&2)!=0) 
        {
            myCRL = in.readString();
        }
        
        if ((mask&4)!=0) 
        {
            myCRLClassName = in.readString();
        }
        
        if ((mask&8)!=0) 
        {
            myProvider = in.readString();
        }
        
        if ((mask&16)!=0) 
        {
            myPKCS11NSSConfigFile = in.readString();
        }
        
        if ((mask&32)!=0) 
        {
            myPKCS11NSSName = in.readString();
        }
    }


    @Override
    public void readOldExternal(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        // This older layout has the same flag byte, but it reads only bits 1, 2 and 4. Its stream
        // ends after the CRL class name, so the provider and PKCS11 fields keep their current
        // values.
        super.readOldExternal(in);
        
        int mask = in.readByte();
        if ((mask&1)!=0) 
        {
            myClientCertRequired=true;
        }
        else
        {
            myClientCertRequired=false;
        }
      
        myKeyStore=in.readString();
        myKeyStorePassword=in.readString();
        myAlias=in.readString();
        myTruststore=in.readString();
        myTruststorePassword=in.readString();
        myPrivatePassword=in.readString();
        myRandomAlgoritm=in.readString();
        myRandomProvider=in.readString();
        if (myKeyStorePassword.length()==0) myKeyStorePassword=null;
        if (myTruststorePassword.length()==0) myTruststorePassword=null;
        if (myPrivatePassword.length()==0) myPrivatePassword=null;
        int nCount=in.readInt();
        if (nCount!=0)
        {
            myCiphers=readStrings(in, nCount);
        }

        nCount=in.readInt();
        if (nCount!=0)
        {
            myConfiguredCiphers=readStrings(in, nCount);
        }

        
        if ((mask&2)!=0) 
        {
            myCRL = in.readString();
        }
        
        if ((mask&4)!=0) 
        {
            myCRLClassName = in.readString();
        }
    }

    /**
     * In the earliest layout, the client-cert setting is a single boolean instead of a flag byte,
     * and nothing follows the two cipher lists. So the CRL, provider and PKCS11 fields keep their
     * current values.
     */
    @Override
    public void readOrigExternal(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        super.readOrigExternal(in);
        myClientCertRequired=in.readBoolean();
      
        myKeyStore=in.readString();
        myKeyStorePassword=in.readString();
        myAlias=in.readString();
        myTruststore=in.readString();
        myTruststorePassword=in.readString();
        myPrivatePassword=in.readString();
        myRandomAlgoritm=in.readString();
        myRandomProvider=in.readString();
        if (myKeyStorePassword.length()==0) myKeyStorePassword=null;
        if (myTruststorePassword.length()==0) myTruststorePassword=null;
        if (myPrivatePassword.length()==0) myPrivatePassword=null;
        int nCount=in.readInt();
        if (nCount!=0)
        {
            myCiphers=readStrings(in, nCount);
        }

        nCount=in.readInt();
        if (nCount!=0)
        {
            myConfiguredCiphers=readStrings(in, nCount);
        }

    }

    /**
     * Reads exactly nCount strings in stream order and returns them as a new array.
     */
    private static String[] readStrings(fEventInputStream in, int nCount) throws IOException, ClassNotFoundException
    {
        // A negative count can only come from a bad stream, so it is rejected before any string is
        // read.
        if (nCount<0) throw new IOException("Invalid string count: "+nCount);
        List<String> values=new ArrayList<String>();
        for (int i=0;i<nCount;i++)
        {
            values.add(in.readString());
        }
        return values.toArray(new String[values.size()]);
    }
}
