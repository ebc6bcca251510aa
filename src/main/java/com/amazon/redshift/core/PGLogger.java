package com.amazon.redshift.core;

import com.amazon.dsi.core.impl.DSILogger;
import com.amazon.support.LogLevel;

import java.sql.DriverManager;

/**
 * The protocol log of one connection, named "&lt;prefix&gt;&lt;id&gt;.driver" in java.util.logging
 * (its level is the DriverLogLevel setting, OFF by default). Its external log is DriverManager's
 * log writer.
 */
public class PGLogger extends DSILogger implements IPGLogger
{
    private final String m_name;

    /**
     * @param namePrefix   The prefix of the connection logs.
     * @param connectionId The id of the connection.
     */
    public PGLogger(String namePrefix, int connectionId)
    {
        // Example: prefix "conn" and id 3 give the log name "conn3.driver".
        this(namePrefix + connectionId + ".driver");
    }

    /**
     * Takes the built name so the same string goes to both super() and m_name.
     */
    private PGLogger(String name)
    {
        super(name);
        m_name = name;
    }

    @Override
    public boolean isExternalLoggerEnabled()
    {
        // Checked on every call, so setting or clearing the writer takes effect at the next line.
        return null != DriverManager.getLogWriter();
    }

    @Override
    public void logDebugExternal(String message)
    {
        logExternal(LogLevel.DEBUG, message);
    }

    @Override
    public void logInfoExternal(String message)
    {
        logExternal(LogLevel.INFO, message);
    }

    /**
     * Writes a line to DriverManager's log writer, when there is one, and to this log.
     */
    private void logExternal(LogLevel level, String message)
    {
        if (isExternalLoggerEnabled())
        {
            // The log name prefixes the line so connections sharing one writer can be told apart.
            DriverManager.println(m_name + " " + level + " " + message);
        }
        // Runs with or without a writer; this log's own level decides what it keeps.
        log(level, message);
    }
}
