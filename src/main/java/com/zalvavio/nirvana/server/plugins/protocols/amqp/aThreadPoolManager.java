/*
 * Owns one shared thread pool, named AMQP_Protocol_Engine, that runs AMQP protocol tasks. The pool
 * is created lazily on the first getInstance call, using the minimum and maximum thread counts
 * from AMQPConfig.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

public class aThreadPoolManager
{
    private static final Object mutex = new Object();
    private static aThreadPoolManager instance;
    private final fThreadPool threadPool;

    /**
     * Reads the field without locking and never creates the pool; it only reports whether an
     * earlier getInstance call has done so.
     */
    public static boolean isConstructed()
    {
        return instance != null;
    }

    /**
     * Creation happens inside the mutex, so concurrent first calls build just one pool.
     */
    public static aThreadPoolManager getInstance()
    {
        synchronized (mutex)
        {
            if (instance == null)
            {
                instance = new aThreadPoolManager(AMQPConfig.getInstance().getMinThreadCount(), AMQPConfig.getInstance().getMaxThreadCount());
            }
        }
        return instance;
    }

    private aThreadPoolManager(int min, int max)
    {
        threadPool = new fThreadPool("AMQP_Protocol_Engine", min, 5, max);
    }

    public void shutdown()
    {
        threadPool.close();
    }

    public void setMax(int max)
    {
        threadPool.setMaxSize(max);
    }

    public void setMin(int min)
    {
        threadPool.setMinimumSize(min);
    }

    public void addTask(fTask task)
    {
        threadPool.addTask(task);
    }
}
