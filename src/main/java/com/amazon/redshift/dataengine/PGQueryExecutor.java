package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.FieldDescription;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.core.PGScalarFunctionParser;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.ParameterMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one statement: directly (a plain Statement), or as a server prepared statement that is
 * prepared once and executed with each set of parameters.
 */
public class PGQueryExecutor implements IQueryExecutor
{
    private final String m_query;

    private final PGClient m_client;

    private final ILogger m_log;

    private final PGJDBCStatement m_statement;

    /**
     * The prepared statement's context; null for direct execution.
     */
    private PGMessagingContext m_preparedContext;

    /**
     * The context of the last direct execution.
     */
    private PGMessagingContext m_directContext;

    private final ArrayList<ParameterMetadata> m_parameters = new ArrayList<ParameterMetadata>();

    /**
     * The columns of the prepared statement's result; null when it returns no rows or is not prepared.
     */
    private List<ColumnMetadata> m_resultColumns;

    /**
     * 1 when the first parameter is the return value of a call, which is not sent; else 0.
     */
    private int m_inputOffset;

    /**
     * The results of the last execution: IResultSet or Long (a row count).
     */
    private final List<Object> m_results = new ArrayList<Object>();

    private int m_resultIndex = -1;

    /**
     * Prepares the statement on the server unless it is executed directly.
     *
     * @param query             The statement, its escapes already translated.
     * @param client            The connection's client.
     * @param log               The log.
     * @param isDirectExecution True for a plain Statement: no parameters, nothing prepared.
     * @param statement         The statement giving fetch size, max rows and warning listener.
     * @param socketTimeoutMS   The socket timeout (the client applies the connection's).
     * @throws ErrorException When the server cannot prepare the statement.
     */
    public PGQueryExecutor(String query, PGClient client, ILogger log, boolean isDirectExecution, PGJDBCStatement statement,
        int socketTimeoutMS) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, query);
        m_client = client;
        m_log = log;
        m_statement = statement;
        // Only a prepared statement has its placeholders renumbered; a direct query goes to the
        // server exactly as given.
        m_query = isDirectExecution ? query : PGScalarFunctionParser.toNumberedParameters(query);
        if (isDirectExecution)
        {
            return;
        }
        // The statement is prepared once here, and every later execute reuses this context.
        m_preparedContext = client.prepareStatement(m_query, statement.getWarningListener(), false);
        RowDescription description = m_preparedContext.getRowDescription();
        if (null != description)
        {
            m_resultColumns = PGResultSet.getColumns(description, m_preparedContext.m_columnsIsNullResultSet,
                statement.getConnection().getConnectionSettings().m_unknownLength);
        }
        if (statement.isCallableStatement() && statement.hasReturnQuestionMark())
        {
            // The return value is the first column of the call's result.
            FieldDescription[] fields = (null == description) ? null : description.getFieldDescriptions();
            // When the call's result has no columns, the return parameter is typed from OID 0 and
            // modifier -1.
            TypeMetadata type = (null == fields || 0 == fields.length)
                ? PGDataTypeUtilities.getTypeMetadata(0, -1, Integer.MAX_VALUE)
                : PGDataTypeUtilities.getTypeMetadata(fields[0].getDataTypeOID(), fields[0].getTypeModifier(), Integer.MAX_VALUE);
            m_parameters.add(new ParameterMetadata(1, ParameterType.OUTPUT, type, ParameterMetaData.parameterNullableUnknown));
            // From here on, the supplied values hold the return parameter at index 0, which encode
            // skips.
            m_inputOffset = 1;
        }
        for (ParameterMetadata parameter : m_preparedContext.m_parameterMetadata)
        {
            // Each server parameter moves up by one behind the return parameter, e.g. server
            // parameter 1 is reported as 2.
            m_parameters.add(0 == m_inputOffset ? parameter : new ParameterMetadata(parameter.getParameterIndex() + 1,
                parameter.getParameterType(), parameter.getTypeMetadata(), parameter.getNullable()));
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getParameterMetadata()
    {
        return m_parameters;
    }

    @Override
    public List<ColumnMetadata> getResultColumns()
    {
        return m_resultColumns;
    }

    @Override
    public void execute(List<DataWrapper[]> parameterSets) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, m_query);
        // Closes the result sets and the direct context of the previous execution before a new one
        // starts.
        clearResults();
        int fetchSize = m_statement.getFetchSize();
        int maxRows = m_statement.getMaxRows();
        int unknownLength = m_statement.getConnection().getConnectionSettings().m_unknownLength;
        if (null == m_preparedContext)
        {
            m_directContext = m_client.directExecuteExtraMetadata(m_query, fetchSize, maxRows, m_statement.getWarningListener(), false);
            try
            {
                addResult(m_directContext, unknownLength, maxRows);
            }
            catch (ErrorException e)
            {
                // A failure keeps no partial results, so moveToNextResult then finds nothing.
                clearResults();
                throw e;
            }
            return;
        }
        // A null or empty list of sets runs the statement once with no values.
        int count = (null == parameterSets) ? 0 : parameterSets.size();
        try
        {
            // One set or none gives a single execution whose result may be rows; two or more sets
            // are sent as one batch and give row counts only.
            if (1 >= count)
            {
                m_client.executePreparedStatement(m_preparedContext, fetchSize, maxRows, false,
                    encode(0 == count ? null : parameterSets.get(0)));
                addResult(m_preparedContext, unknownLength, maxRows);
            }
            else
            {
                byte[][][] batch = new byte[count][][];
                for (int i = 0; i < count; i++)
                {
                    batch[i] = encode(parameterSets.get(i));
                }
                m_client.executePreparedStatementParameterSets(m_preparedContext, 0, batch);
                for (int i = 0; i < count; i++)
                {
                    // Each set is recorded with the context's row count, raised to 0 when it is
                    // negative.
                    m_results.add(Math.max(0L, m_preparedContext.getRowCount()));
                }
                // A batch keeps no rows, so its context is closed at once.
                m_preparedContext.close();
            }
        }
        catch (ErrorException e)
        {
            clearResults();
            // Drops the rest of the failed answer; the statement stays prepared on the server.
            m_preparedContext.close();
            throw e;
        }
    }

    @Override
    public boolean moveToNextResult() throws ErrorException
    {
        // Moving on closes the current result set. The index starts at -1, so the first call moves
        // to result 0.
        if (0 <= m_resultIndex && m_resultIndex < m_results.size() && m_results.get(m_resultIndex) instanceof IResultSet)
        {
            ((IResultSet) m_results.get(m_resultIndex)).close();
        }
        // The index grows on every call, so calls past the end keep returning false.
        return ++m_resultIndex < m_results.size();
    }

    @Override
    public IResultSet getResultSet()
    {
        Object result = getCurrent();
        return (result instanceof IResultSet) ? (IResultSet) result : null;
    }

    @Override
    public long getRowCount()
    {
        Object result = getCurrent();
        // -1 when the current result is a result set, or when there is none.
        return (result instanceof Long) ? (Long) result : -1;
    }

    @Override
    public void cancelExecute() throws ErrorException
    {
        m_client.cancelQuery();
    }

    @Override
    public void close()
    {
        clearResults();
        // Only a prepared statement has a named statement on the server to close.
        if (null != m_preparedContext)
        {
            m_preparedContext.close();
            try
            {
                m_client.closeServerNamedStatement(m_preparedContext, m_statement.getWarningListener());
            }
            catch (ErrorException e)
            {
                // A failure to close the server statement is only logged, so close never throws.
                LogUtilities.logDebug(e, m_log);
            }
            // With the context null, a second close does nothing on the server.
            m_preparedContext = null;
        }
    }

    /**
     * Adds the result of an execution: its rows when it has a row description, else its row count.
     */
    private void addResult(PGMessagingContext context, int unknownLength, int maxRows) throws ErrorException
    {
        RowDescription description = context.getRowDescription();
        if (null != description)
        {
            // The result set takes over the context and closes it when it is done, so
            // ReadyForQuery is not awaited here.
            m_results.add(new PGResultSet(context, description, unknownLength, maxRows));
            return;
        }
        m_results.add(Math.max(0L, context.getRowCount()));
        // An auto-commit statement is committed at the Sync: wait for its ReadyForQuery.
        context.getReadyForQuery();
        context.close();
    }

    /**
     * @return The parameter values of one set as text, leaving out a call's return parameter.
     */
    private byte[][] encode(DataWrapper[] parameters) throws ErrorException
    {
        if (null == parameters)
        {
            return null;
        }
        // Sends at most as many values as there are parameters, less the return parameter.
        // Example: 4 values, 4 parameters, offset 1 gives 3 values, taken from parameters[1..3].
        byte[][] values = new byte[Math.max(0, Math.min(parameters.length, m_parameters.size()) - m_inputOffset)][];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = PGDataTypeUtilities.encode(parameters[i + m_inputOffset]);
        }
        return values;
    }

    private Object getCurrent()
    {
        return (0 <= m_resultIndex && m_resultIndex < m_results.size()) ? m_results.get(m_resultIndex) : null;
    }

    /**
     * Closes the results of the last execution.
     */
    private void clearResults()
    {
        for (Object result : m_results)
        {
            if (result instanceof IResultSet)
            {
                ((IResultSet) result).close();
            }
        }
        m_results.clear();
        m_resultIndex = -1;
        // The direct context is closed only after its result sets, which read from it.
        if (null != m_directContext)
        {
            m_directContext.close();
            m_directContext = null;
        }
    }
}
