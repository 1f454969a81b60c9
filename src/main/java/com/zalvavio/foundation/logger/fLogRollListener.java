package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Implementors of this interface will be notified on log file
 * open/close. This can be used to prepend data to / strip
 * data from the log files as it's opened and closed
 */
public interface fLogRollListener 
{
	/**
	 * Log file is being opened, return any data you wish to
	 * get written to the top of this file. If no data
	 * needs to be prepended, return null or an empty list
	 * @return lines to write, may be null
	 */
	List<String> logFileOpening();
	
	/**
	 * Log file is being closed, return any data you wish to
	 * get written to the end of this file. If no data
	 * needs to be appended, return null or an empty list. 
	 * @return lines to write, may be null
	 */
	List<String> logFileClosing();
}
