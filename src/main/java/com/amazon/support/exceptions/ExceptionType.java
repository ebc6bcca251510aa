package com.amazon.support.exceptions;

/**
 * The kinds of errors; each one is turned into its own subclass of java.sql.SQLException.
 */
public enum ExceptionType
{
    /** A plain SQLException. */
    DEFAULT,

    /** A SQLNonTransientException: retrying the same call fails again. */
    NON_TRANSIENT,

    /** A SQLDataException: a value was wrong or could not be converted. */
    DATA,

    /** A SQLTimeoutException: a time limit ran out. */
    TIME_OUT
}
