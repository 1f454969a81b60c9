/*
 * Answers a cluster request on a slave with an ack envelope. When the payload is temp-channels
 * info, it fills that event with the channels the delete agent reports as ready for deletion and
 * returns it inside the ack.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nTempChannelsInfo;
import com.zalvavio.nirvana.server.store.cChannelDeleteAgent;
import com.zalvavio.foundation.logger.fLogger;

public class nClusterTempChannelsEventHandler extends nBaseEventHandler{

	@Override
	public void handleSlaveClusterRequest(String clusterMember, nClusterEvent envelopedEvent, nEngine engine) {
		// The ack wraps the incoming envelope and takes its request id so the sender can match the
		// reply.
		nClusterEvent info = new nClusterEvent(nClusterEvent.sAck, envelopedEvent);
		info.setRequestId(envelopedEvent.getRequestId());
		nEvent ev = envelopedEvent.getEvent();
		if ((envelopedEvent.getEvent() != null) && (envelopedEvent.getEvent().getId() == nEventFactory.TEMP_CHANNELS_INFO)) {
			nTempChannelsInfo e = (nTempChannelsInfo) ev;
			// For temp-channels info, the ack's request id is replaced by the inner event's own
			// request id.
			info.setRequestId(e.getRequestId());
			// The received event is filled in place and reused as the reply payload.
			e.setChannels(cChannelDeleteAgent.getInstance().getDelReadyChannels());
			info.setEvent(e);
		}
		try {
			// The reply goes to the sending member; send failures are logged as fatal and not
			// rethrown.
			engine.reply(clusterMember, info);
		} catch (Exception e) {
			nClusterLogger.println(fLogger.sFatal, e);
		}
	}

}
