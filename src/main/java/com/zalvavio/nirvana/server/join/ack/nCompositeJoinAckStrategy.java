/*
 * Batches acknowledgements for received join events so that one nAckEvent carrying the highest EID
 * seen stands for many. An ack is written when the count reaches the configured batch size, or
 * when a one-shot timer, started by the first ack after each timer run, fires. The counter,
 * highest EID, batch size and timer flag are shared between callers of ack and the scheduler
 * thread, so every read and write of them happens under one lock.
 */
package com.zalvavio.nirvana.server.join.ack;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;
import com.zalvavio.nirvana.server.io.nConnection;

public class nCompositeJoinAckStrategy extends nJoinAckStrategy {

    private int myMaxBatchSize = 0;
    private int myCurrentBatchSize = 0;
    /**
     * -1 means no EID is pending; the timer writes only when this is above -1.
     */
    private long myCurrentMaxEID = -1;
    private AckTimerTask ackTimerTask = null;
    private boolean hasScheduledTask = false;
    private final Object lock = new Object();
    
    public nCompositeJoinAckStrategy(nConnection myConnection) {
        super(myConnection);
        myMaxBatchSize = cJoinRecoveryConfig.getRemoteJoinAckBatchSize();
    }

    @Override
    public void ack(long eid) { 
        synchronized (lock) {
            myCurrentBatchSize++;
            if ( myCurrentMaxEID < eid) {
                myCurrentMaxEID = eid;
            }
            // With batch size 3 and acks 5, 9, 7, the third call sees count 3 and writes an ack
            // for 9. A configured size of zero or less makes every call write at once.
            if ( myCurrentBatchSize >= myMaxBatchSize) {
                try {
                    myConnection.write(new nAckEvent(myCurrentMaxEID));
                } catch (Exception e) {
                    fLogger.println(fLogger.sWarning, e);
                } finally { 
                    myCurrentBatchSize = 0;
                    myCurrentMaxEID = -1;
                    myMaxBatchSize = cJoinRecoveryConfig.getRemoteJoinAckBatchSize();
                }
            }
            // The flag stays set after a size-triggered flush, so the pending timer still fires
            // later and may find nothing to send.
            if (!hasScheduledTask) {
                ackTimerTask = new AckTimerTask();
                fThreadScheduler.getInstance().addTask(ackTimerTask, cJoinRecoveryConfig.getRemoteJoinAckInterval());
                hasScheduledTask = true;
            }
        }        
    }

    private class AckTimerTask extends fScheduledTask{
        @Override
        public void execute() {
            synchronized (lock) {
                try {
                    if (myCurrentMaxEID > -1) {
                        myConnection.write(new nAckEvent(myCurrentMaxEID));
                    }
                } catch (Exception e) {
                    fLogger.println(fLogger.sWarning, e);
                } finally {
                    // Clears any partial batch along with the timer flag, so the next ack starts a
                    // new count and schedules a new timer.
                    myCurrentBatchSize = 0;
                    myCurrentMaxEID = -1;
                    myMaxBatchSize = cJoinRecoveryConfig.getRemoteJoinAckBatchSize();
                    hasScheduledTask = false;
                }
            }
        }

        @Override
        public long reSchedule() {
            return -1;
        } 
    }
    
}
