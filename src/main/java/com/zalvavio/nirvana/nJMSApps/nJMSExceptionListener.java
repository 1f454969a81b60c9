/*
 * Prints the text of each asynchronous JMS connection error to standard output.
 */
package com.zalvavio.nirvana.nJMSApps;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public class nJMSExceptionListener implements ExceptionListener
{
	public void onException(JMSException exception)
	{
		System.out.println( exception.getMessage() );
	}
	
}
