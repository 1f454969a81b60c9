package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.vm.VMHelper;

/**
 * This class allows to execute a piece of code, given by the doTheWork method, in a background thread.
 *
 */
public abstract class SwingWorker
{

    /**
     * Holds the worker thread until doTheWork finishes, then holds null.
     */
    private ThreadWrapper myThreadWrapper;

    public SwingWorker()
    {
        Runnable runnable = new Runnable()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run()
            {
                try
                {
                    doTheWork();
                }
                finally
                {
                    // Cleared in finally so the wrapper is emptied even when doTheWork throws.
                    myThreadWrapper.clearThread();
                }
            }
        };
        // The thread is allocated here but only started by startWorker. The value returned by
        // doTheWork is discarded.
        myThreadWrapper = new ThreadWrapper(VMHelper.allocateThread(runnable));
    }


    public abstract Object doTheWork();

    public void startWorker()
    {
        // Once the work has finished the thread is cleared, so later calls do nothing. A call
        // while the work is still running reaches Thread.start() a second time, which throws
        // IllegalThreadStateException.
        final Thread lastThread = myThreadWrapper.getThread();
        if (lastThread != null)
        {
            lastThread.start();
        }
    }

    /**
     * This is a simple wrapper which keeps a reference to a thread. The important point to note is
     * that the class may be accessed by multiple threads, so we need to cater for locking and clearing
     * on multiple threads.
     *
     */
    private static class ThreadWrapper
    {
        private Thread myInnerThread;

        /**
         * Constructor
         * @param theThread
         */
        ThreadWrapper(Thread theThread)
        {
            myInnerThread = theThread;
        }

        /**
         * Gets the current thread. If null there was no thread, or its already
         * been used (and so is no longer valid).
         * @return a thread or null
         */
        synchronized Thread getThread()
        {
            return myInnerThread;
        }

        /**
         * Clears the current thread to show its lifecycle has finished.
         */
        synchronized void clearThread()
        {
            myInnerThread = null;
        }
    }
}
