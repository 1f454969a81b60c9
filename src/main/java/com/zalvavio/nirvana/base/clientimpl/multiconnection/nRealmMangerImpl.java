package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;

/**
 * The realm side of the combined session; each connection knows its own realm.
 */
class nRealmMangerImpl implements nRealmManager
{
}
