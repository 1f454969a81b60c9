/*
 * Exception for a full queue, with a fixed default message or one the caller supplies.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fException;

public class fQueueFullException extends fException
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";
  
    public fQueueFullException()
    {
        super( "Full Queue Exception" );
    }
    
    public fQueueFullException( String message )
    {
        super( message ); 
    }
}
