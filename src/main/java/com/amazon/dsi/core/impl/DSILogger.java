package com.amazon.dsi.core.impl;

import com.amazon.support.ILogger;
import com.amazon.support.LogLevel;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A log written through java.util.logging under its name. Its level starts at OFF; setLogLevel
 * sets it and the java.util.logging level of the named logger.
 */
public class DSILogger implements ILogger
{
    private final Logger m_logger;

    /**
     * Starts at OFF, so nothing is written until setLogLevel is called. Volatile so a level set on
     * one thread is seen by the threads that log.
     */
    private volatile LogLevel m_level = LogLevel.OFF;

    /**
     * @param logName The java.util.logging name of the log.
     */
    public DSILogger(String logName)
    {
        m_logger = Logger.getLogger(logName);
    }

    @Override
    public boolean isEnabled()
    {
        return LogLevel.OFF != m_level;
    }

    @Override
    public LogLevel getLogLevel()
    {
        return m_level;
    }

    @Override
    public void setLogLevel(LogLevel level)
    {
        // A null level becomes OFF, so toJulLevel never switches on null.
        m_level = (null == level) ? LogLevel.OFF : level;
        m_logger.setLevel(toJulLevel(m_level));
    }

    @Override
    public void setLocale(Locale locale)
    {
        // The messages are written in English only; the locale changes nothing.
    }

    @Override
    public void log(LogLevel level, String message)
    {
        // A message passes when its level is declared no later in LogLevel than the current level.
        // OFF messages are never written.
        if (LogLevel.OFF != level && level.compareTo(m_level) <= 0)
        {
            // The logger's name is given as the source class and null as the method, so
            // java.util.logging does not look up the caller.
            m_logger.logp(toJulLevel(level), m_logger.getName(), null, message);
        }
    }

    /**
     * @return The java.util.logging level that matches a log level.
     */
    private static Level toJulLevel(LogLevel level)
    {
        // FATAL and ERROR both map to SEVERE. Any other level, such as OFF, maps to Level.OFF.
        switch (level)
        {
            case FATAL:
            case ERROR:
                return Level.SEVERE;
            case WARNING:
                return Level.WARNING;
            case INFO:
                return Level.INFO;
            case DEBUG:
                return Level.FINE;
            case TRACE:
                return Level.FINEST;
            default:
                return Level.OFF;
        }
    }
}
