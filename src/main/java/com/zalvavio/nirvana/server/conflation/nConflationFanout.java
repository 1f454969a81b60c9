/*
 * Sink that the conflation engine writes each outgoing event to.
 */
package com.zalvavio.nirvana.server.conflation;

import com.zalvavio.nirvana.base.events.nPublished;

public interface nConflationFanout
{
    void write(nPublished aPublished);
}
