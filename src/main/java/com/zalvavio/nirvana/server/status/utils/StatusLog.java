/*
 * Writes periodic server status as one compact log line, and writes a legend explaining the
 * abbreviations on activation or when a new log file opens. A single shared instance observes
 * status collectors: update turns an array of StatusResult into sorted abbreviation=value pairs.
 * setActive and logFileOpening emit the legend built by createInitialStatusLogKeyMsg. The legend
 * and the status line both use the group-then-ordinal order from StatusLogAbbreviationComparator.
 */
package com.zalvavio.nirvana.server.status.utils;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.nirvana.server.status.StatusLogAbbreviation;
import com.zalvavio.nirvana.server.status.StatusLogEntry;
import com.zalvavio.nirvana.server.status.collectors.StatusResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

public class StatusLog implements Observer, fLogRollListener
{
    public static final String SERVER_STATUS_LOG_HEADER = "ServerStatusLog> ";
    public static final String STATUS_LOG_ACTIVATION_HEADER = "Activating Realm status log with format:";
    public static final String STATUS_LOG_LEGEND_INDENT = " ";
    
    private static final StatusLog statusLog = new StatusLog();
    
    /**
     * Volatile, so reads from other threads see the latest setActive value.
     */
    private volatile boolean isActive = false;
    
    public static StatusLog getInstance()
    {
        return statusLog;
    }
    
    public void setActive(final boolean isActive)
    {
        // Repeating the current state does nothing, so the legend is printed only on a real switch
        // from inactive to active.
        if (this.isActive == isActive)
        {
            return;
        }
        
        // If status log has been activated, then print instructions in LOG report level
        // that show what the realm status log entries represent.
        if (isActive)
        {
            final List<String> initialStatusLogKeyMsg = createInitialStatusLogKeyMsg();
            for (final String message : initialStatusLogKeyMsg)
            {
                fConstants.logger.report(com.zalvavio.foundation.logger.fLogLevel.LOG, message);
            }
        }
        
        // The flag changes only after the legend has been reported, so update output enabled by
        // this change follows the legend.
        this.isActive = isActive;
    }
    
    public boolean isActive()
    {
        return this.isActive;
    }
    
    @Override
    public void update(final Observable o, final Object arg)
    {
        // If status log is active, and the object is of the correct type, and we can write to log
        // then collate the statuses into a printable string and report it.
        if (isActive && (arg instanceof StatusResult[]) && fConstants.logger.canLog(fLogLevel.LOG))
        {
            final StatusResult[] statusResults = (StatusResult[])arg;
            // Ordering by key alone means entries with the same abbreviation compare equal, so the
            // TreeSet keeps the first one added and drops later duplicates.
            final Set<StatusLogEntry> entries = new TreeSet<StatusLogEntry>(new StatusLogEntryComparator());
            for (final StatusResult statusResult : statusResults)
            {
                statusResult.addLogEntries(entries);
            }
            final StringBuilder sb = new StringBuilder();
            for (final StatusLogEntry statusLogEntry : entries)
            {
                // The separator goes before every entry but the first, giving for example
                // ServerStatusLog> A=1, B=2.
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(statusLogEntry.getKey().getAbbreviation()).append("=").append(statusLogEntry.getValue());
            }
            // With no entries the line is just the header.
            fConstants.logger.report(fLogLevel.LOG, SERVER_STATUS_LOG_HEADER + sb.toString());
        }
    }
    
    /**
     * Creates the initial set of required messages to describe the status log, i.e. so that we know what the abbreviations
     * represent.
     * @return The set of required messages
     */
    public static ArrayList<String> createInitialStatusLogKeyMsg()
    {
        final ArrayList<String> result = new ArrayList<String>();
        
        result.add(SERVER_STATUS_LOG_HEADER + STATUS_LOG_ACTIVATION_HEADER);
        // Show all statuses, sorted by group then ordinal.
        final List<StatusLogAbbreviation> statusLogAbbreviations = Arrays.asList(StatusLogAbbreviation.values());
        // Arrays.asList is backed by the values array and allows sort, which reorders it in place.
        Collections.sort(statusLogAbbreviations, new StatusLogAbbreviationComparator());
        // The longest abbreviation sets the column width: with abbreviations of lengths 1 and 3,
        // each is padded to 3 before the dash.
        int maxAbrevLength = 0;
        for (final StatusLogAbbreviation abbreviation : statusLogAbbreviations)
        {
            if (abbreviation.getAbbreviation().length() > maxAbrevLength)
            {
                maxAbrevLength = abbreviation.getAbbreviation().length();
            }
        }
        for (final StatusLogAbbreviation abbreviation : statusLogAbbreviations)
        {
            result.add(STATUS_LOG_LEGEND_INDENT + rightPadWithWhitespace(abbreviation.getAbbreviation(), maxAbrevLength)
                    + " - " + abbreviation.getDescription());
        }
        
        return result;
    }

    @Override
    public List<String> logFileOpening()
    {
        // Whenever a logfile is opened then output the logfile legend, if active.
        if (!isActive)
        {
            // Returning an empty list adds nothing to the new file while inactive.
            return new ArrayList<String>();
        }
        // Repeats the legend at the top of each new log file, so its lines can be read without the
        // earlier file.
        return createInitialStatusLogKeyMsg();
    }

    @Override
    public List<String> logFileClosing()
    {
        // Does nothing
        return new ArrayList<String>();
    }
    
    private static String rightPadWithWhitespace(final String toPad, final int padToLength)
    {
        // Example: toPad AB with padToLength 5 gives padLength 3 and returns AB followed by three
        // spaces. A string already at or past the length comes back unchanged.
        final int padLength = padToLength - toPad.length();
        if (padLength <= 0)
        {
            return toPad;
        }
        if (padLength == 1)
        {
            return toPad.concat(String.valueOf(' '));
        }
        final char[] padding = new char[padLength];
        for (int i = padding.length - 1; i >=0; i--)
        {
            padding[i] = ' ';
        }
        return toPad.concat(new String(padding));
    }
    
    public static class StatusLogAbbreviationComparator implements Comparator<StatusLogAbbreviation>
    {
        public StatusLogAbbreviationComparator() { }
        
        @Override
        public int compare(final StatusLogAbbreviation o1,
                           final StatusLogAbbreviation o2)
        {
            // Order by group first, then ordinal
            final int groupComparison = o1.getGroup().compareTo(o2.getGroup());
            if (groupComparison != 0)
            {
                return groupComparison;
            }
            // The enum ordinal breaks ties within a group, so declaration order decides the order
            // within each group.
            return Integer.valueOf(o1.ordinal()).compareTo(Integer.valueOf(o2.ordinal()));
        }       
    }
    
    private static class StatusLogEntryComparator implements Comparator<StatusLogEntry>
    {
        private final StatusLogAbbreviationComparator statusLogAbbreviationComparator; 
        
        public StatusLogEntryComparator()
        {
            this.statusLogAbbreviationComparator = new StatusLogAbbreviationComparator();
        }
        
        @Override
        public int compare(final StatusLogEntry o1,
                           final StatusLogEntry o2)
        {
            // Compares only the entries' keys and ignores their values.
            return statusLogAbbreviationComparator.compare(o1.getKey(), o2.getKey());
        }
    }
}
