package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

/**
 * Thrown when a SQL text cannot be parsed (SQLSTATE 42000).
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message.
     */
    public ParsingException(int componentId, String messageKey, String... params)
    {
        // DEFAULT type gives a plain SQLException; 42000 is the SQLSTATE for syntax error or
        // access rule violation.
        super("42000", componentId, messageKey, params, ExceptionType.DEFAULT);
    }
}
