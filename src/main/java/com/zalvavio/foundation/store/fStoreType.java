/*
 * Enumerates the store kinds, each paired with an int code from 0 to 9.
 */
package com.zalvavio.foundation.store;

public enum fStoreType 
{
	SIMPLE1(0),RELIABLE(1),PERSISTENT(2),MIXED(3),SIMPLE(4),TRANSIENT(5),JDBC(6),OFF_HEAP(7),PAGED(8),SPINDLE(9);

    final int value;
    private fStoreType(int value) { this.value = value; }
    /**
     * Indexes by ordinal, which matches each value only while declaration order stays 0 to 9.
     */
    public static fStoreType lookupByInt(int storeTypeVal) {
        return fStoreType.values()[storeTypeVal];
    }

    public static int lookupIntRepresentation(fStoreType storeType) {
        return storeType.value;
    }
}
