package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.jdbc.common.SCallableStatement;
import com.amazon.jdbc.common.SConnection;
import com.amazon.redshift.core.PGDSIOverrideHelper;
import com.amazon.redshift.core.PGJDBCStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The driver's JDBC 4.1 callable statement. The call escape is rewritten into a query: the value
 * of a leading return parameter ({? = call f(?)}) is the first column of the first row it gives,
 * and a call without one gives the function's rows as its result set.
 */
public class PGJDBC41CallableStatement extends SCallableStatement
{
    private final PGJDBCStatement m_pgStatement;

    /**
     * The value of the return parameter, read once after each execution.
     */
    private DataWrapper m_returnValue;

    public PGJDBC41CallableStatement(String sql, PGJDBCStatement statement, SConnection parent, int concurrency) throws SQLException
    {
        super(sql, statement, parent, concurrency);
        // Kept with its own type so checkParameterIndex can ask whether the call has a leading
        // return parameter.
        m_pgStatement = statement;
    }

    /**
     * Checks the registrations, and the type registered for the return parameter, then runs the
     * call.
     */
    @Override
    public boolean execute() throws SQLException
    {
        checkOpen();
        if (!m_parameterMetadata.isEmpty())
        {
            PGDSIOverrideHelper.execute(m_parameterMetadata, m_parameterRegistered, m_log, m_warningListener,
                m_parameterMetadata.get(0), m_registeredType);
        }
        // Clearing the cached value makes getOutputValue read this execution's result set, not the
        // previous one.
        m_returnValue = null;
        return super.execute();
    }

    @Override
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException
    {
        checkOpen();
        checkParameterIndex(index);
        PGDSIOverrideHelper.registerOutParameter(index, sqlType, scale, m_warningListener, m_parameterTypes,
            m_parameterScale, m_registeredType, m_parameterMetadata);
        // The type registered last is the one execute and getOutputValue use for the return
        // parameter.
        m_registeredType = sqlType;
        // JDBC indexes start at 1, the registration list at 0.
        m_parameterRegistered.set(index - 1, Boolean.TRUE);
    }

    @Override
    protected void checkParameterIndex(int index) throws SQLException
    {
        // The helper adds the return parameter's slot itself.
        int count = m_parameterMetadata.size() - (m_pgStatement.hasReturnQuestionMark() ? 1 : 0);
        PGDSIOverrideHelper.checkValidParameterIndex(count, index, m_pgStatement, m_warningListener);
    }

    @Override
    protected DataWrapper getOutputValue(int index) throws SQLException
    {
        // Only index 1, the return parameter, has a value; any other index gives null.
        if (1 != index)
        {
            return null;
        }
        if (null == m_returnValue)
        {
            ResultSet resultSet = getResultSet();
            m_returnValue = PGDSIOverrideHelper.getOutputParameterValue(
                index, resultSet, m_registeredType, m_parameterMetadata, NOT_REGISTERED);
            // wasNull refers to the column just read, so a SQL NULL is marked on the wrapper and
            // keeps its type.
            if (null != m_returnValue && resultSet.wasNull())
            {
                m_returnValue.setNull(m_returnValue.getType());
            }
        }
        return m_returnValue;
    }
}
