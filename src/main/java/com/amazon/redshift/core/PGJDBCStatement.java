package com.amazon.redshift.core;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.dataengine.impl.DSIDataEngine;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.dataengine.PGDataEngine;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

/**
 * A statement on a connection: it creates the data engine that runs its SQL through the
 * connection's client, and keeps the settings that the executors read.
 */
public class PGJDBCStatement implements IStatement
{
    private final PGJDBCConnection m_connection;

    private final PGClient m_client;

    private final int m_socketTimeoutMS;

    private IWarningListener m_warningListener;

    private int m_fetchSize;

    private int m_maxRows;

    private boolean m_isCallableStatement;

    private boolean m_hasReturnQuestionMark;

    /**
     * @param connection      The connection the statement belongs to.
     * @param client          The connection's client.
     * @param socketTimeoutMS The socket timeout, in milliseconds (0 means none).
     */
    public PGJDBCStatement(PGJDBCConnection connection, PGClient client, int socketTimeoutMS) throws ErrorException
    {
        m_connection = connection;
        m_client = client;
        // Fixed for the statement's life; every data engine it makes gets this value.
        m_socketTimeoutMS = socketTimeoutMS;
    }

    /**
     * Each call builds a new engine over the connection's client and its current settings.
     */
    @Override
    public DSIDataEngine createDataEngine() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        return new PGDataEngine(this, m_client, m_connection.getConnectionSettings(), getLog(), m_socketTimeoutMS);
    }

    @Override
    public void close()
    {
        // The executors release what they hold; the statement itself holds nothing on the server.
    }

    @Override
    public ILogger getLog()
    {
        // Statements have no log of their own; they write to the connection's log.
        return m_connection.getConnectionLog();
    }

    @Override
    public void registerWarningListener(IWarningListener listener)
    {
        // Only one listener is kept; a new one replaces the old.
        m_warningListener = listener;
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public int getFetchSize()
    {
        return m_fetchSize;
    }

    @Override
    public void setFetchSize(int fetchSize)
    {
        // Stored unchecked; the executors read it.
        m_fetchSize = fetchSize;
    }

    @Override
    public int getMaxRows()
    {
        return m_maxRows;
    }

    @Override
    public void setMaxRows(int maxRows)
    {
        // Stored unchecked, like the fetch size.
        m_maxRows = maxRows;
    }

    /**
     * @return The connection the statement belongs to.
     */
    public PGJDBCConnection getConnection()
    {
        return m_connection;
    }

    /**
     * @return True for the statement of a CallableStatement.
     */
    public boolean isCallableStatement()
    {
        return m_isCallableStatement;
    }

    public void setIsCallableStatement(boolean isCallableStatement)
    {
        // False until a caller sets it after construction.
        m_isCallableStatement = isCallableStatement;
    }

    /**
     * @return True when the prepared call has a leading return parameter ({? = call ...}).
     */
    public boolean hasReturnQuestionMark()
    {
        return m_hasReturnQuestionMark;
    }

    public void sethasReturnQuestionMark(boolean hasReturnQuestionMark)
    {
        // False until a caller sets it after construction.
        m_hasReturnQuestionMark = hasReturnQuestionMark;
    }
}
