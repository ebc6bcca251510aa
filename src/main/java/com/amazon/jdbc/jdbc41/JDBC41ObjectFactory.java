package com.amazon.jdbc.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.jdbc.common.SCallableStatement;
import com.amazon.jdbc.common.SConnection;
import com.amazon.jdbc.common.SDatabaseMetaData;
import com.amazon.jdbc.common.SPreparedStatement;
import com.amazon.jdbc.common.SStatement;
import com.amazon.support.ILogger;

import java.sql.SQLException;

/**
 * Creates the java.sql objects of a driver. A driver overrides the protected create methods; the
 * rest of the driver calls the public new methods.
 */
public abstract class JDBC41ObjectFactory
{
    /**
     * Protected: only a driver's subclass can create a factory.
     */
    protected JDBC41ObjectFactory()
    {
    }

    /**
     * Wraps a connected DSI connection; the connection keeps this factory to create its
     * statements and metadata.
     */
    public SConnection newConnection(IConnection dsiConnection, String url) throws SQLException
    {
        SConnection connection = createConnection(dsiConnection, url);
        // Runs after createConnection returns, so code inside createConnection cannot rely on the
        // connection having its factory yet.
        connection.setObjectFactory(this);
        return connection;
    }

    /**
     * The new methods pass their arguments straight through; concurrency is a java.sql.ResultSet
     * CONCUR_ constant. Drivers change behaviour in the create methods, not here.
     */
    public SStatement newStatement(IStatement dsiStatement, SConnection parent, int concurrency) throws SQLException
    {
        return createStatement(dsiStatement, parent, concurrency);
    }

    public SPreparedStatement newPreparedStatement(String sql, IStatement dsiStatement, SConnection parent, int concurrency)
        throws SQLException
    {
        return createPreparedStatement(sql, dsiStatement, parent, concurrency);
    }

    public SCallableStatement newCallableStatement(String sql, IStatement dsiStatement, SConnection parent, int concurrency)
        throws SQLException
    {
        return createCallableStatement(sql, dsiStatement, parent, concurrency);
    }

    public SDatabaseMetaData newDatabaseMetaData(SConnection connection, ILogger log) throws SQLException
    {
        return createDatabaseMetaData(connection, log);
    }

    /**
     * Each create method returns a new object for the given DSI object; sql is the statement text
     * that was prepared.
     */
    protected abstract SCallableStatement createCallableStatement(String sql, IStatement dsiStatement, SConnection parent, int concurrency)
        throws SQLException;

    protected abstract SConnection createConnection(IConnection dsiConnection, String url) throws SQLException;

    protected abstract SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger log) throws SQLException;

    protected abstract SPreparedStatement createPreparedStatement(String sql, IStatement dsiStatement, SConnection parent, int concurrency)
        throws SQLException;

    protected abstract SStatement createStatement(IStatement dsiStatement, SConnection parent, int concurrency) throws SQLException;
}
