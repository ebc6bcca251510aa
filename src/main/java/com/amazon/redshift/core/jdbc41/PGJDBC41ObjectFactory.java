/*
 * Builds the JDBC 4.1 objects the driver hands to callers, each override wrapping a DSI-layer
 * object in the matching JDBC-facing class. Callable statements also flag their DSI statement as
 * callable before wrapping it. Metadata accepts a null connection by passing a null DSI connection
 * through.
 */
package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.jdbc.common.SCallableStatement;
import com.amazon.jdbc.common.SConnection;
import com.amazon.jdbc.common.SDatabaseMetaData;
import com.amazon.jdbc.common.SPreparedStatement;
import com.amazon.jdbc.common.SStatement;
import com.amazon.jdbc.jdbc41.JDBC41ObjectFactory;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.support.ILogger;

import java.sql.SQLException;

/**
 * Creates object instances specific to JDBC4.1.
 */
public class PGJDBC41ObjectFactory extends JDBC41ObjectFactory
{
	/**
	 * Creates a new PGJDBC41 JDBC object factory instance.
	 */
	protected PGJDBC41ObjectFactory()
	{
		super();
	}

	@Override
	protected SCallableStatement createCallableStatement(String sql, IStatement dsiStatement, SConnection parentConnection, int concurrency) throws SQLException
    {
		// The cast requires the DSI statement to be a PGJDBCStatement; any other type throws
		// ClassCastException here.
		PGJDBCStatement callableStatement = (PGJDBCStatement) dsiStatement;
        // The flag is set on the DSI statement itself, before the wrapper is constructed around
        // it.
        callableStatement.setIsCallableStatement(true);
        return new PGJDBC41CallableStatement(sql, callableStatement, parentConnection, concurrency);
    }

    @Override
    protected SConnection createConnection(IConnection dsiConnection, String url) throws SQLException
    {
        // Connections come back as S41NotifiedConnection, which adds notification access and an
        // extra query check in isValid.
        return new S41NotifiedConnection(dsiConnection, url);
    }

    @Override
    protected SDatabaseMetaData createDatabaseMetaData(SConnection conn, ILogger logger) throws SQLException
    {
	    // With a null connection, the metadata object is built with a null DSI connection rather
	    // than failing here.
	    IConnection dsiConnection = null;
        if (conn != null)
            dsiConnection = conn.getDSIConnection();
		return new PGJDBC41DatabaseMetaData(dsiConnection, conn, logger);
    }

    @Override
    protected SPreparedStatement createPreparedStatement(String sql, IStatement dsiStatement, SConnection parentConnection, int concurrency) throws SQLException
    {
        return new PGJDBC41PreparedStatement(sql, dsiStatement, parentConnection, concurrency);
    }

    @Override
    protected SStatement createStatement(IStatement dsiStatement, SConnection parentConnection, int concurrency) throws SQLException
    {
        return new PGJDBC41Statement(dsiStatement, parentConnection, concurrency);
    }
}
