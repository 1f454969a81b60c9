/*
 * Queues events and hands them to a callback from a thread-pool task, or calls the callback at
 * once when no pool was given. pushEvent adds an event under the queue lock and schedules the pump
 * unless it is already scheduled or paused. While the queue is over sMaxQueueSize, pushEvent holds
 * the producer in one-second waits. execute delivers one queued event per run, outside the lock.
 * reQueue sets the queued flag from whether events remain and the pump is unpaused, and resume
 * schedules the pump again when events are waiting.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;

public class nDataGroupEventPump
  implements fTask
{
  public static int sMaxQueueSize = nConstants.getConnectionQueueHighWater();
  private final fThreadPool myPool;
  private final Queue<nEvent> myQueue;
  public final nMulticastEventCallback myCallback;
  /**
   * True while this task sits in the pool, so repeated pushes schedule it at most once; only
   * reQueue or the scheduling paths change it.
   */
  private boolean queued = false;
  private boolean blocked = false;

  private boolean pause = false;

  public nDataGroupEventPump(fThreadPool pool, nMulticastEventCallback callback)
  {
    this.myPool = pool;
    this.myCallback = callback;
    this.myQueue = new Queue();
    this.queued = false;
    this.pause = false;
    this.blocked = false;
  }

  public int size()
  {
    return this.myQueue.size();
  }

  public void pushEvent(nEvent evt)
  {
    if (this.myPool == null)
    {
      this.myCallback.execute(evt);
    }
    else
      synchronized (this.myQueue) {
        this.myQueue.put(evt);

        if ((!this.queued) && (!this.pause)) {
          this.queued = true;
          this.myPool.addTask(this);
        }
        // Back-pressure: the producer waits until execute notifies or a second passes, then
        // re-checks the size. On interrupt it restores the flag and returns with its event still
        // queued.
        while (this.myQueue.size() > sMaxQueueSize) {
          this.blocked = true;
          try {
            this.myQueue.wait(1000L);
          }
          catch (InterruptedException e)
          {
            Thread.currentThread().interrupt();
            break;
          }
        }
        this.blocked = false;
      }
  }

  public void execute()
  {
    nEvent evt;
    synchronized (this.myQueue) {
      evt = this.myQueue.pop();
    }

    if (evt != null) {
      this.myCallback.execute(evt);
    }

    // Wakes a blocked producer only once the queue drains below half the high water mark, e.g.
    // under 500 for a mark of 1000.
    if ((this.myQueue.size() < sMaxQueueSize / 2) && (this.blocked))
      synchronized (this.myQueue) {
        this.myQueue.notify();
      }
  }

  public void callback(nEvent ev)
  {
    this.myCallback.execute(ev);
  }

  public boolean reQueue() {
    synchronized (this.myQueue) {
      // False when the queue is empty or paused, leaving queued false so the next pushEvent or
      // resume schedules the task afresh.
      this.queued = ((this.myQueue.size() != 0) && (!this.pause));
      return this.queued;
    }
  }

  public void resume()
  {
    synchronized (this.myQueue) {
      this.pause = false;
      if ((!this.queued) && (this.myQueue.size() != 0)) {
        this.queued = true;
        this.myPool.addTask(this);
      }
    }
  }

  public void pause()
  {
    synchronized (this.myQueue)
    {
      this.pause = true;
    }
  }

  public boolean isPaused()
  {
    return this.pause;
  }
}
