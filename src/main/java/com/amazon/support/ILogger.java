package com.amazon.support;

import java.util.Locale;

/**
 * A log that messages are written to at a level. Messages below the log's level are dropped.
 */
public interface ILogger
{
    /**
     * @return True when the log writes anything, that is when its level is not OFF.
     */
    boolean isEnabled();

    /**
     * @return The level of the log.
     */
    LogLevel getLogLevel();

    /**
     * Sets the level of the log.
     *
     * @param level The new level.
     */
    void setLogLevel(LogLevel level);

    /**
     * Sets the locale that messages are written in.
     *
     * @param locale The locale.
     */
    void setLocale(Locale locale);

    /**
     * Writes a message at the given level, when the log's level allows it.
     *
     * @param level   The level of the message.
     * @param message The message.
     */
    void log(LogLevel level, String message);
}
