package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;

/**
 * Redirects of the combined session; each connection follows its own.
 */
class nRedirectManagerImpl implements nRedirectManager
{
}
