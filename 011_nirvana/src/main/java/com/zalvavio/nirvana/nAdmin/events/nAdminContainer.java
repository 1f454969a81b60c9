/*
 * Wraps one other admin event so it can travel inside an admin event with id 100. On write,
 * Version20Protocol hands the wrapped event to the stream's writeEvent. On read, it takes an int
 * id from the stream, asks the stream's factory for an empty event of that id, and lets that event
 * read its own body. A release is supported only when it is at least R10_15_0_0 and the wrapped
 * event, if there is one, also supports it.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nAdminContainer extends nEventAdmin {

    /**
     * Indexed by the ordinal of the stream factory's release identifier, so each read or write
     * picks its protocol by release; the table is built from the single Version20Protocol.
     */
    private static final nEventSerialization<nAdminContainer>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
	
	private nEvent myEvent;
	
	public nAdminContainer(nEvent myEvent) {
		super(100);
		this.myEvent = myEvent;
	}
	
	/**
	 * Package-private empty form with a null event; nAdminEventFactory creates it for id 100, and
	 * performRead then fills in the wrapped event.
	 */
	nAdminContainer() {
		super(100);
	}

	/**
	 * @return the myEvent
	 */
	public nEvent getEvent() {
		return myEvent;
	}

	@Override
	public String getEventName() {
		return "Admin Container";
	}

    @Override
    public boolean isSupported(ReleaseIdentifiers releaseIdentifier) {
        return releaseIdentifier.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_15_0_0) &&
                (myEvent == null || myEvent.isSupported(releaseIdentifier));
    }

	@Override
	protected void performRead(fEventInputStream in) throws IOException {
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

    @Override
    public boolean isDeleted() {
        return myEvent.isDeleted();
    }
    
    private interface nAdminContainerSerialization extends nEventSerialization<nAdminContainer> { };

	private static class Version20Protocol implements nAdminContainerSerialization {

        public ReleaseIdentifiers getLowestSupportedRelease() {
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream out, nAdminContainer event) throws IOException {
            out.writeEvent(event.myEvent);
        }

        @Override
        public void performRead(fEventInputStream in, nAdminContainer event) throws IOException {
            event.myEvent = (nEvent) in.getFactory().getEvent(in.readInt());
            event.myEvent.readExternal(in);
        }
        
	}
	
}
