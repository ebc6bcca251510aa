package com.amazon.exceptions;

/**
 * The message keys of the JDBC layer (component 1), each with the SQLSTATE of its error. The texts
 * are in com/amazon/exceptions/messages.properties.
 */
public enum JDBCMessageKey
{
    /**
     * ExceptionConverter looks messages up by the constant's name, so renaming a constant needs
     * the same rename in messages.properties.
     */
    CONNECTION_CLOSED("08003"),
    INVALID_PARAM_INDEX("07009"),
    INVALID_SCALE("HY104"),
    INVALID_REGISTER_TYPE("HY000"),
    INVALID_PARAM_TYPE("HY004"),
    NOT_OUTPUT_REGISTERED("HY000"),
    REQUIRED_SETTING_MISSING("HY000"),
    LICENSE_FILE_NOT_FOUND("HY000"),
    LICENSE_FILE_UNREADABLE("HY000"),
    STATEMENT_CLOSED("HY010"),
    RESULTSET_CLOSED("HY010"),
    INVALID_COLUMN_INDEX("07009"),
    INVALID_COLUMN_NAME("42S22"),
    CONVERSION_NOT_SUPPORTED("07006"),
    INVALID_VALUE_CONVERSION("22018"),
    NO_RESULTSET("HY000"),
    RESULTSET_RETURNED("HY000"),
    NO_CURRENT_ROW("24000"),
    PARAMETER_NOT_SET("07002"),
    /**
     * 0A000 makes ExceptionConverter produce a SQLFeatureNotSupportedException for DEFAULT or
     * NON_TRANSIENT errors.
     */
    NOT_SUPPORTED("0A000"),
    SAVEPOINT_AUTO_COMMIT("25000"),
    INVALID_SAVEPOINT("3B001"),
    SAVEPOINT_KIND("HY000");

    /**
     * The id of the component whose message file holds these keys.
     */
    public static final int COMPONENT_ID = 1;

    private final String m_sqlState;

    JDBCMessageKey(String sqlState)
    {
        m_sqlState = sqlState;
    }

    /**
     * @return The SQLSTATE of the errors raised with this key.
     */
    public String getSQLState()
    {
        return m_sqlState;
    }
}
