/*
 * Contract for swapping an event factory writer for an accelerated one.
 */
package com.zalvavio.nirvana.server.jdk;

import com.zalvavio.foundation.io.fBaseEventFactoryWriter;

public interface AssistLoader {
	public fBaseEventFactoryWriter getAcceleratedWriter(fBaseEventFactoryWriter aWriter);
}
