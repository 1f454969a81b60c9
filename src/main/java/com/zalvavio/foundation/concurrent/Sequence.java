package com.zalvavio.foundation.concurrent;

import com.zalvavio.foundation.utils.fUtilities;

import sun.misc.Unsafe;

public final class Sequence {
    // The value is kept in the middle of a padded array (index 7 of 15 longs)
    // to avoid false sharing of cache lines with neighbouring data.
    private final long[] array = new long[15];
    private static final Unsafe unsafe;
    /**
     * This is the byte offset of array[7]: the array base offset plus 7 times the element scale.
     * For example, base 16 with scale 8 gives 72.
     */
    private static long valueOffset;

    static {
        try {
            unsafe = fUtilities.getUnsafe();
            if (unsafe != null) {
                valueOffset = unsafe.arrayBaseOffset(long[].class) + unsafe.arrayIndexScale(long[].class) * 7;
            } else {
                valueOffset = 0;
            }
        } catch (Exception ex) {
            // A failure while reading the offsets aborts class initialisation, and the class
            // cannot be used afterwards.
            throw new RuntimeException(ex);
        }

    }

    /**
     * Create a sequence initialised to 0
     */
    public Sequence() {
    }

    /**
     * Create a sequence with a specified initial value.
     *
     * @param initialValue The initial value for this sequence.
     */
    public Sequence(final long initialValue) {
        setOrdered(initialValue);
    }

    /**
     * The read and the ordered write are separate steps, so this is correct only with a single
     * writer. Concurrent calls can lose an increment.
     */
    public void orderedIncrement(long increment) {
        // An ordered write keeps earlier stores before it but may become visible to other threads
        // later than a volatile write would.
        if (unsafe != null) unsafe.putOrderedLong(array, valueOffset, get() + increment);
        else array[0] += increment;
    }
    
    /**
     * Perform a volatile read of the sequence value.
     *
     * @return The current value of the sequence.
     */
    public long get() {
        // This volatile read sees the latest ordered or CAS write to the same slot.
        if (unsafe != null) return unsafe.getLongVolatile(array, valueOffset);
        return array[0];
    }

    /**
     * Perform an ordered write of this sequence.  The intent is
     * a Store/Store barrier between this write and any previous
     * store.
     *
     * @param value The new value for the sequence.
     */
    public void setOrdered(final long value) {
        if (unsafe != null) unsafe.putOrderedLong(array, valueOffset, value);
        else array[0] = value;
    }

    /**
     * Performs a compare and set operation on the sequence.
     *
     * @param expectedValue The expected current value.
     * @param newValue      The value to update to.
     * @return true if the operation succeeded, false otherwise.
     */
    public boolean compareAndSet(final long expectedValue, final long newValue) {
        if (unsafe != null) return unsafe.compareAndSwapLong(array, valueOffset, expectedValue, newValue);
        synchronized (array) {
            if (array[0] != expectedValue) return false;
            array[0] = newValue;
            return true;
        }
    }

    /**
     * Atomically increment the sequence by one.
     *
     * @return The value after the increment
     */
    public long incrementAndGet() {
        return addAndGet(1L);
    }
    
    public long decrementAndGet() {
        return subAndGet(1L);
    }
    
    public long getAndIncrement() {
        return getAndAdd(1L);
    }
    
    /**
     * The CAS is retried until no other thread changed the value between the read and the swap.
     * Returns the value from before the add.
     */
    public long getAndAdd(final long increment) {
        long currentValue;
        do {
            currentValue = get();
        }
        while (!compareAndSet(currentValue, currentValue + increment));
        return currentValue;
    }

    /**
     * Atomically add the supplied value.
     *
     * @param increment The value to add to the sequence.
     * @return The value after the increment.
     */
    public long addAndGet(final long increment) {
        long currentValue;
        long newValue;

        // Uses the same retry loop as getAndAdd but returns the value after the add. Long overflow
        // wraps.
        do {
            currentValue = get();
            newValue = currentValue + increment;
        }
        while (!compareAndSet(currentValue, newValue));

        return newValue;
    }
    
    /**
     * Mirrors addAndGet with the amount subtracted, so subAndGet(n) has the same effect as
     * addAndGet(-n).
     */
    public long subAndGet(final long increment) {
        long currentValue;
        long newValue;

        do {
            currentValue = get();
            newValue = currentValue - increment;
        }
        while (!compareAndSet(currentValue, newValue));

        return newValue;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return Long.toString(get());
    }
}
