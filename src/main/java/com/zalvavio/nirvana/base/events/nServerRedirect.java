/*
 * Carries one rnames string to a client, written and read as a single string so the wire form is
 * just that value.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * A new rnames object for the Realm that is dropping this connection
 */
public class nServerRedirect extends nEvent
{

    private String myRNames;

    protected void performWrite(fEventOutputStream str)
            throws IOException
    {
        str.writeString( myRNames );
    }

    protected void performRead(fEventInputStream str)
            throws IOException, ClassNotFoundException
    {
        myRNames = str.readString();
    }

    public nEvent createInstance() 
    {
        return new nServerRedirect();
    }

    /**
     * Tags the event as SERVER_REDIRECT; createInstance uses this form, and the string stays null
     * until performRead or setRNAME fills it.
     */
    public nServerRedirect() 
    {
        super(nEventFactory.SERVER_REDIRECT);
    }
    
    public String getRNAME()
    {
    	return myRNames;
    }
    
    public void setRNAME(String name){
    	myRNames = name;
    }   
}
