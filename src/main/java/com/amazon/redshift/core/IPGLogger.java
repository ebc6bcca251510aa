package com.amazon.redshift.core;

import com.amazon.support.ILogger;

/**
 * The driver's protocol log. Besides its own level it can write to an external log, the log
 * writer an application sets on java.sql.DriverManager.
 */
public interface IPGLogger extends ILogger
{
    /**
     * @return True when an external log is set, so callers build its lines only then.
     */
    boolean isExternalLoggerEnabled();

    /**
     * Writes a debug line to the external log, when there is one.
     *
     * @param message The line.
     */
    void logDebugExternal(String message);

    /**
     * Writes an information line to the external log, when there is one.
     *
     * @param message The line.
     */
    void logInfoExternal(String message);
}
