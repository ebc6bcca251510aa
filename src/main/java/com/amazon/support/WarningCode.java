package com.amazon.support;

/**
 * The kinds of warnings, each with its SQLSTATE.
 */
public enum WarningCode
{
    /**
     * SQLSTATE class 01 is a warning; subclass 000 means no specific subclass.
     */
    GENERAL_WARNING("01000");

    private final String m_sqlState;

    WarningCode(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /**
     * @return The SQLSTATE of the warning.
     */
    public String getSQLState()
    {
        return m_sqlState;
    }
}
