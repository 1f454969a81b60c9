/*
 * Version 4 factory. It builds its own channel, find, subscribe, unsubscribe and channel iterate
 * events, and builds nPublished(true) for PUBLISH_REQUEST. It writes publish events in the older
 * layout, and V3 and V2 inherit that write. Other ids go up to V5.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Version 4 event Factory, publish events are written in the old format
 *
 */
public class nEventFactoryV4 extends nEventFactoryV5
{
    public nEventFactoryV4()
    {
    }

    protected nEvent getObject(int anID)
    {
        switch (anID)
        {
            case ADD_CHANNEL:
                return new nMakeChannelV4();
            case PUBLISH_REQUEST:
                return new nPublished(true);
            case DEL_CHANNEL:
                return new nDeleteChannelV4();
            case USER_FIND:
                return new nUserFindV4();
            case USER_UNSUBSCRIBE:
                return new nRemoveSubV4();
            case USER_SUBSCRIBE:
                return new nUserSubscribeV4();
            case CHANNEL_ITERATE:
                return new nChannelIterateV4();
			default:
				return super.getObject(anID);
        }
    }

    public void write(fBaseEvent anEvent, fEventOutputStream theStream) throws IOException
    {
        // Publish events still start with their id. nPublishedJoin is tested first and writes its
        // current payload, so an event that is both takes that path.
        if( anEvent instanceof nBasePublishEvent )
        {
            theStream.writeInt(anEvent.getId());
            if( anEvent instanceof nPublishedJoin )
                anEvent.writeExternal(theStream);
            else if ( anEvent instanceof nPublished )
            {
                ((nBasePublishEvent)anEvent).performOldWrite(theStream);
                // The old-format body is followed by the event key as a long and then a zero int.
                theStream.writeLong(anEvent.getKey());
                theStream.writeInt(0);
                
            }            
        }
        else
        {
            theStream.writeInt(anEvent.getId());
            anEvent.writeExternal(theStream);
        }
    }

    public int getVersion()
    {
        return Version_4;
    }    
}
