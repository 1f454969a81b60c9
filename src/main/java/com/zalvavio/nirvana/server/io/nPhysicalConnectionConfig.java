/*
 * Holds the process-wide settings for connection timeouts, thread pool sizes and whether outgoing
 * connects are allowed, and owns two thread pools and a seeded random generator. Callers reach
 * everything through getInstance, so every reader shares one set of values. The constructor builds
 * both pools from the size fields, points both login contexts at one socket connection factory and
 * seeds the generator, in that order. The setters only replace field values: none of them checks
 * its input, and none of them rebuilds a pool.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fSSLLoginContext;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEventFactory;

import java.util.Random;

/**
 * Process-wide singleton. Creating it also installs one shared nSocketConnectionFactory into both
 * login contexts.
 */
public class nPhysicalConnectionConfig
{
    /**
     * Built eagerly during class initialisation, so the pools are created and the login-context
     * factories are assigned once per class loader, before any getInstance call returns.
     */
    private static final nPhysicalConnectionConfig myInstance = new nPhysicalConnectionConfig();
    public static nPhysicalConnectionConfig getInstance()
    {
        return myInstance;
    }
    
    /**
     * The cast runs during class initialisation, so if getInstance(15) returned another type the
     * ClassCastException would fail loading of this whole class.
     */
    private final nEventFactory myFactory = (nEventFactory) nEventFactory.getInstance(15);
    private final fThreadPool myConnectionPool;
    private final fThreadPool myKeepAliveThreadPool;
    private final Random myRandom;
    /**
     * Timeout defaults are 100, 5000, 30000, 120000 and 30000. The setters accept any int, so the
     * minimum can end up above the maximum.
     */
    private int myMinimumTimeoutForConnectionAttempt = 100;
    private int myMaximumTimeoutForConnectionAttempt = 5 * 1000;
    private int myRemoteNodeEstablishmentTimeOut = 30 * 1000;
    private int myNetworkConnectionTimeOut = 120 * 1000;
    private int myDelayWait = 30 * 1000;
    private boolean myDisallowOutGoingConnects = false;
    
    private final String myConPoolName = "Inter Realm Connection Pool";
    private int myMinConThreadPool = 2;
    private int myMaxConThreadPool = 10;
    
    private final String myKAPoolName = "Cluster KeepAlive";
    private int myMinKAThreadPool = 4;
    private int myMaxKAThreadPool = 8;
    
    /**
     * Package-private, and the same pool object is returned on each call, so every caller in this
     * package submits work to one shared pool.
     */
    fThreadPool getConnectionPool()
    {
        return myConnectionPool;   
    }
    
    fThreadPool getKeepAliveThreadPool()
    {
        return myKeepAliveThreadPool;
    }

    public int getMinTimoutForConnectionAttempt()
    {
        return myMinimumTimeoutForConnectionAttempt;
    }
    
    public int getMaxTimoutForConnectionAttempt()
    {
        return myMaximumTimeoutForConnectionAttempt;
    }
    
    public int getRemoteEstablishmentTime()
    {
        return myRemoteNodeEstablishmentTimeOut;
    }
    
    public int getDefaultNetworkTimeout()
    {
        return myNetworkConnectionTimeOut;
    }
    
    public int getDelayWait()
    {
        return myDelayWait;
    }
    
    boolean getDisallowOutGoingConnects()
    {
        return myDisallowOutGoingConnects;
    }
    
    public fBaseEventFactory getFactory()
    {
        return myFactory;
    }
    
    /**
     * Draws from 0 up to one below the maximum and ignores the minimum. With the default 5 * 1000
     * that is 0 to 4999. The maximum must be positive or Random.nextInt throws
     * IllegalArgumentException.
     */
    synchronized int getNextRandomTime()
    {
        return myRandom.nextInt(myMaximumTimeoutForConnectionAttempt);
    }

    /**
     * The new minimum is only reported by its getter; the random draw does not read it.
     */
    public void setMinTimoutForConnectionAttempt(int aMinimumTimeoutForConnectionAttempt)
    {
        myMinimumTimeoutForConnectionAttempt = aMinimumTimeoutForConnectionAttempt;
    }

    /**
     * getNextRandomTime reads this field on every call, so a new maximum applies from the next
     * draw. For example, 2000 gives draws from 0 to 1999.
     */
    public void setMaxTimoutForConnectionAttempt(int aMaximumTimeoutForConnectionAttempt)
    {
        myMaximumTimeoutForConnectionAttempt = aMaximumTimeoutForConnectionAttempt;
    }
    
    public void setEstablishmentTime(int aRemoteNodeEstablishmentTimeOut)
    {
        myRemoteNodeEstablishmentTimeOut = aRemoteNodeEstablishmentTimeOut;
    }
    
    public void setDefaultTimeout(int aNetworkConnectionTimeOut)
    {
        myNetworkConnectionTimeOut = aNetworkConnectionTimeOut;
    }
    
    public void setDelayWait(int aDelayWait)
    {
        myDelayWait = aDelayWait;
    }

    public void setDisallowOutGoingConnects(boolean aDisallowOutGoingConnects)
    {
        myDisallowOutGoingConnects = aDisallowOutGoingConnects;
    }

    public int getMinConThreadPool()
    {
        return myMinConThreadPool;
    }

    public int getMaxConThreadPool()
    {
        return myMaxConThreadPool;
    }

    public int getMinKAThreadPool()
    {
        return myMinKAThreadPool;
    }

    public int getMaxKAThreadPool()
    {
        return myMaxKAThreadPool;
    }

    /**
     * This and the three setters below only change the values the getters report.
     */
    public void setMinConThreadPool(int aMinConThreadPool)
    {
        myMinConThreadPool = aMinConThreadPool;
    }

    public void setMaxConThreadPool(int aMaxConThreadPool)
    {
        myMaxConThreadPool = aMaxConThreadPool;
    }

    public void setMinKAThreadPool(int aMinKAThreadPool)
    {
        myMinKAThreadPool = aMinKAThreadPool;
    }

    public void setMaxKAThreadPool(int aMaxKAThreadPool)
    {
        myMaxKAThreadPool = aMaxKAThreadPool;
    }

    private nPhysicalConnectionConfig()
    {
        super();
        // Field initialisers have already run here, so the pools start with 4 to 8 and 2 to 10
        // threads. The ints are passed by value, so later setter calls change only what the
        // getters report, not the pools.
        myKeepAliveThreadPool = new fThreadPool(myKAPoolName, myMinKAThreadPool, myMaxKAThreadPool);
        myConnectionPool = new fThreadPool(myConPoolName, myMinConThreadPool, myMaxConThreadPool);
        // One instance is assigned to both static fields. It replaces whatever factory either
        // login context held before.
        nSocketConnectionFactory connectionFactory = new nSocketConnectionFactory();
        fDefaultLoginContext.myFactory = connectionFactory;
        fSSLLoginContext.myFactory = connectionFactory;
        // The seed mixes the clock with the pool's identity hash, so successive runs draw
        // different sequences.
        myRandom = new Random(System.nanoTime() + myKeepAliveThreadPool.hashCode()); 
    }
}
