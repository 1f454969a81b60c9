/*
 * A batched request event of type FIND_SUBSCRIBE whose per-channel entries are
 * nSubscriptionAttributes. It supplies the batched base class with factory methods for arrays and
 * single entries of that type, and keeps request entries and response entries apart through
 * separate base setters.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;

/**
 * Used to allow a client to find and subscribe to multiple channels
 * in a single request.
 */

public class nFindAndSubscribe extends nBaseBatchedChannel
{
    // Constructors
    public nFindAndSubscribe() 
    {
        super(nEventFactory.FIND_SUBSCRIBE);
    }

    public nFindAndSubscribe(nSubscriptionAttributes[] myRequestAttributes)
    {
        this();
        this.myRequestAttributes = myRequestAttributes;
    }

    // Accessors
    public nSubscriptionAttributes[] getSubscriptionAttributes()
    {
        // The cast only succeeds when the stored request array was created as
        // nSubscriptionAttributes[] or an array of a subtype; any other array type throws
        // ClassCastException.
        return (nSubscriptionAttributes[]) getRequestAttributes();
    }
    
    public fExternalable[] getRequestAttributes(int size)
    {
        return new nSubscriptionAttributes[size];            
    }
    
    public fExternalable getRequestAttribute()
    {
        return new nSubscriptionAttributes();         
    }
    
    /**
     * Despite its name this stores the response attributes, not the request attributes set by
     * setSubscriptionAttributes.
     */
    public void setAttributes(fExternalable[] e)
    {
        setResponseAttributes(e);
    }

    public void setSubscriptionAttributes(nSubscriptionAttributes[] mySubscriptionAttributes)
    {
        setRequestAttributes(mySubscriptionAttributes);
    }
    
    public nEvent createInstance()
    {
        return new nFindAndSubscribe();       
    }

}
