package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

//-----------------------------------------------------------------------------
/**
 * Base principal functions
 */
public class fPrincipal extends fBaseTransportObject
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.19 $";
    private String m_Name = null;
    private byte[] m_NameBytes = null;
    private int hashCode;
    private boolean allowForwarding = false;
    private boolean forwarded = false;
    
    public fPrincipal(String name)
    {
        if (fEnvironment.getProperty("ALLOWFORWARDING")!=null)
            allowForwarding = true;
        try
        {
            if (name.indexOf("forwarded:")==-1)
                m_Name = name.toLowerCase();
            else
                m_Name = name;
            hashCode = m_Name.hashCode();
            m_NameBytes = fStringByteConverter.convert(m_Name);
        }
        catch (Throwable e)
        {
            fLogger.println(fLogger.sFailure, e);
        }
    }
    
    /**
     * Default constructor
     */
    public fPrincipal()
    {
        this("anonymous");
    }
    
    /**
     * Get the name
     * 
     * @return the name
     */
    public String getName()
    {
        return m_Name;
    }
    
    /**
     * Get the hashcode
     * 
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        return hashCode;
    }
    
    /**
     * set the hashcode
     * 
     * @param i hash code to set
     */
    public void setHashCode(int i)
    {
        hashCode = i;
    }
    
    /**
     * Get the string representation of the object
     * 
     * @return String
     */
    @Override
    public String toString()
    {
        return m_Name;
    }
    
    /**
     * Equals implementation
     * 
     * @return boolean
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof fPrincipal)
        {
            fPrincipal other = (fPrincipal)object;
            return this.m_Name.equals(other.m_Name);
        }
        return false;
    }
    
    public void readExternal(fEventInputStream input) throws IOException, ClassNotFoundException
    {
        m_NameBytes = input.readByteArray();
        m_Name = fStringByteConverter.convert(m_NameBytes);
        if (allowForwarding && m_Name.contains("forwarded:"))
        {
            forwarded = true;
            m_Name = m_Name.substring(("forwarded:").length());
            m_Name = fStringByteConverter.convert(Base64.decode(m_Name.substring(0,m_Name.indexOf("@"))));
        }
        hashCode = input.readInt();
        if (forwarded)
            hashCode = m_Name.hashCode();
    }
    
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        output.writeByteArray(m_NameBytes);
        output.writeInt(hashCode);
    }
    
    public int getSize()
    {
        return 4 + m_NameBytes.length;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Using forwarding to allow server agents to make class requests on behalf of authiticated requests. 
     * The format looks like so forwarded:<base-64 encoded name>@<ip address of originator>
     * 
     * @return true if this principal was forwarded and forwarding is allowed
     */
    public boolean isForwarded()
    {
        return forwarded;
    }
}
