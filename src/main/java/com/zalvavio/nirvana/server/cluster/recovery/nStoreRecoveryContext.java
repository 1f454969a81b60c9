/*
 * Holds mutable recovery cursor state in public fields: an active flag, an EID window, an array
 * size and a bit set with its index.
 */
package com.zalvavio.nirvana.server.cluster.recovery;

import com.zalvavio.foundation.collections.fBitOffSet;

public final class nStoreRecoveryContext 
{
    public int myIndex = 0;
    public boolean isActive = false;
    public boolean hasWindow = false;
    public long startEID = 0;
    public long endEID = 0;
    public boolean startOfStore = false;
    public boolean hasArray = false;
    public int size = 0;
    public fBitOffSet bitset = null;
    public int bitSetIndex = 0;
    
    /**
     * Clears every field except myIndex and startOfStore.
     */
    public void reset()
    {
        isActive = false;
        hasWindow = false;
        bitset = null;
        hasArray = false;
        startEID = 0;
        size = 0;
        bitSetIndex = 0;
        endEID = 0;
    }
}
