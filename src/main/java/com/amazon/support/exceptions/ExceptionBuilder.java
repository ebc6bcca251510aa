package com.amazon.support.exceptions;

/**
 * Builds the ErrorExceptions of one component. Unless a Throwable is passed as the cause, the
 * exceptions returned have no cause, so the caller may set one with initCause.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    /**
     * @param componentId The component whose message file holds the keys passed to this builder.
     */
    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    /**
     * Creates a general error (SQLSTATE HY000).
     *
     * @param key    The message key.
     * @param params The parameters of the message.
     *
     * @return The error, without a cause.
     */
    public ErrorException createGeneralException(String key, String... params)
    {
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, key, params);
    }

    /**
     * Creates a general error of the given type.
     *
     * @param key  The message key.
     * @param type The kind of SQLException the error becomes.
     *
     * @return The error, without a cause.
     */
    public ErrorException createGeneralException(String key, ExceptionType type)
    {
        // No parameters: the null array becomes the shared empty one.
        return new ErrorException(DiagState.DIAG_GENERAL_ERROR.getSqlState(), m_componentId, key, null, type);
    }

    /**
     * Creates a general error caused by a Throwable, whose message becomes the parameter.
     *
     * @param key   The message key.
     * @param cause The cause; may be null, then the error has no cause and no parameter.
     *
     * @return The error.
     */
    public ErrorException createGeneralException(String key, Throwable cause)
    {
        // With a null cause, the null message picks the branch without a parameter. A cause whose
        // message is null also gives no parameter, but it still becomes the cause.
        return createGeneralException(key, (null == cause) ? null : cause.getMessage(), cause);
    }

    /**
     * Creates a general error caused by a Throwable, whose message becomes the parameter.
     *
     * @param key   The message key, as the constant of a message-key enum.
     * @param cause The cause; may be null.
     *
     * @return The error.
     */
    public ErrorException createGeneralException(Enum<?> key, Throwable cause)
    {
        // The constant's name is the message key; a null key throws NullPointerException here.
        return createGeneralException(key.name(), cause);
    }

    /**
     * Creates a general error with one parameter and a cause.
     *
     * @param key     The message key.
     * @param message The parameter of the message; null gives none.
     * @param cause   The cause; may be null, then the error has no cause.
     *
     * @return The error.
     */
    public ErrorException createGeneralException(String key, String message, Throwable cause)
    {
        // Both calls pick the varargs overload, since a String matches no other one; the one
        // without a message gets an empty array.
        ErrorException err = (null == message) ? createGeneralException(key) : createGeneralException(key, message);
        if (null != cause)
        {
            // initCause succeeds only once; the error was just built without a cause, so this call
            // cannot fail for that reason.
            err.initCause(cause);
        }
        return err;
    }

    /**
     * Creates an error with its own SQLSTATE, e.g. the code a server sent.
     *
     * @param sqlState The SQLSTATE; null gives HY000.
     * @param key      The message key.
     * @param params   The parameters of the message; may be null.
     * @param type     The kind of SQLException the error becomes.
     *
     * @return The error, without a cause.
     */
    public ErrorException createCustomException(String sqlState, String key, String[] params, ExceptionType type)
    {
        return new ErrorException(sqlState, m_componentId, key, params, type);
    }
}
