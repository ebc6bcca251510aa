package com.amazon.redshift.client;

import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

/**
 * Turns severities into comparable levels, so that server notices below the level of the
 * FilterLevel setting can be dropped. A higher level is more severe.
 */
public class FilterUtilities
{
    private static final String LEVELS = "DEBUG, LOG, INFO, NOTICE, WARNING, ERROR, FATAL, PANIC";

    /**
     * Gives the level of a FilterLevel setting value.
     *
     * @param filterLevel A severity name (DEBUG, DEBUG1 to DEBUG5, LOG, INFO, NOTICE, WARNING,
     *                    ERROR, FATAL, PANIC; any case); null means NOTICE.
     * @return The level.
     * @throws ErrorException When the value names no severity.
     */
    public static int translateLevel(String filterLevel) throws ErrorException
    {
        String name = (null == filterLevel) ? "NOTICE" : filterLevel.trim().toUpperCase();
        // The Severity enum has a single DEBUG, so DEBUG1 to DEBUG5 all get level 1. Without this,
        // valueOf would reject them.
        if (name.matches("DEBUG[1-5]"))
        {
            name = "DEBUG";
        }
        try
        {
            // valueOf matches exact, case-sensitive names, hence the trim and upper-casing above:
            // " warning" becomes WARNING.
            return translateLevel(ErrorResponse.Severity.valueOf(name));
        }
        catch (IllegalArgumentException ex)
        {
            // The message lists LEVELS as the accepted values. It omits the DEBUG1 to DEBUG5 forms
            // that are also accepted.
            throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101, PGJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(),
                new String[] { "FilterLevel", LEVELS });
        }
    }

    /**
     * Gives the level of a server message's severity, to compare with the level of
     * {@link #translateLevel(String)}: a notice is kept when its level is at least the filter level.
     *
     * @param severity The translated severity; null is taken as NOTICE.
     * @return The level, from 1 (DEBUG) to 8 (PANIC).
     */
    public static int translateLevel(ErrorResponse.Severity severity)
    {
        if (null == severity)
        {
            severity = ErrorResponse.Severity.NOTICE;
        }
        switch (severity)
        {
            case DEBUG:
                return 1;
            case LOG:
                return 2;
            case INFO:
                return 3;
            case NOTICE:
                return 4;
            case WARNING:
                return 5;
            case ERROR:
                return 6;
            case FATAL:
                return 7;
            // PANIC and any later constant share the top level; severity is never null here.
            default:
                return 8;
        }
    }
}
