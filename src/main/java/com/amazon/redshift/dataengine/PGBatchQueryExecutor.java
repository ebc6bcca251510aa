package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.core.PGScalarFunctionParser;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs several statements (the pieces of a multi-statement text, or a Statement batch) in one
 * atomic exchange with the server. Their results, in order, are read as they are reached.
 */
public class PGBatchQueryExecutor implements IQueryExecutor
{
    private final List<String> m_queries;

    private final PGClient m_client;

    private final ILogger m_log;

    private final PGJDBCStatement m_statement;

    /**
     * One context a statement of the last execution.
     */
    private List<PGMessagingContext> m_contexts = new ArrayList<PGMessagingContext>();

    /**
     * -1 means before the first result; moveToNextResult increments before reading.
     */
    private int m_resultIndex = -1;

    private IResultSet m_resultSet;

    /**
     * -1 means the current result has no update count: none has been reached yet, or it is a
     * result set.
     */
    private long m_rowCount = -1;

    private int m_maxRows;

    /**
     * @param originalQuery     The multi-statement text; null for a Statement batch.
     * @param queries           The statements, in order.
     * @param client            The connection's client.
     * @param log               The log.
     * @param isDirectExecution True for a plain Statement.
     * @param statement         The statement giving fetch size, max rows and warning listener.
     * @param socketTimeoutMS   The socket timeout (the client applies the connection's).
     * @param isBatch           True for a Statement batch, whose escapes are translated here.
     * @throws ErrorException When an unload statement of a batch has no quoted query.
     */
    public PGBatchQueryExecutor(String originalQuery, List<String> queries, PGClient client, ILogger log, boolean isDirectExecution,
        PGJDBCStatement statement, int socketTimeoutMS, boolean isBatch) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log, queries);
        m_client = client;
        m_log = log;
        m_statement = statement;
        m_queries = new ArrayList<String>(queries.size());
        for (String query : queries)
        {
            // Only batch entries get escape translation here; the pieces of a multi-statement text
            // are used as given.
            m_queries.add(isBatch ? PGScalarFunctionParser.scalarFunctionParse(query, PGCoreUtils.isUnloadStatement(query)) : query);
        }
    }

    @Override
    public ArrayList<ParameterMetadata> getParameterMetadata()
    {
        return new ArrayList<ParameterMetadata>();
    }

    @Override
    public List<ColumnMetadata> getResultColumns()
    {
        // No single column list: each statement's result set carries its own.
        return null;
    }

    @Override
    public void execute(List<DataWrapper[]> parameterSets) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Releases the previous run's contexts and results and resets the index, so a rerun starts
        // at the first result.
        close();
        m_contexts = new ArrayList<PGMessagingContext>(m_queries.size());
        // Read once per execution; every result set of this run uses the same limit.
        m_maxRows = m_statement.getMaxRows();
        try
        {
            m_client.executeAtomicStatement(m_contexts, m_queries, new HashMap<PGMessagingContext, ArrayList<byte[][]>>(), 1, m_maxRows,
                m_statement.getFetchSize(), m_statement.getWarningListener());
        }
        catch (ErrorException e)
        {
            // On failure every context opened so far is closed, so nothing of a partial run is
            // left to read.
            close();
            throw e;
        }
    }

    @Override
    public boolean moveToNextResult() throws ErrorException
    {
        // Closes the previous result before moving on, and resets the row count to -1.
        closeResult();
        // With 3 statements, the first three calls return true (indexes 0 to 2) and the fourth
        // returns false.
        if (++m_resultIndex >= m_contexts.size())
        {
            return false;
        }
        PGMessagingContext context = m_contexts.get(m_resultIndex);
        try
        {
            RowDescription description = context.getRowDescription();
            // A row description means the statement returned rows; without one it has only an
            // update count.
            if (null != description)
            {
                m_resultSet = new PGResultSet(context, description,
                    m_statement.getConnection().getConnectionSettings().m_unknownLength, m_maxRows);
            }
            else
            {
                // A negative count is reported as 0. The context is closed at once because nothing
                // more is read from it.
                m_rowCount = Math.max(0L, context.getRowCount());
                context.close();
            }
        }
        catch (ErrorException e)
        {
            // After an error the contexts are emptied, so later calls return false until the next
            // execute.
            close();
            throw e;
        }
        return true;
    }

    @Override
    public IResultSet getResultSet()
    {
        return m_resultSet;
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }

    @Override
    public void cancelExecute() throws ErrorException
    {
        m_client.cancelQuery();
    }

    @Override
    public void close()
    {
        closeResult();
        for (PGMessagingContext context : m_contexts)
        {
            context.close();
        }
        // With no contexts and the index at -1, moveToNextResult returns false until the next
        // execute.
        m_contexts.clear();
        m_resultIndex = -1;
    }

    private void closeResult()
    {
        if (null != m_resultSet)
        {
            m_resultSet.close();
            m_resultSet = null;
        }
        m_rowCount = -1;
    }
}
