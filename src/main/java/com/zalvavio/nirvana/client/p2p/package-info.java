/**
 * Marks the whole p2p client package as deprecated.
 */
@Deprecated
package com.zalvavio.nirvana.client.p2p;
