package com.zalvavio.foundation.logger;

import java.io.File;

/**
 * This class is responsible for keeping numbered versions of old log files.
 */
public class fVersionedLogHistoryManager extends fLogHistoryManager
{
   private static int sHistorySize = setupHistory();
      
   private static int setupHistory()
   {
      int aResult = fLogger.sRolledLogFileDepth;
      // A non-numeric LOGHISTORY keeps the LogFileDepth value.
      String aHistory = System.getProperty("LOGHISTORY");
      if (aHistory != null)
      {
         try {
            aResult = Integer.parseInt(aHistory);
         }catch(Throwable t){}
      }
      return aResult;
   }
   
   /**
    * Manages the history of closed log files, which involves the renaming and
    * deletion of the files
    */
   @Override
   public void manageHistory(String file)
   {
      sHistorySize = setupHistory();

      // Walks from the highest number down, so each rename target has already been moved away or
      // deleted. With depth 10, file.10 is deleted first, then file.9 becomes file.10.
      for (int idx = sHistorySize ; idx >= 0; idx--)
      {
         File f = new File( file + "." + idx );
         if (f.exists())
         {
            if ( idx == sHistorySize )
            {
               f.delete();
            }
            else
            {
               f.renameTo( new File(file + "." + (idx+1)) );
            }
         }
      }
      // The live file takes the now free .0 slot.
      File toFile = new File( file + ".0" );
      try {
         File f = new File( file );
         f.renameTo( toFile );
      } catch (Exception e) {}
   }
}
