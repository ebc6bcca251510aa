package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.jdbc.common.SConnection;
import com.amazon.jdbc.common.SStatement;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.1 statement.
 */
public class PGJDBC41Statement extends SStatement
{
    /**
     * Adds nothing of its own; SStatement does all the work.
     */
    public PGJDBC41Statement(IStatement statement, SConnection parent, int concurrency) throws SQLException
    {
        super(statement, parent, concurrency);
    }
}
