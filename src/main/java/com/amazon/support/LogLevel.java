package com.amazon.support;

/**
 * The levels of a log, from the one that writes nothing to the one that writes everything.
 */
public enum LogLevel
{
    /**
     * Order is meaningful: LogUtilities compares ordinals, so each later constant lets more
     * messages through.
     */
    OFF,
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE
}
