package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Converts MQTT publishes into realm events and realm events back into MQTT publishes. The payload
 * is carried unchanged both ways; the MQTT topic is the channel name without its leading "/".
 */
public class mTransform
{
    /**
     * Builds the realm event for an MQTT publish on the channel with the given unique id. The
     * event is persistent and carries the MQTT tag, a fresh header and, in its properties, the
     * QoS of the publish.
     */
    public nPublished convert(long aChannelId, mPublished aPublish)
    {
        byte[] data = aPublish.getData();
        if (data == null)
        {
            data = new byte[0];
        }
        fEventDictionary properties = new fEventDictionary();
        properties.put(mConstants.PublishQoS, aPublish.getQOS());
        nPublished event = new nPublished(aChannelId, aPublish.getTag(), data, (byte) 0, properties, 0L, true, null);
        event.setHeader(new nHeader());
        return event;
    }

    /**
     * Builds the MQTT publish for a realm event, at the lower of the given QoS and the QoS of the
     * MQTT publish the event came from (events published otherwise keep the given QoS). A QoS
     * below 0 is sent as 0 and above 2 as 2.
     */
    public mPublished convert(mEventFactory aFactory, String aChannelName, nPublished anEvent, int aQoS, boolean isRetained)
    {
        mPublished pub = new mPublished(aFactory);
        pub.setTopicName(toTopicName(aChannelName));
        pub.setData(anEvent.getData());
        fEventDictionary properties = anEvent.getDictionary();
        if (properties != null && properties.containsKey(mConstants.PublishQoS))
        {
            aQoS = Math.min(aQoS, properties.getInt(mConstants.PublishQoS));
        }
        pub.setQOS(Math.max(0, Math.min(2, aQoS)));
        pub.setRetainFlag(isRetained);
        pub.setDUPFlag(false);
        return pub;
    }

    /**
     * Channel names carry a leading "/" that MQTT topics do not, so "/a/b" becomes "a/b".
     */
    public static String toTopicName(String aChannelName)
    {
        if (aChannelName != null && aChannelName.startsWith("/"))
        {
            return aChannelName.substring(1);
        }
        return aChannelName;
    }
}
