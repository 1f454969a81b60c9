/*
 * Base process queue that holds no objects. push hands each object straight to the handler on the
 * caller's thread with count 0 and flush true, while subclasses override the queue methods. It
 * keeps the handler and both watermarks, which the subclasses treat as disabled at -1.
 */
package com.zalvavio.foundation.threads;

import java.io.IOException;

public class fProcessQueue 
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.9 $";
  
    protected int myHighWaterMark;
    protected int myLowWaterMark;
    protected fQueueHandler myHandler;
    
    public fProcessQueue(fQueueHandler aHandler, int lowWaterMark, int highWaterMark)
    {
        myHandler = aHandler;
        myLowWaterMark = lowWaterMark;
        myHighWaterMark = highWaterMark;
    }

    public fQueueHandler getHandler()
    {
        return myHandler;
    }

    public int length()
    {
        return( 0 );
    }

    public long size()
    {
        return( 0 );
    }

    public boolean isSuspended()
    {
        return( false );
    }
    
    public void push(Object a_object)
    {
    	push(a_object, true);
    }
    
    public void push(Object a_object, boolean a_flush)
    {
        try
        {
            // An IOException is dropped, so the caller is not told that processing failed.
            myHandler.processObject(a_object, 0, true);
        }
        catch( IOException e) { } 
    }

    public void close()
    {
        
    }

    public int getHighWaterMark()
    {
        return(myHighWaterMark );
    }
    
    public int getLowWaterMark()
    {
        return(myLowWaterMark );
    }

    public void setHighWaterMark(int a_hwm)
    {
        myHighWaterMark = a_hwm;
    }
    
    public void setLowWaterMark(int a_lwm)
    {
        myLowWaterMark = a_lwm;
    }


}
