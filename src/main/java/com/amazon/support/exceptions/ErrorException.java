package com.amazon.support.exceptions;

import com.amazon.support.MessageSource;

/**
 * The checked exception of the driver's layers. It carries the component id and message key of its
 * text with the key's parameters, a SQLSTATE and an ExceptionType that decides which
 * SQLException it becomes. The text is resolved through the default MessageSource.
 * <p>
 * No constructor sets a cause, so callers may call initCause once.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every error built without parameters; an empty array has no element to change.
     */
    private static final String[] NO_PARAMS = new String[0];

    private final String m_sqlState;

    private final int m_componentId;

    private final String m_messageKey;

    private final String[] m_params;

    private final ExceptionType m_exceptionType;

    /**
     * Creates an error without parameters.
     *
     * @param state       The diagnostic state, which gives the SQLSTATE.
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     */
    public ErrorException(DiagState state, int componentId, String messageKey)
    {
        this(state, componentId, messageKey, null);
    }

    /**
     * Creates an error.
     *
     * @param state       The diagnostic state, which gives the SQLSTATE.
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message; may be null.
     */
    public ErrorException(DiagState state, int componentId, String messageKey, String[] params)
    {
        // The state must not be null, since its SQLSTATE is read here.
        this(state.getSqlState(), componentId, messageKey, params, ExceptionType.DEFAULT);
    }

    /**
     * Creates an error with a given SQLSTATE and type.
     *
     * @param sqlState    The SQLSTATE; null gives the general error state HY000.
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message; may be null.
     * @param type        The kind of SQLException the error becomes; null gives DEFAULT.
     */
    public ErrorException(String sqlState, int componentId, String messageKey, String[] params, ExceptionType type)
    {
        m_sqlState = (null == sqlState) ? DiagState.DIAG_GENERAL_ERROR.getSqlState() : sqlState;
        m_componentId = componentId;
        m_messageKey = messageKey;
        // Copied, so a later change to the caller's array does not change the message; m_params is
        // never null.
        m_params = (null == params) ? NO_PARAMS : params.clone();
        m_exceptionType = (null == type) ? ExceptionType.DEFAULT : type;
    }

    /**
     * @return "[vendor](component id) text", resolved through the default MessageSource.
     */
    @Override
    public String getMessage()
    {
        // Resolved on each call rather than stored, so the text follows the current default
        // MessageSource. The cast passes the array itself as the varargs array, one parameter per
        // element.
        return MessageSource.getDefault().loadMessage(m_componentId, m_messageKey, (Object[]) m_params);
    }

    public String getSQLState()
    {
        return m_sqlState;
    }

    public ExceptionType getExceptionType()
    {
        return m_exceptionType;
    }

    public String getMessageKey()
    {
        return m_messageKey;
    }

}
