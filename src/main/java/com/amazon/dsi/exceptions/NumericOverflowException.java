package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

/**
 * Thrown when a number does not fit in the type it is converted to (SQLSTATE 22003).
 */
public class NumericOverflowException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message.
     */
    public NumericOverflowException(int componentId, String messageKey, String... params)
    {
        // DATA type gives a SQLDataException; 22003 is numeric value out of range in SQLSTATE
        // class 22.
        super("22003", componentId, messageKey, params, ExceptionType.DATA);
    }
}
