/*
 * Carries a list of nPluginDetails as a synchronous GET_PLUGIN event, written after the base
 * fields as a count and then each entry. readExternal starts a new Vector before reading. Anything
 * set earlier through the constructor or setConfiguration is replaced rather than added to, unlike
 * the list events that append.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.nPluginDetails;

import java.io.IOException;
import java.util.Vector;

public class nPluginRequest extends nSynchronous
{
    public static String sClassVersion =
        "$Name: not supported by cvs2svn $ " +
        "- $Revision: 1.4 $";

    private Vector myConfigurations;

    public nEvent createInstance()
    {
        return new nPluginRequest();
    }

    public nPluginRequest()
    {
        super(nEventFactory.GET_PLUGIN);
        myConfigurations = new Vector();
    }

    /**
     * The given Vector is kept as is; its elements must be nPluginDetails, since writeExternal
     * casts each one.
     */
    public nPluginRequest(Vector aConfig)
    {
        super(nEventFactory.GET_PLUGIN);
        myConfigurations = aConfig;
    }

    public Vector getConfiguration()
    {
        return myConfigurations;
    }

    public void setConfiguration(Vector aAdapterGroup)
    {
        myConfigurations = aAdapterGroup;
    }

    public void readExternal(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        super.readExternal(aEventInputStream);
        myConfigurations = new Vector();
        // A zero or negative count leaves the new list empty.
        int count = aEventInputStream.readInt();
        for(int i=0;i<count;i++){
            nPluginDetails details = new nPluginDetails();
            details.readExternal(aEventInputStream);
            myConfigurations.addElement(details);
        }
    }

    public void writeExternal(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.writeExternal(aEventOutputStream);
        // Each element is written with its own writeExternal in list order, which readExternal
        // restores.
        aEventOutputStream.writeInt(myConfigurations.size());
        for(int i=0;i<myConfigurations.size();i++){
            ((nPluginDetails)myConfigurations.elementAt(i)).writeExternal(aEventOutputStream);
        }        
    }
}
