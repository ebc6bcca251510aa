package com.amazon.support.exceptions;

/**
 * The diagnostic states of errors raised by the driver itself, each with its SQLSTATE.
 */
public enum DiagState
{
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_COMM_LINK_FAILURE("08S01");

    /**
     * A five-character SQLSTATE; class 08 marks a lost connection, HY000 a general error.
     */
    private final String m_sqlState;

    DiagState(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /**
     * @return The SQLSTATE of the state.
     */
    public String getSqlState()
    {
        return m_sqlState;
    }
}
