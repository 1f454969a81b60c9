/*
 * Routes publish requests for channels that have a Resource in ResourceManager straight to that
 * resource's listeners, and passes every other event to the handler it displaced.
 * registerForEvents must run before handleEvent, because registerForEvents is what records the
 * displaced handler.
 */
package com.zalvavio.nirvana.server.api.extensions;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public class ExtensionnHandler extends nHandler {

	private nHandler original;

	public ExtensionnHandler() {
		super();
	}

	@Override
	public void registerForEvents(nEventDispatcher d) {
		// Take over the publish handler slot, keeping the original to delegate to
		original = d.getHandlers()[9];
		d.getHandlers()[9] = this;
		ResourceManager.setOriginalHandler(original);
	}

	@Override
	public boolean handleEvent(nRequestHandler rh, nEvent evt,
			long nNotificationTime) {
		if (evt.getId() == nEventFactory.PUBLISH_REQUEST) {
			nPublished published = (nPublished) evt;
			// Only resources already created through ResourceManager.lookup are found; any other
			// channel id gives null and falls through to the displaced handler.
			Resource resource = ResourceManager.lookupByID(published.getChannelAttributesId());
			if (resource != null) {
				// A missing dictionary is passed on as null rather than as an empty map.
				resource.sendToListeners(fStringByteConverter.convert(published.getTag()), published.getData(), (published.getDictionary() != null)?new fEventDictionaryMap(published.getDictionary()):null);
				return false;
			}
		}
		original.handleEvent(rh, evt, nNotificationTime);
		return false;
	}

	protected nHandler getOriginalHandler() {
		return original;
	}

}
