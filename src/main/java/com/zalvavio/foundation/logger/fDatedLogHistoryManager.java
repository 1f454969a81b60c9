/*
 * Rolls a log by renaming it to its name plus "_" plus a millisecond timestamp, after pruning
 * older timestamped copies in the same directory. Copies are found by that prefix, their dates are
 * parsed with df, and they are sorted by time in a TreeMap. Names with a dot or an unparsable date
 * are skipped.
 */
package com.zalvavio.foundation.logger;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

public class fDatedLogHistoryManager extends fLogHistoryManager
{
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    public void manageHistory(String aLogFileName)
    {
        File aLogFile = new File(aLogFileName);
        String aFileName = aLogFile.getName();
        File aNewFile;

        File aOldFiles = aLogFile.getAbsoluteFile().getParentFile();

        TreeMap<Long, File> aOldLogs = new TreeMap<Long, File>();

        File[] aLogFiles = aOldFiles.listFiles();
        for (int i = 0; i < aLogFiles.length; i++)
        {
            String aName = aLogFiles[i].getName();

            if (aName.startsWith(aFileName + "_"))
            {
                String aDate = aName.substring(aFileName.length() + 1);

                // Names with a dot are left out of the map, so they are never pruned.
                if (!aDate.contains("."))
                {
                    try
                    {
                        long aTime = df.parse(aDate).getTime();
                        aOldLogs.put(aTime, aLogFiles[i]);
                    }
                    catch (ParseException e)
                    {
                    }
                }
            }
        }

        // Using >= leaves room for the copy made below: with a depth of 5 and 6 copies, 2 are
        // deleted.
        while (aOldLogs.size() >= fLogger.sRolledLogFileDepth)
        {
            // firstKey is the earliest time, so the oldest copy goes first.
            aOldLogs.get(aOldLogs.firstKey()).delete();
            aOldLogs.remove(aOldLogs.firstKey());
        }

        Date aDate = new Date(System.currentTimeMillis());

        String aTimeStr = df.format(aDate);

        String aNewFileName = aLogFileName + "_" + aTimeStr;

        int aCount = 0;
        aNewFile = new File(aNewFileName);
        // When a copy with the same stamp exists, the suffixes _0, _1 and so on are tried until a
        // free name is found.
        while (aNewFile.exists())
        {
            aNewFile = new File(aNewFileName + "_" + aCount);
            aCount++;
        }

        try
        {
            File aCurLog = new File(aLogFileName);
            aCurLog.renameTo(aNewFile);
        }
        catch (Exception e)
        {
        }

    }
}
