package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages server logging
 */
public class nServerLoggingUtils {

    private static final List<fLogging> serverLoggers = new ArrayList<fLogging>();
    private static final LogHeaderTask headerLogTask = new LogHeaderTask();

    static {
        // These four loggers receive listener and level changes only when
        // fLoggingFactory.usingFLogger() is false. Otherwise nConstants.logger alone is used. The
        // order added here is also the order of getHistory output.
        serverLoggers.add(nConstants.logger);
        serverLoggers.add(com.zalvavio.nirvana.server.handler.nConstants.logger);
        serverLoggers.add(fConstants.logger);
        serverLoggers.add(com.zalvavio.nirvana.base.nConstants.logger);
    }

    /**
     * Add log listeners to the classes that write to the logs used by the ND server.
     */
    public static void addLogListener(final fLogListener listener) {
        if (fLoggingFactory.usingFLogger()) {
            nConstants.logger.addLogListener(listener);
        } else {
            for (final fLogging logger : serverLoggers) {
                logger.addLogListener(listener);
            }
        }
    }

    /**
     * Remove log listeners to the classes that write to the logs used by the ND server.
     */
    public static void deleteLogListener(final fLogListener listener) {
        if (fLoggingFactory.usingFLogger()) {
            nConstants.logger.deleteLogListener(listener);
        } else {
            for (final fLogging logger : serverLoggers) {
                logger.deleteLogListener(listener);
            }
        }
    }

    /**
     * Remove all log listeners to the classes that write to the logs used by the ND server.
     */
    public static void clearLogListeners() {
        if (fLoggingFactory.usingFLogger()) {
            nConstants.logger.clearLogListeners();
        } else {
            for (final fLogging logger : serverLoggers) {
                logger.clearLogListeners();
            }
        }
    }

    /**
     * This method adds a wrapper to anything adding a {@link fLogRollListener} to ensure that it doesn't receive two notifications when the log rolls.
     * @param listener {@link fLogRollListener} to be notified when the log is rolled
     */
    public static void addRollListener(final fLogRollListener listener) {
        if (fLoggingFactory.usingFLogger()) {
            // We only want one notification of a log roll
            nConstants.logger.addRollListener(listener);
        } else {
            // The listener is held by headerLogTask rather than added to a logger directly. Its
            // header lines are written later by the task onto nConstants.logger.
            headerLogTask.addRollListener(listener);
        }
    }

    /**
     * Set the log levels.
     * @param level <code>fLogLevel</code>
     */
    public static void setLogLevel(final fLogLevel level) {
        if (fLoggingFactory.usingFLogger()) {
            nConstants.logger.setLogLevel(level);
        } else {
            for (final fLogging logger : serverLoggers) {
                logger.setLogLevel(level);
            }
        }
    }

    /**
     * Trigger a roll of any server logs that support it.
     */
    public static void rollLog() {
        if (fLoggingFactory.usingFLogger()) {
            nConstants.logger.rollLog();
        } else {
            nConstants.logger.rollLog();
        }
    }

    /**
     * Collect the history lines of the server loggers into one array.
     */
    public static String[] getHistory() {
        // Lines are counted first so the result array is sized once. For example, loggers with 3
        // and 5 history lines give an array of 8, with the first logger's lines first.
        int numLines = 0;
        final List<String[]> lines = new ArrayList<String[]>();
        if (fLoggingFactory.usingFLogger()) {
            final String[] log = nConstants.logger.getHistory();
            lines.add(log);
            numLines += log.length;
        } else {
            for (final fLogging logger : serverLoggers) {
                final String[] log = logger.getHistory();
                lines.add(log);
                numLines += log.length;
            }
        }
        // Create the response array
        final String[] logs = new String[numLines];
        int linePos = 0;
        for (final String[] lineArray : lines) {
            for (final String line : lineArray) {
                logs[linePos++] = line;
            }
        }

        return logs;
    }

    /**
     * Get the list of loggers used in the server.
     */
    public static List<fLogging> getServerLoggers() {
        // Callers get a read-only view, so the static list can only change here.
        return Collections.unmodifiableList(serverLoggers);
    }

    /**
     * Registers itself as a roll listener on nConstants.logger. Each roll schedules one run on the
     * common thread pool, which writes the header lines of every listener added through
     * addRollListener.
     */
    public static class LogHeaderTask implements fTask, fLogRollListener {

        private final AtomicBoolean isScheduled = new AtomicBoolean(false);
        private final fLogging logger;
        private List<fLogRollListener> rollListenerList = new CopyOnWriteArrayList<fLogRollListener>();

        LogHeaderTask() {
            logger = nConstants.logger;
            logger.addRollListener(this);
        }

        private void schedule() {
            // getAndSet lets only the first roll add the task. Rolls that arrive while a run is
            // pending do not queue extra runs.
            if (!isScheduled.getAndSet(true)) {
                fThreadPool.getCommonThreadPool().addTask(this);
            }
        }

        public void execute() {
            for (final fLogRollListener listener: rollListenerList) {
                final List<String> logLines = listener.logFileOpening();
                // The lock is taken per listener, so one listener's header lines are written as a
                // block.
                synchronized (logger) {  // Try to keep other log writes from interfering with the header
                    for (final String logLine: logLines) {
                        logger.log(logLine);
                    }
                }
            }
        }

        public boolean reQueue() {
            // Clearing the flag lets the next roll schedule again. Returning false means each
            // scheduling gives exactly one run.
            isScheduled.getAndSet(false);
            return false;
        }
        
        void addRollListener(final fLogRollListener listener) {
            this.rollListenerList.add(listener);
        }

        public List<String> logFileOpening() {
            schedule();
            // No header is returned inline on the roll. The lines are written afterwards by
            // execute.
            return Collections.EMPTY_LIST;
        }

        public List<String> logFileClosing() {
            return Collections.EMPTY_LIST;
        }
        
        
    }
}
