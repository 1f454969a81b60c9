package com.zalvavio.nirvana.nAdmin;

/**
 * Hands out the cluster request ids a realm uses to order the requests it sends to the cluster.
 */
public interface nClusterIdFactory
{
    long getClusterRequestId();

    void setClusterRequestId(long aId);

    long incrementClusterRequestId();
}
