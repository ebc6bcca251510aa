package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

/**
 * Thrown when the authentication settings of a connection are wrong or incomplete (SQLSTATE 28000).
 */
public class BadAuthException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message.
     */
    public BadAuthException(int componentId, String messageKey, String... params)
    {
        // NON_TRANSIENT type: ExceptionConverter makes a SQLNonTransientException, meaning a retry
        // with the same settings fails again.
        super("28000", componentId, messageKey, params, ExceptionType.NON_TRANSIENT);
    }
}
