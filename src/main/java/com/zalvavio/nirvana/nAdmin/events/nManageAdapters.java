/*
 * Carries an fDriverConfig with an integer command and status as a synchronous MANAGE_ADAPTER
 * event. After the base fields, fStreamHelper writes the config, then the command and status go
 * out as ints. readExternal reads them back in that order. The config and command are fixed after
 * construction or reading, while setStatus can change the status.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;

public class nManageAdapters extends nSynchronous
{
    /**
     * Command codes for myCommand; any int is stored and sent without being checked against these.
     */
    public static final int ADD = 0;
    public static final int DEL = 1;
    public static final int MOD = 2;
    
    private fDriverConfig myConfig;
    private int myCommand;
    private int myStatus;

    public nEvent createInstance()
    {
        return new nManageAdapters();
    }

    /**
     * Used by createInstance; the config is null and the command and status are 0, which equals
     * ADD, until readExternal fills them.
     */
    public nManageAdapters()
    {
        super(nEventFactory.MANAGE_ADAPTER);
    }
    
    public nManageAdapters(fDriverConfig aConfig, int aCommand, int aStatus)
    {
        super(nEventFactory.MANAGE_ADAPTER);
        myConfig = aConfig;
        myCommand = aCommand;
        myStatus = aStatus;
    }

    public int getCommand()
    {
        return myCommand;
    }
    
    public int getStatus()
    {
        return myStatus;
    }
    
    public void setStatus(int aStatus)
    {
        myStatus = aStatus;
    }

    public fDriverConfig getConfig()
    {
        return myConfig;
    }

    public void readExternal(fEventInputStream aEventInputStream) throws IOException, ClassNotFoundException
    {
        super.readExternal(aEventInputStream);
        // The config comes first, so fStreamHelper must consume exactly its own bytes for the two
        // ints after it to line up.
        myConfig = fStreamHelper.read(aEventInputStream);
        myCommand = aEventInputStream.readInt();
        myStatus = aEventInputStream.readInt();
    }

    public void writeExternal(fEventOutputStream aEventOutputStream) throws IOException
    {
        super.writeExternal(aEventOutputStream);
        fStreamHelper.write(myConfig, aEventOutputStream);
        aEventOutputStream.writeInt(myCommand);
        aEventOutputStream.writeInt(myStatus);
    }
}
