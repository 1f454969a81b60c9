package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.nSubscriptionAttributesV7;

/**
 * Used to allow a client to find and subscribe to multiple channels
 * in a single request.
 */

public class nFindAndSubscribeV7 extends nFindAndSubscribe 
{

    public nSubscriptionAttributesV7[] getSubscriptionAttributes()
    {
        return (nSubscriptionAttributesV7[]) getRequestAttributes();
    }
    
    /**
     * Narrows the array and element types to V7, so the cast in getSubscriptionAttributes holds
     * for arrays built here.
     */
    public fExternalable[] getRequestAttributes(int size)
    {
        return new nSubscriptionAttributesV7[size];            
    }
    
    public fExternalable getRequestAttribute()
    {
        return new nSubscriptionAttributesV7();         
    }    
    /**
     * Returns the V7 type, so new instances keep the V7 attribute types.
     */
    public nEvent createInstance()
    {
        return new nFindAndSubscribeV7();
    }

}
