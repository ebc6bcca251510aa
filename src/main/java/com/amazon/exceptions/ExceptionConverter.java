package com.amazon.exceptions;

import com.amazon.support.IWarningListener;
import com.amazon.support.MessageSource;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientException;
import java.sql.SQLTimeoutException;

/**
 * Turns the driver's errors into java.sql exceptions. The ExceptionType picks the class:
 * DEFAULT SQLException, NON_TRANSIENT SQLNonTransientException, DATA SQLDataException, TIME_OUT
 * SQLTimeoutException; a DEFAULT or NON_TRANSIENT error of SQLSTATE class 0A (feature not
 * supported) becomes a SQLFeatureNotSupportedException.
 */
public class ExceptionConverter
{
    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    private ExceptionConverter()
    {
    }

    /**
     * @return The converter.
     */
    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    /**
     * Converts an ErrorException, keeping its message and SQLSTATE and making it the cause.
     *
     * @param e The error.
     *
     * @return The SQLException.
     */
    public SQLException toSQLException(ErrorException e)
    {
        // The vendor code is always 0 here; the ErrorException becomes the cause, so its stack
        // trace stays reachable.
        SQLException ex = create(e.getExceptionType(), e.getMessage(), e.getSQLState(), 0);
        ex.initCause(e);
        return ex;
    }

    /**
     * Creates the SQLException of a JDBC-layer message key (component 1), with the SQLSTATE of
     * the key.
     *
     * @param key      The message key.
     * @param listener The warning listener of the object that fails; may be null. Not used: the
     *                 error is thrown, not posted.
     * @param type     The kind of SQLException.
     * @param params   The parameters of the message.
     *
     * @return The SQLException.
     */
    public SQLException toSQLException(JDBCMessageKey key, IWarningListener listener, ExceptionType type, String... params)
    {
        // The cast passes the parameters as the varargs array itself, one message argument each.
        String message = MessageSource.getDefault().loadMessage(JDBCMessageKey.COMPONENT_ID, key.name(), (Object[]) params);
        return create(type, message, key.getSQLState(), 0);
    }

    /**
     * Creates a SQLException from a ready message.
     *
     * @param state   The SQLSTATE.
     * @param message The message.
     * @param code    The vendor's error code.
     * @param type    The kind of SQLException.
     *
     * @return The SQLException.
     */
    public SQLException toSQLException(String state, String message, int code, ExceptionType type)
    {
        return create(type, message, state, code);
    }

    private static SQLException create(ExceptionType type, String message, String state, int code)
    {
        // DATA and TIME_OUT are checked first, so they win even for a 0A SQLSTATE.
        if (ExceptionType.DATA == type)
        {
            return new SQLDataException(message, state, code);
        }
        if (ExceptionType.TIME_OUT == type)
        {
            return new SQLTimeoutException(message, state, code);
        }
        // This is checked before NON_TRANSIENT, so a NON_TRANSIENT 0A error becomes a
        // SQLFeatureNotSupportedException, itself a SQLNonTransientException subclass. A null
        // state skips this check.
        if (null != state && state.startsWith("0A"))
        {
            return new SQLFeatureNotSupportedException(message, state, code);
        }
        if (ExceptionType.NON_TRANSIENT == type)
        {
            return new SQLNonTransientException(message, state, code);
        }
        return new SQLException(message, state, code);
    }
}
