package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.jdbc.common.SConnection;
import com.amazon.jdbc.common.SPreparedStatement;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.1 prepared statement.
 */
public class PGJDBC41PreparedStatement extends SPreparedStatement
{
    /**
     * Adds nothing of its own; SPreparedStatement does all the work.
     */
    public PGJDBC41PreparedStatement(String sql, IStatement statement, SConnection parent, int concurrency) throws SQLException
    {
        super(sql, statement, parent, concurrency);
    }
}
