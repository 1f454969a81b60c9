package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import java.util.Collections;

/**
 * The attributes of one connection of a session spread over several connections: the session's
 * settings with only the URL at the given index.
 */
class SessionAttributes extends com.zalvavio.nirvana.base.clientimpl.SessionAttributes
{
    SessionAttributes(com.zalvavio.nirvana.base.clientimpl.SessionAttributes all, int index)
    {
        super(all, Collections.singletonList(all.getConnectionDetails().get(index)));
    }
}
