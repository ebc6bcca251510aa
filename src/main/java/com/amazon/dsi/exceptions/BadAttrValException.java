package com.amazon.dsi.exceptions;

import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

/**
 * Thrown when a setting or attribute is given a value it does not accept (SQLSTATE HY024).
 */
public class BadAttrValException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message.
     */
    public BadAttrValException(int componentId, String messageKey, String... params)
    {
        // DEFAULT type: ExceptionConverter makes a plain SQLException, since HY024 is not in the
        // 0A class.
        super("HY024", componentId, messageKey, params, ExceptionType.DEFAULT);
    }
}
