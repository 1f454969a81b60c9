/*
 * Runs one ProtonEngine on the shared thread pool from aThreadPoolManager, as a pooled task.
 * queueTask asks the engine whether it wants to run, through reQueue, and submits this task only
 * if it is not already marked as queued, unless forced. When the pool calls execute, the engine is
 * driven in a bounded loop so one busy engine cannot hold a pool thread forever. The isQueued flag
 * is set only from the engine's answer in reQueue.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.AMQPConfig;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aThreadPoolManager;

/**
 * The tasks for the thread pool that will execute an engine
 */
public class ProtonEngineExecutor implements fTask{
    
    private final ProtonEngine engine;
    /**
     * Flag to say if we are on the thread pool or not
     */
    private volatile boolean isQueued;
    private final aThreadPoolManager tpm;

    public ProtonEngineExecutor(ProtonEngine engine) {
        this.engine = engine;
        this.isQueued = false;
        this.tpm = aThreadPoolManager.getInstance();
    }
    
    /**
     * @return the isQueued
     */
    public boolean isQueued() {
        return isQueued;
    }
    public synchronized void queueTask(){
        queueTask(false);
    }
    public synchronized void queueTask(boolean force){
        // Short-circuit order matters: reQueue is only consulted when not already queued, so a
        // queued executor is not submitted twice; force skips that check and leaves isQueued
        // untouched.
        if  ( (!isQueued && reQueue()) || (force) ){
            tpm.addTask(this);
        }
    }
    @Override
    public void execute() {
        try {
            int loop=0;
            // execute() is called before the counter test, so with a loop count of 2 the engine
            // can run at most 3 times; the loop ends early as soon as execute returns false.
            while ( (engine.execute()) && loop++<AMQPConfig.getInstance().getEngineLoopCount()) { }
        } catch (Exception e) {
            aConstants.log(e);
        }
    }
    
    public synchronized boolean reQueue(){
        // Records the engine's answer so a later queueTask sees whether this task is already
        // pending.
        isQueued = engine.queueTask();
        return isQueued;
    } 
}
