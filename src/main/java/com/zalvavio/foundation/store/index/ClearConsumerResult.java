package com.zalvavio.foundation.store.index;

/**
 * Result of clear consumer state operation.
 */
public class ClearConsumerResult {
    private final String consumerId;
    private final long[] eids;
    private final ClearConsumerOperation type;

    /**
     * Creates result of clear consumer state operation.
     * 
     * @param consumerId id of consumer.
     * @param eids affected event ids, or null.
     * @param type clear consumer state operation type.
     */
    public ClearConsumerResult( String consumerId, long[] eids, ClearConsumerOperation type )
    {
        // Consumer id and type are required. The eids array may be null, which means the operation
        // covered the whole consumer state.
        if ( consumerId == null )
            throw new IllegalArgumentException( "Consumer id must not be null" );
        if ( type == null )
            throw new IllegalArgumentException( "Type must not be null" );

        this.consumerId = consumerId;
        // The array is stored as given, not copied, so later changes by the caller show through
        // getEids().
        this.eids = eids;
        this.type = type;
    }

    /**
     * Returns consumer id of found consumer.
     *
     * @return consumer id.
     */
    public String getConsumerId()
    {
        return consumerId;
    }

    /**
     * Returns clear consumer state operation type.
     *
     * @return clear consumer state operation type.
     */
    public ClearConsumerOperation getType()
    {
        return type;
    }

    /**
     * Returns event ids affected by clear consumer state operation or null if
     * operation affected whole consumer state.
     *
     * @return event ids affected by clear consumer state operation or null.
     */
    public long[] getEids()
    {
        // Returns the stored array itself; changes made to it alter this result.
        return eids;
    }
}
