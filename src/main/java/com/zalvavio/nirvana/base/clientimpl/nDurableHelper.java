package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nDurable;

/**
 * Turns the realm's description of a durable subscriber into the client's durable object.
 */
public interface nDurableHelper
{
    nDurable convert(nAbstractChannel store, nBaseNamedObject durable);
}
