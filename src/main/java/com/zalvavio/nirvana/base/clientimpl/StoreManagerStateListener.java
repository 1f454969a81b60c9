/*
 * One callback, storeDestroyed, receiving the affected store; store managers register it.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nAbstractChannel;

public interface StoreManagerStateListener {

    void storeDestroyed(nAbstractChannel myNirvanaStore);

}
