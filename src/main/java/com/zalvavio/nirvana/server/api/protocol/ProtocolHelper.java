/*
 * Static gateway from protocol code to the realm's channel store held by tlr, covering existence
 * checks, id and name lookups, pattern search, channel creation, publishing and cluster state.
 * Creation runs findOrCreateChan, then findOrCreate, then
 * nChannelMgntEventHandler.createClusterChannel, optionally tagging auto-delete metadata.
 * clusterFindOrCreate instead dispatches an asynchronous make-channel request and polls until the
 * channel appears. publishEventToList builds an nPublished and hands it straight to a handler
 * chosen by the caller.
 */
package com.zalvavio.nirvana.server.api.protocol;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.api.extensions.fEventDictionaryMap;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ProtocolHelper {

	public static final int CHAN_RELIABLE = 1;
	public static final int CHAN_PERSISTENT = 2;
	public static final int CHAN_MIXED = 3;
	public static final int CHAN_SIMPLE = 4;
	public static final int CHAN_TRANSIENT = 5;
	public static final int CHAN_PAGED = 8;

	/**
	 * Auto-delete modes for the autoDel argument of findOrCreateChan; sNever leaves auto-delete
	 * off.
	 */
	public static final int sNever = 0;
	public static final int sSession_End = 1;
	public static final int sConnection_Close = 2;
	public static final int sLink_Detach = 3;

	/**
	 * Metadata key under which an autoDel value other than sNever is stored on a new channel.
	 */
	public static final String sAutoDelMetaName = "autodelopt";
	public static final byte sAutoDelNever = 0;
	public static final byte sAutoDelAMQPOnClose = 1;
	public static final byte sAutoDelAMQPOnNoLinks = 2;
	public static final byte sAutoDelAMQPOnNoMsgs = 3;
	public static final byte sAutoDelAMQPOnNoLinksOrMsgs = 4;

	public static boolean storeExists(final String sChannelName) {
		return tlr.getInstance().contains_nChannel(sChannelName);
	}

	public static long getStoreUniqueId(final String sChannelName) {
		// -1 is the not-found value; ResourceManager.lookup relies on it by only using ids above
		// 0.
		long nStoreId = -1;
		final cChannelList channel = tlr.getInstance().get_nChannel(sChannelName);
		if (channel != null)
			nStoreId = channel.getAttributes().getUniqueId();

		return nStoreId;
	}

	public static String getStoreName(final long nChannelId) {
		// Unknown is returned when no channel has that id.
		String nStoreId = "Unknown";
		final cChannelList channel = tlr.getInstance().get_nChannel(nChannelId);
		if (channel != null) {
			nStoreId = channel.getAttributes().getName();
		}

		return nStoreId;
	}

	public static cChannelList findOrCreateChan(String sChannelName, boolean bCreate, int nType, long nChannelSubType, int nNodeModeOfOperation, boolean useJMSEngine, fSubject sub) throws nIllegalArgumentException {
		// Same as the fuller overload, with autoDel set to sNever.
		return findOrCreateChan(sChannelName, bCreate, nType, nChannelSubType, nNodeModeOfOperation, useJMSEngine, sub, sNever);
	}
	
	public static cChannelList findOrCreateChan(String sChannelName, boolean bCreate, int nType, long nChannelSubType, int nNodeModeOfOperation, boolean useJMSEngine, fSubject sub, int autoDel) throws nIllegalArgumentException {
		cChannelList cList = tlr.getInstance().get_nChannel(sChannelName);
		// An existing channel is returned unchanged, whatever the other arguments ask for; a
		// missing one with bCreate false gives null.
		if (cList == null && bCreate) {
			nChannelAttributes nAttrs = new nChannelAttributes(sChannelName, nType,
					nChannelSubType, nNodeModeOfOperation);
			nAttrs.setUseJMSEngine(useJMSEngine);
			// For example, autoDel 2 turns auto-delete on and stores 2 under autodelopt in the
			// channel metadata.
			if (autoDel != sNever) {
				nAttrs.setAutoDelete(true);
				fEventDictionary meta = new fEventDictionary();
				meta.put(sAutoDelMetaName, autoDel);
				nAttrs.setMetaData(meta);
			}
			cList = findOrCreate(nAttrs, sub);
		}
		return cList;
	}

	public static cChannelList findOrCreate(nChannelAttributes attrs, fSubject sub) {
		cChannelList ret = null;

		// A null subject selects the createClusterChannel overload that takes no subject.
		if (sub == null) {
			ret = nChannelMgntEventHandler.createClusterChannel(attrs);
		} else {
			ret = nChannelMgntEventHandler.createClusterChannel(attrs, sub);
		}

		return ret;
	}

	public static cChannelList clusterFindOrCreate(nChannelAttributes attrs, fSubject subject, boolean bCreate) {
		cChannelList channel = tlr.getInstance().get_nChannel(attrs.getName());
		if (channel == null && bCreate) {
			nMakeChannel makeChan = new nMakeChannel(attrs, 0l, 4095l);
			// The request is asynchronous, so dispatchEvent can return before the channel exists,
			// which is why the store is then polled.
			makeChan.setSynchronous(false);
			cInternalUserRequestHandler.getInstance().dispatchEvent(makeChan, subject);
			channel = tlr.getInstance().get_nChannel(attrs.getName());
			int count = 0;
			// Wait 10 seconds for cluster.
			while (channel == null && count < 100) {
				count++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and polling stops, returning whatever the
					// last lookup found.
					Thread.currentThread().interrupt();
					break;
				}
				channel = tlr.getInstance().get_nChannel(attrs.getName());
			}
		}
		// Null if the channel still had not appeared after polling, or if it was missing and
		// bCreate was false.
		return channel;
	}
	
	public static cChannelList findStore(String name) {
		return tlr.getInstance().get_nChannel(name);
	}
	
	public static Iterator<nChannelList> getChannelIterator() {
		return tlr.getInstance().getChannels();
	}

	public static cChannelList getcChannelList(long nChannelAttributesId) {
		return tlr.getInstance().get_nChannel(nChannelAttributesId);
	}
	
	public static cChannelList getcChannelList(String realmChanName) {
		return tlr.getInstance().get_nChannel(realmChanName);
	}

	public static ArrayList<nChannelList> findFrom(final String sSearch) {
		return tlr.getInstance().get_MatchingChannels(sSearch);
	}
	
	public static void publishEventToList(nRequestHandler rh, nHandler handler, cChannelList chan, String tag, byte[] data, Map<String, Object> properties) {
		nPublished pub = new nPublished();
		pub.setChannelAttributesId(chan.getAttributes().getUniqueId());
		pub.setTag(fStringByteConverter.convert(tag));
		pub.setData(data);
		pub.setId(9);
		
		fEventDictionary props = null;
		// An fEventDictionaryMap is unwrapped to its dictionary, which is needed because its
		// entrySet throws. Any other map is copied entry by entry, and a null map throws
		// NullPointerException.
		if (properties instanceof fEventDictionaryMap) {
			props = ((fEventDictionaryMap) properties).getDictionary();
		} else {
			props = new fEventDictionary();
			for (Map.Entry<String, Object> entry: properties.entrySet()) {
				props.put(entry.getKey(), entry.getValue());
			}
		}
		pub.setDictionary(props);
		handler.handleEvent(rh, pub, -1);
	}

	public static boolean isClustered() {
		return nClusterManager.isClusterActive();
	}

	public static boolean isMaster() {
		// False when clustering is inactive, without consulting the cluster manager instance.
		return isClustered() && nClusterManager.getInstance().isMaster();
	}

	public static boolean isClusterFormed() {
		// Formed means clustering is active and this node is either master or slave.
		return isClustered()
				&& (nClusterManager.getInstance().isMaster() || nClusterManager
						.getInstance().isSlave());
	}

	public static String getRealmName() {
		return tlr.getInstance().getLocalRealm();
	}
}
