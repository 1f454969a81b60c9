package com.zalvavio.foundation.logger;

import java.io.File;

/**
 * This class manages log history for a log that has rolled
 * over. By default it deletes any existing file named
 * after the log with "_old" appended and then renames the
 * current log to that name.
 * You can easily replace this behaviour with your own code
 * by using the setLogManager(fLogHistoryManager) method
 * of fFixedLogStream.
 *
 */
public class fLogHistoryManager
{
	/**
	 * Keeps a single earlier copy: any existing _old file is deleted first so the rename has a
	 * free target. Errors are ignored, and the caller checks whether the log is still present.
	 */
	public void manageHistory(String aLogFileName)
	{
		File futureFile = new File(aLogFileName+"_old");

		try {
			futureFile.delete();
		} catch (Exception e) {
			//ignore
		}
		try 
		{
			File currentFile = new File(aLogFileName);
			currentFile.renameTo(futureFile);
		} catch (Exception e) 
		{
			//ignore
		}
	}
}
