package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;

/**
 * 
 * This class allows a user to delete multiple channels at once
 */
public class nDeleteChannels extends nBaseBatchedChannel {

    public nEvent createInstance()
    {
        return new nDeleteChannels();
    }
    /**
     * Default constructor
     */
    public nDeleteChannels()
    {
        // Passes no event id; when the event is built through nEventFactory.getEvent, the id is
        // set afterwards to DEL_CHANNELS.
        super();        
    }
    /**
     * Constructor taking an array of properties
     * @param users array of users
     */
    public nDeleteChannels(nDeleteChannel[] users) {
        super(nEventFactory.DEL_CHANNELS);
        setRequestAttributes(users);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.base.events.nBaseBatchedChannel#getRequestAttributes(int)
     */
    public fExternalable[] getRequestAttributes(int cnt)
    {
        // These two overrides fix the element type of the batch as nDeleteChannel.
        return new nDeleteChannel[cnt];
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.base.events.nBaseBatchedChannel#getRequestAttribute()
     */
    public fExternalable getRequestAttribute()
    {
        return new nDeleteChannel();
    }
    
}
