package com.zalvavio.nirvana.nAdmin;

import java.io.IOException;

/**
 * Keeps the acknowledged positions of a store's named subscribers on disk and counts the
 * subscribers that use it.
 */
public interface nCommitManager
{
    /**
     * Writes the last acknowledged event id of the subscriber kept at the given file position.
     */
    void commitSubscriber(long aFilePos, long aLastAck) throws IOException;

    void incrementUsage();

    void decrementUsage();
}
