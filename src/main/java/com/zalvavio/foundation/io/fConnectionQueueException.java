/*
 * Reports a failure in a connection's queue and carries only a message.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;

public class fConnectionQueueException extends fException {
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.1 $";

	public fConnectionQueueException(String message) {
        super(message);
    }

}
