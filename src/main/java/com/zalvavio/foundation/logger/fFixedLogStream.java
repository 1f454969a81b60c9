package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

	/**
	 * Appends to one file and rolls it once the counted size exceeds fLogger.sDefaultLogSize. The
	 * history manager decides what becomes of the old file.
	 */
	public final class fFixedLogStream extends OutputStream
	{
	    /**
	     * Version id for this class.
	     */
	    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.10 $";
	    private FileOutputStream myOutput;
	    private final String myLogName;
	    private long myCurrentLogSize;
		private fLogHistoryManager myHistoryManager;
	
	    /**
	     * Constructor for this log stream.
	     * @param aLogName Path of the log file.
	     * @param aLogSize Size of the log file.
	     * @throws IOException if the log file cannot be opened
	     */
	    public fFixedLogStream(String aLogName, long aLogSize) throws IOException
	    {
	    	this(aLogName,aLogSize,new fLogHistoryManager());
	    }
	    
	    public fFixedLogStream(String aLogName, long aLogSize, fLogHistoryManager aLogHistoryManager) throws IOException
	    {
	    	myLogName = aLogName;
	    	try
	    	{
	    		// The count starts from the current length because the file is opened for append;
	    		// a missing file gives 0.
	    		myCurrentLogSize = (new File(myLogName)).length();
			} 
	    	catch (Exception e)
	    	{
	    		myCurrentLogSize = 0;
			}
	    	myHistoryManager=aLogHistoryManager;
	    	myOutput = fFile.openFileOutputStream(myLogName,true);
	    }
	    
	    /* (non-Javadoc)
	     * @see java.io.OutputStream#write(int)
	     */
	    public final void write(int aByte) throws IOException
	    {	
	    	myOutput.write(aByte);
	        myCurrentLogSize+=1;
	        checkLogSize();
	    }
	
	    /* (non-Javadoc)
	     * @see java.io.OutputStream#write(byte[])
	     */
	    public final void write(byte[] abyte0) throws IOException
	    {
	        myOutput.write(abyte0);
	        myCurrentLogSize += abyte0.length;
	        checkLogSize();
	    }

	    /* (non-Javadoc)
	     * @see java.io.OutputStream#write(byte[], int, int)
	     */
	    public final void write(byte[] abyte0, int i, int j) throws IOException
	    {	
	    	myOutput.write(abyte0,i,j);
	        myCurrentLogSize += j;
	        checkLogSize();
	    }

	    /* (non-Javadoc)
	     * @see java.io.OutputStream#flush()
	     */
	    public final synchronized void flush() throws IOException
	    {
	    	myOutput.flush();
	    }

	    /**
	     * Forces this log to roll.
	     */
	    public final void rollFile()
	    {
	        // Pushing the count past the limit makes the check below roll at once.
	        myCurrentLogSize = fLogger.sDefaultLogSize+1;
	        checkLogSize();
	    }
	    
	    /**
	     * Order matters: the old stream is closed before the rename. The count is then reset and
	     * the file opened again, a new one after a rename and the old one when the rename or the
	     * switch failed, so the next roll is tried only after another full log size. Failures are
	     * reported to the application, not thrown to the writer.
	     */
	    private void checkLogSize()
	    {
	        if (myCurrentLogSize > fLogger.sDefaultLogSize)
	        {
	            try
	            {
	                // Close the existing file and rename
	            	closeExistingFileStream(myOutput);
	                if (!renameExistingFile(myLogName)) 
	                {
	                    fBaseApplication.getApplication().fileOperationFailure("Failed to rename old log file "+myLogName+" whilst attempting to create a new log file.");
	                }
	                // Open the replacement file, or reopen the existing one when the rename failed,
	                // so that logging can continue.
	                myCurrentLogSize=0;
	                myOutput = openNewFileStream(myLogName);
	            }
	            catch (Exception e) 
	            {
                    fBaseApplication.getApplication().fileOperationFailure("Exception thrown attempting to switch log files: "+e.toString());
                    myCurrentLogSize=0;
                    try
                    {
                    	myOutput = openNewFileStream(myLogName);
                    }
                    catch (IOException e2)
                    {
                    	fBaseApplication.getApplication().fileOperationFailure("Exception thrown attempting to reopen log file: "+e2.toString());
                    }
	            }
	        }
	    }
	 
	    private FileOutputStream openNewFileStream(String path) throws IOException 
	    {
	    	// Two attempts 10 ms apart. The second failure is thrown, so the final return is never
	    	// reached.
	    	for (int i=0;i<2;i++) 
	    	{
	    		try 
	    		{
	        	return fFile.openFileOutputStream(path,true);
	    		} catch (IOException e)
	    		{
	        	if (i==0) 
	        	{
	        		try 
	        		{
	        			Thread.sleep(10);// short pause before retrying
	        		} 
	        		catch (InterruptedException e1) 
	        		{
	        			// ignore
	        		}
	        	} 
	        	else
	        	{
	        		throw e;
	        	}
	    		}
	    	}
	    	return null;
	    }
	   
	    /**
	     * Appends a marker line before closing. On failure it waits 10 ms and closes once more,
	     * and that close may throw.
	     */
	    private void closeExistingFileStream(FileOutputStream theStream) throws IOException 
	    {
	    	try 
	    	{
	    		theStream.write(fStringByteConverter.convert("<<<<<<<<<< Log has been closed and a new one created >>>>>>>>>>>>"));
	    		theStream.close();
	    	} catch (Exception e)
	    	{
	    		try {
	    			Thread.sleep(10);// short pause before retrying the close
				} catch (InterruptedException e1) 
				{
        			// ignore
				}
				theStream.close();
			}
	    }
	    
	    /**
	     * Success means no file remains at the path once the history manager has run. The manager
	     * is tried twice, 10 ms apart.
	     */
	    private boolean renameExistingFile(String path) 
	    {
	       boolean toReturn=false;
	    	for (int i=0;i<2;i++)
	       {
	    		myHistoryManager.manageHistory(path);
	        File result = new File(myLogName);
	        if (!result.exists()) 
	        {
	        	toReturn=true;
	        	break;
	        }
	       	try {
						Thread.sleep(10);// short pause before retrying
					} catch (InterruptedException e) 
					{
		              // ignore
					}
	        }
	        return toReturn;
	    }

		/**
		 * Takes effect at the next roll.
		 */
		public void setLogManager(fLogHistoryManager aLogHistoryManager)
		{
			myHistoryManager=aLogHistoryManager;
		}
}
