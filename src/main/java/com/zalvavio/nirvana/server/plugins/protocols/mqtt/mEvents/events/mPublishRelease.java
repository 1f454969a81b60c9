package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;

/* PUBREL      PUBREL      QoS 2, step 2 (PUBREL)    bit 1     bit 0     bit 1             n/a                   1                    Publish Release
 * 
 * Message ID 2byte unsigned, never 0
 */
public class mPublishRelease extends mBaseEvent
{

    public mPublishRelease(mEventFactory factory)
    {
        super(PUBREL,factory);
    }

    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        this.setMessageID(readShort(ois));
    }
   
    @Override
    public byte[] getResponse()
    {
        // Unlike the other acknowledgements, the reserved bits are 1 here, matching the PUBREL row
        // above.
        return buildResponse(PUBREL, (byte)1, false, false, this.getMessageID(), 0);
    }
    
    @Override
    public nEvent getNirvanaEvent()
    {
        // Finds the transaction opened for this message ID. When there is none (the publish was
        // refused), the release is completed at once, as the client waits for its PUBCOMP.
        nTXPublishRequest txRequest = myFactory.getContext().getTXRequest(getMessageID());
        
        if (txRequest == null)
        {
            mConstants.DebugLog("No tx ID found", -1L);
            try
            {
                myFactory.write(new mPublishComplete(this, myFactory));
            }
            catch (IOException e)
            {
                myFactory.close();
            }
            return null;
        }
        return new nTXCommit(txRequest.getChannelAttributesId(), txRequest.getTXId(), txRequest.getTTL(), -1L);
    }
}
