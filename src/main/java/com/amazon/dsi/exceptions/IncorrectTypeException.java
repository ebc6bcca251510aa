package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

/**
 * Thrown when a value is read or written as a type it does not have (SQLSTATE HY000).
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message.
     */
    public IncorrectTypeException(int componentId, String messageKey, String... params)
    {
        // DATA type makes ExceptionConverter produce a SQLDataException, even though HY000 is a
        // general state.
        super("HY000", componentId, messageKey, params, ExceptionType.DATA);
    }
}
