/*
 * Holds a fixed pair: an array of hidden durables and the named object they belong to. The getters
 * return the very references given to the constructor, so the array is shared with callers rather
 * than copied.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nDurable;

public class DurableGroup {

    private final nDurable[] hiddenDurableList;
    private final nBaseNamedObject baseNamedObject;

    DurableGroup(nDurable[] hiddenDurableList, nBaseNamedObject baseNamedObject) {
        this.hiddenDurableList = hiddenDurableList;
        this.baseNamedObject = baseNamedObject;
    }

    public nDurable[] getHiddenDurableList() {
        return this.hiddenDurableList;
    }

    public nBaseNamedObject getBaseNamedObject() {
        return this.baseNamedObject;
    }

}
