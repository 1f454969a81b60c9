/*
 * Gives the conflation engine the stream's current snapshot event and its data group.
 */
package com.zalvavio.nirvana.server.conflation;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;

public interface nConflationSnapshot
{
	void set(nPublished aPublished);
	nPublished get();
	nDataGroup getDataGroup();
}
