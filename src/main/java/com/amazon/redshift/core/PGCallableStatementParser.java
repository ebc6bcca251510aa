package com.amazon.redshift.core;

import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;

/**
 * Translates the JDBC call escape, {call f(?, ...)} or {? = call f(?, ...)}, into the server's
 * SELECT * FROM f($1, ...), the $n numbering only the input parameters.
 */
public class PGCallableStatementParser
{
    private boolean m_isReturnParameter;

    private String m_result;

    /**
     * Translates a call escape; the braces may be left out.
     *
     * @param sql The call escape.
     * @throws ErrorException When the text is not a call escape.
     */
    public void Translate(String sql) throws ErrorException
    {
        String text = sql.trim();
        if (text.startsWith("{") && text.endsWith("}"))
        {
            text = text.substring(1, text.length() - 1).trim();
        }
        // Only the leading '?' is dropped, so it is never numbered. A '?' not followed by '='
        // empties the text, and the check below then throws.
        m_isReturnParameter = text.startsWith("?");
        if (m_isReturnParameter)
        {
            text = text.substring(1).trim();
            text = text.startsWith("=") ? text.substring(1).trim() : "";
        }
        int open = text.indexOf('(');
        // Passing this check puts any '(' after "call" and its whitespace, so substring(4, open)
        // below is valid.
        if (!text.regionMatches(true, 0, "call", 0, 4) || 5 > text.length()
            || !Character.isWhitespace(text.charAt(4))
            || (0 <= open && !text.endsWith(")")))
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_PROCEDURE_PARSE_ERROR.name(), sql);
        }
        String name = (0 > open) ? text.substring(4).trim() : text.substring(4, open).trim();
        String args = (0 > open) ? "" : text.substring(open + 1, text.length() - 1);
        // An empty name, as in "call ()", is rejected.
        if (0 == name.length())
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_PROCEDURE_PARSE_ERROR.name(), sql);
        }
        // Example: "{? = call f(?, ?)}" gives "SELECT * FROM f($1, $2)", and "{call p}" gives
        // "SELECT * FROM p()".
        m_result = "SELECT * FROM " + name + "(" + PGScalarFunctionParser.toNumberedParameters(args) + ")";
    }

    /**
     * @return True when the call has a leading return parameter ({? = call ...}).
     */
    public boolean isReturnParameter()
    {
        return m_isReturnParameter;
    }

    /**
     * @return The translated statement, or null before a successful Translate.
     */
    public String getResult()
    {
        return m_result;
    }
}
