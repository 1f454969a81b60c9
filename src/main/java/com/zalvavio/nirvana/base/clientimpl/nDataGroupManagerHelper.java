package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;

/**
 * Gives the connection managers access to the client's data groups: changes reported by the
 * realm are handed on.
 */
public interface nDataGroupManagerHelper
{
    void dataGroupUpdate(nStreamStatusUpdate update);
}
