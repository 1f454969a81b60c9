/*
 * Caches the String converted from each byte array, so repeated lookups of equal bytes reuse one
 * converted value. One shared instance registers with the memory manager, which can empty the
 * cache through releaseMemory. Turning the static flag off also empties it and makes lookup
 * convert on every call.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nJoinInfoCache;

import java.util.LinkedHashMap;

/**
 * Cache manager for join info
 */
public class nJoinInfoCacheManager implements nJoinInfoCache, fMemoryUser {

    private static final nJoinInfoCacheManager myInstance = new nJoinInfoCacheManager();

    private static boolean isEnabled = true;

    public static nJoinInfoCacheManager getInstance() {
        return myInstance;
    }

    public static boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Disabling empties the shared cache at once, so re-enabling starts from an empty cache.
     */
    public static void setEnabled(final boolean isEnabled) {
        nJoinInfoCacheManager.isEnabled = isEnabled;
        if (!nJoinInfoCacheManager.isEnabled && myInstance != null) {
            myInstance.myCache.clear();
        }
    }

    /**
     * Only releaseMemory or disabling removes entries.
     */
    private final LinkedHashMap<ByteKey, String> myCache = new LinkedHashMap<>();

    protected nJoinInfoCacheManager() {
        fMemoryManager.getInstance().addMemoryUser(this);
    }

    @Override
    public String lookup(final byte[] bytes) {
        if (isEnabled) {
            // The key holds the caller's array, not a copy, so the array must stay unchanged after
            // the call or the entry's hash and matching shift.
            ByteKey key = new ByteKey(bytes);
            String info = myCache.get(key);
            if (info == null) {
                info = fStringByteConverter.convert(bytes);
                myCache.put(key, info);
            }
            return info;
        } else {
            return fStringByteConverter.convert(bytes);
        }
    }

    @Override
    public int releaseMemory(final boolean force) {
        if (myCache.size() != 0 && fLogger.canLog(fLogger.sSuccess)) {
            fLogger.println(fLogger.sSuccess, "Clearing " + myCache.size() + " join info entries");
        }
        myCache.clear();
        return 0;
    }

    @Override
    public long getUsage() {
        // Usage is counted in entries, not bytes.
        return myCache.size();
    }

    @Override
    public String getName() {
        return "JoinInfo cache manager";
    }

    public static class ByteKey {

        private final byte[] key;

        private int hash = -1;

        public ByteKey(final byte[] key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            // The byte sum is added onto the -1 start, so {1, 2} gives 2; a sum of 0 leaves -1,
            // which is recomputed to the same value on each call.
            if (hash == -1) {
                for (int i = 0; i < key.length; i++) {
                    hash += key[i];
                }
            }
            return hash;
        }

        @Deprecated
        @Override
        public boolean equals(final Object other) {
            return isMatch(other);
        }

        /**
         * A second ByteKey is handed this key's bytes, so its own equals reaches the byte[]
         * branch; arrays of different length never match.
         */
        public boolean isMatch(final Object other) {
            if (other instanceof byte[]) {
                byte[] bytes = (byte[]) other;
                if (bytes.length == key.length) {
                    for (int i = 0; i < key.length; i++) {
                        if (bytes[i] != key[i]) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else if (other == null) {
                return false;
            } else {
                // Another ByteKey: let it compare itself against this key's bytes
                return other.equals(key);
            }
        }

    }
}
