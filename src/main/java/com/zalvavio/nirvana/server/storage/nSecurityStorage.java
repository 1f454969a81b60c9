package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.security.nSecurityGroupManager;

import java.io.IOException;

/**
 * Stores security group manager information
 */
public class nSecurityStorage extends nStorage
{
    private final static String sFile = "SecurityGroups.nst";
    private final nSecurityGroupManager myManager;
    
    /**
     * Creates the security storage
     * @param storeDir the directory prefix of the storage file
     */
    public nSecurityStorage(String storeDir)
    {
        super(storeDir+sFile);
        myManager = new nSecurityGroupManager();
    }
    
    /**
     * Returns the local security group manager
     * @return the local security group manager
     */
    public nSecurityGroupManager getSecurityGroupManager()
    {
    	return myManager;
    }

    /**
     * Changes held by the manager count as unsaved, so its edits get flushed without anyone
     * calling setHasChanged.
     */
    @Override
    public boolean hasChanged()
    {
        return myManager.needsToSave()||super.hasChanged();
    }
    
    @Override
    public void close()
    {
    }
    
    /**
     * reset and clear leave the manager's groups as they are.
     */
    @Override
    public void reset()
    {
    }    

    @Override
    public void clear()
    {
    }
    
    @Override
    public void saveState(fEventOutputStream out) throws IOException
    {
        myManager.saveState(out);
    }

    @Override
    public void loadState(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        myManager.reloadState(in);
    }
}
