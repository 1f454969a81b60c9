package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogger;

/**
 * Shared values of the multi-connection classes: the logger they write through.
 */
class Constants
{
    static final Logger logger = new Logger("MultiConnection> ");

    /**
     * Writes to the client log at the foundation log levels: trace 0, debug 1, log 3, warn 4.
     */
    static final class Logger
    {
        private final String myPrefix;

        Logger(String prefix)
        {
            myPrefix = prefix;
        }

        void trace(String message)
        {
            write(0, message, null);
        }

        void trace(String message, Throwable t)
        {
            write(0, message, t);
        }

        void debug(String message)
        {
            write(1, message, null);
        }

        void log(String message)
        {
            write(3, message, null);
        }

        void log(String message, Throwable t)
        {
            write(3, message, t);
        }

        void warn(String message)
        {
            write(4, message, null);
        }

        void warn(String message, Throwable t)
        {
            write(4, message, t);
        }

        private void write(int level, String message, Throwable t)
        {
            if (fLogger.canLog(level))
            {
                fLogger.println(level, myPrefix + message);
                if (t != null)
                {
                    fLogger.println(level, t);
                }
            }
        }
    }
}
