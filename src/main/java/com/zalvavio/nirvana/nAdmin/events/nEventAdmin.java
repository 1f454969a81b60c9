/*
 * Base for these admin events: it passes each subclass's type code to nEvent and reports support
 * only for release R10_15_0_0 and later.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEvent;

public abstract class nEventAdmin extends nEvent
{
	protected nEventAdmin(int aType){
		super(aType);
	}

	@Override
	public boolean isSupported(ReleaseIdentifiers releaseID)
	{
		return releaseID.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_15_0_0);
	}
}
