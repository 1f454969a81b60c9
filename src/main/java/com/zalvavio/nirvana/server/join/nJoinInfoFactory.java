/*
 * Contract for building a join handler from an event input stream.
 */
package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.io.fEventInputStream;

public interface nJoinInfoFactory
{
    /**
     * Declared to throw any Exception, so callers must handle failures.
     */
    nJoinHandler createJoinInfo(fEventInputStream dais) throws Exception;
}
