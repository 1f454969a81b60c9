/*
 * Holds reader settings: listener, optional validator, selector, window size, infinite-window and
 * priority flags, commit/rollback timeout and peek batch size. Readers read these when they are
 * built. Window and peek-batch defaults come from the QUEUE_WINDOW_SIZE and QUEUE_PEEK_BATCH_SIZE
 * system properties, read once when the class loads. Only the six-argument signed-listener
 * constructor replaces a non-positive window with the default; the other constructors and
 * setWindow store the window as given.
 */
package com.zalvavio.nirvana.client;

public final class nQueueReaderContext
{
    /**
     * Read once at class initialisation; a non-integer property makes parseInt throw, so the class
     * fails to load.
     */
    public static final int DEFAULT_WINDOW_SIZE = Integer.parseInt(System.getProperty("QUEUE_WINDOW_SIZE","10"));
    public static final int DEFAULT_BATCH_SIZE = Integer.parseInt(System.getProperty("QUEUE_PEEK_BATCH_SIZE","1"));

    private String selector;

    private nEventListener listener;

    private nMessageValidator validator;

    /**
     * The window is passed to the subscription or pop request and sizes the transaction reader's
     * outstanding-event manager.
     */
    private int window = DEFAULT_WINDOW_SIZE;
    
    /**
     * Passed through to the subscription and to pop requests.
     */
    private boolean infiniteWindow = false;

    private boolean maintainPriority;
    
    /**
     * Copied by the transaction reader into its retry budget, where 1 means no retry.
     */
    private long myTimeout = 1;
    
    private int myPeekBatchSize = DEFAULT_BATCH_SIZE;
    
    public nQueueReaderContext() {}
    
    public nQueueReaderContext(String selector)
    {
        // Resolves to the three-argument listener form, so the window is stored as 0 and there is
        // no listener, which the asynchronous reader rejects.
        this(null,selector,0);
    }
    
    public nQueueReaderContext(String selector, long timeout)
    {
        this(null,selector,DEFAULT_WINDOW_SIZE,timeout);
    }

    public nQueueReaderContext(nEventListener l)
    {
        this(l,null,DEFAULT_WINDOW_SIZE,1);
    }

    public nQueueReaderContext(nEventListener l, int window)
    {
        this(l,null,window,1);
    }

    public nQueueReaderContext(nEventListener l, String filter)
    {
        // The window is stored as 0 here, since this form does not apply the non-positive check.
        this(l,filter,0,1);
    }

    /**
     * Timeout keeps its field default of 1 and the window is stored without a check.
     */
    public nQueueReaderContext(nEventListener l, String filter, int window)
    {
        listener=l;
        selector=filter;
        this.window = window;
    }

    public nQueueReaderContext(nEventListener l, String filter, int window, long timeout)
    {
        this.listener=l;
        this.selector=filter;
        this.window = window;
        myTimeout = timeout;
    }

    public nQueueReaderContext(nSignedEventListener l, nMessageValidator v)
    {
        this(l,v,null,DEFAULT_WINDOW_SIZE);
    }

    public nQueueReaderContext(nSignedEventListener l, nMessageValidator v, int window)
    {
        this(l,v,null,window);
    }

    public nQueueReaderContext(nSignedEventListener l, nMessageValidator v, String filter)
    {
        this(l,v,filter,DEFAULT_WINDOW_SIZE);
    }

    public nQueueReaderContext(nSignedEventListener l, nMessageValidator v, String filter, int window)
    {
        this(l,v,filter,window,false);
    }
    
    public nQueueReaderContext(nSignedEventListener l, nMessageValidator v, String filter, int window, boolean maintainPriority)
    {
        this(l,v,filter,window,maintainPriority,1);
    }

    public nQueueReaderContext(nSignedEventListener l, nMessageValidator v, String filter, int window, boolean maintainPriority, long timeout)
    {
        listener=l;
        validator=v;
        selector = filter;
        this.window = window;
        // A window of 0 or below is replaced by DEFAULT_WINDOW_SIZE; for example 0 becomes 10 when
        // the property is unset.
        if (this.window <= 0)
        {
            this.window = DEFAULT_WINDOW_SIZE;
        }
        this.maintainPriority = maintainPriority;
        myTimeout = timeout;
    }

    public String getSelector()
    {
        return selector;
    }

    public void setSelector(String selector)
    {
        this.selector = selector;
    }

    public nEventListener getListener()
    {
        return listener;
    }

    public void setListener(nEventListener listener)
    {
        this.listener = listener;
    }

    public int getPeekBatchSize()
    {
       return myPeekBatchSize;
    }

    public void setPeekBatchSize(int peekBatchSize)
    {
       this.myPeekBatchSize = peekBatchSize;
    }

    
    public nMessageValidator getValidator()
    {
        return validator;
    }

    public void setValidator(nMessageValidator validator)
    {
        this.validator = validator;
    }

    public int getWindow()
    {
        return window;
    }
    
    public void setInfiniteWindow(boolean infinite)
    {
        infiniteWindow = infinite;
    }
    
    public boolean isInfiniteWindow()
    {
        return infiniteWindow;
    }

    /**
     * No range check, unlike the six-argument constructor.
     */
    public void setWindow(int window)
    {
        this.window = window;
    }

    public boolean canMaintainPriority()
    {
        return maintainPriority;
    }

    public void setMaintainPriority(boolean maintainPriority)
    {
        this.maintainPriority = maintainPriority;
    }

    public long getTimeout()
    {
        return myTimeout;
    }

    public void setTimeout(long timeout)
    {
        myTimeout = timeout;
    }
}
