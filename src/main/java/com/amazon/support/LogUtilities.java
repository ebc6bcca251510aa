package com.amazon.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Formats messages and forwards them to a log. Each method does nothing when the log is null or
 * its level drops the message, so callers need no checks of their own.
 */
public final class LogUtilities
{
    private LogUtilities()
    {
    }

    /**
     * Logs, at TRACE, the entry into the calling method with its arguments, e.g.
     * "PGClient.connect(localhost, 5432)".
     *
     * @param log  The log; may be null.
     * @param args The arguments of the calling method.
     */
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        if (isLogged(LogLevel.TRACE, log))
        {
            // Frame 0 is this method and frame 1 its caller. The JVM may leave frames out, so the
            // length is checked and "?" stands for an unknown caller.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            String where = "?";
            if (1 < stack.length)
            {
                String cls = stack[1].getClassName();
                where = cls.substring(cls.lastIndexOf('.') + 1) + "." + stack[1].getMethodName();
            }
            // deepToString gives "[a, b]" and the brackets are cut off below. A null varargs array
            // logs as an empty list, e.g. "Cls.m()".
            String list = Arrays.deepToString((null == args) ? new Object[0] : args);
            log.log(LogLevel.TRACE, where + "(" + list.substring(1, list.length() - 1) + ")");
        }
    }

    public static void logFatal(String message, ILogger log)
    {
        logAt(LogLevel.FATAL, message, log);
    }

    public static void logFatal(Throwable ex, ILogger log)
    {
        logAt(LogLevel.FATAL, ex, log);
    }

    public static void logError(String message, ILogger log)
    {
        logAt(LogLevel.ERROR, message, log);
    }

    public static void logError(Throwable ex, ILogger log)
    {
        logAt(LogLevel.ERROR, ex, log);
    }

    public static void logInfo(String message, ILogger log)
    {
        logAt(LogLevel.INFO, message, log);
    }

    public static void logDebug(String message, ILogger log)
    {
        logAt(LogLevel.DEBUG, message, log);
    }

    public static void logDebug(Throwable ex, ILogger log)
    {
        logAt(LogLevel.DEBUG, ex, log);
    }

    /**
     * @return True when the log is there and its level lets messages of the given level through.
     */
    private static boolean isLogged(LogLevel level, ILogger log)
    {
        // A message passes when its level is at or before the log's level. For example, ERROR
        // passes a WARNING log but DEBUG does not. OFF comes first, yet it writes nothing because
        // isEnabled is false.
        return null != log && log.isEnabled() && level.compareTo(log.getLogLevel()) <= 0;
    }

    private static void logAt(LogLevel level, String message, ILogger log)
    {
        if (isLogged(level, log))
        {
            log.log(level, message);
        }
    }

    /**
     * Logs a Throwable with its stack trace and causes.
     */
    private static void logAt(LogLevel level, Throwable ex, ILogger log)
    {
        // A null Throwable is ignored and nothing is logged.
        if (isLogged(level, log) && null != ex)
        {
            StringWriter text = new StringWriter();
            // The printed trace includes the "Caused by" chain, so the causes reach the log too.
            ex.printStackTrace(new PrintWriter(text));
            log.log(level, text.toString());
        }
    }
}
