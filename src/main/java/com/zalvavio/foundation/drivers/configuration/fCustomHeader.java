/*
 * Holds one HTTP response header as a key, a value and a user-agent string, and serializes the
 * three strings in that fixed order. readExternal reads them back in the same order, so the two
 * methods must change together.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Contains header data to be returned by realm server in http responses
 *
 */
public class fCustomHeader
{

    /**
     * The key has no setter; it is set only by the constructor or by readExternal.
     */
    private String myKey;
    private String myValue;
    private String myUserAgents;

    /**
     * Used before readExternal, which fills every field.
     */
    public fCustomHeader()
    {
        super();
    }

    public fCustomHeader(String key, String value, String userAgents)
    {
        myKey = key;
        myValue = value;
        myUserAgents = userAgents;
    }

    public String getMyKey()
    {
        return myKey;
    }

    public String getMyValue()
    {
        return myValue;
    }

    public String getMyUserAgents()
    {
        return myUserAgents;
    }

    public void setMyValue(String myValue)
    {
        this.myValue = myValue;
    }    
    
    public void setMyUserAgents(String myUserAgents)
    {
        this.myUserAgents = myUserAgents;
    }

    public void writeExternal(fEventOutputStream to) throws IOException
    {
        to.writeString(myKey);
        to.writeString(myValue);
        to.writeString(myUserAgents);
    }
    

    public void readExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        myKey = from.readString();
        myValue = from.readString();
        myUserAgents = from.readString();
    }

}
