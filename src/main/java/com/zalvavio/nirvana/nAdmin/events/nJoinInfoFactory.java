package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;

/**
 * Classes that implement this interface create join info
 * instances from an event input stream.
 */
public interface nJoinInfoFactory {
    /**
     * Creates a join info instance read from the given stream.
     */
    Object createJoinInfo(fEventInputStream aEventInputStream) throws Exception;
}
