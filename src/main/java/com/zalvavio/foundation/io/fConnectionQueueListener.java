/*
 * Notifies stream listeners when a connection queue crosses its water marks or limits, or is
 * blocked and then unblocked.
 */
package com.zalvavio.foundation.io;

/**
 * Interface through which stream listeners get notified when
 * queue's reach their limits.
 */
public interface fConnectionQueueListener {
    public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

    public void reachedLWM(long lwm, int size);

    public void reachedHWM(long hwm, int size);

    public void reachedAccessWaitLimit(long limit, int size, long txEvents, long rxEvents);

    public void reachedPushWaitLimit(long limit, int size, long txEvents, long rxEvents);

    public void reachedQueueBlockLimit(long blockedFor, int size, long txEvents, long rxEvents);

    /**
     * The write handlers call this before writing when the connection was marked blocked, passing
     * how long it was blocked, the queue length and the sent and received event counts.
     */
    public void queueUnBlocked(long blockedFor, int size, long txEvents, long rxEvents);
}
