package com.amazon.support;

/**
 * A warning posted to a connection or a statement. It is either keyed (component id, message key
 * and parameters, resolved like an error's text) or carries a text the server sent.
 */
public class Warning
{
    private final WarningCode m_code;

    private final int m_componentId;

    /**
     * The message key; null for a warning built from a server text.
     */
    private final String m_messageKey;

    private final String[] m_params;

    /**
     * The server text; null for a keyed warning.
     */
    private final String m_message;

    /**
     * Creates a keyed warning.
     *
     * @param code        The warning code, which gives the SQLSTATE.
     * @param componentId The component whose message file holds the key.
     * @param messageKey  The message key.
     * @param params      The parameters of the message.
     */
    public Warning(WarningCode code, int componentId, String messageKey, String... params)
    {
        m_code = code;
        m_componentId = componentId;
        m_messageKey = messageKey;
        // The array is cloned so later changes to the caller's array do not change the text. A
        // null array counts as no parameters.
        m_params = (null == params) ? new String[0] : params.clone();
        m_message = null;
    }

    /**
     * Creates a warning from a ready text, such as a notice the server sent.
     *
     * @param code            The warning code, which gives the SQLSTATE.
     * @param message         The text.
     * @param nativeErrorCode The vendor's error code; 0 when there is none.
     * @param rowNumber       The row the warning is about; not kept (the server does not send one).
     * @param columnNumber    The column the warning is about; not kept (the server does not send one).
     */
    public Warning(WarningCode code, String message, int nativeErrorCode, long rowNumber, int columnNumber)
    {
        m_code = code;
        m_componentId = 0;
        m_messageKey = null;
        // The null message key alone marks a server-text warning; getMessage checks only that.
        m_params = null;
        m_message = message;
    }

    /**
     * @return The text of the warning: "[vendor](component id) text" for a keyed warning, the
     *         text itself otherwise.
     */
    public String getMessage()
    {
        // Server-text warnings return their text as is, with no vendor or component prefix.
        if (null == m_messageKey)
        {
            return m_message;
        }
        // The text is resolved on every call through the current default source, so a vendor name
        // set later still shows. The cast makes the strings themselves the parameters, not one
        // array parameter.
        return MessageSource.getDefault().loadMessage(m_componentId, m_messageKey, (Object[]) m_params);
    }

    public String getSQLState()
    {
        return m_code.getSQLState();
    }

    /**
     * @return The message key, or null for a warning built from a server text.
     */
    public String getMessageKey()
    {
        return m_messageKey;
    }

}
