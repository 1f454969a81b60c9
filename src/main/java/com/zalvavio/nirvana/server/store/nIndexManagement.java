/*
 * Abstract base for a store's index management that holds the recovery listener, which
 * nChannelEventManager notifies as events are added.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fIndexManagement;
import com.zalvavio.nirvana.base.nChannelKey;

import java.util.ArrayList;

public abstract class nIndexManagement implements fIndexManagement
{
    protected nStoreRecoveryListener myRecoveryListener;
    
    public abstract boolean duplicate(fBaseEvent base);
    
    public abstract long lookup(String key, Object value);
    
    public abstract void addKey(nChannelKey key);
    
    public ArrayList<String> getAllValues(String key)
    {
    	// Base version does not provide the values for a key
    	return null;
    }
    
    /**
     * Replaces any earlier listener; with null, nChannelEventManager skips the notification.
     */
    public void setRestoreListener(nStoreRecoveryListener listener)
    {
        myRecoveryListener = listener;
    }

}
