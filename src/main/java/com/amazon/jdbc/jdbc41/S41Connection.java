package com.amazon.jdbc.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.jdbc.common.SConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Executor;

/**
 * A connection with the methods that JDBC 4.1 adds.
 */
public class S41Connection extends SConnection
{
    public S41Connection(IConnection dsiConnection, String url) throws SQLException
    {
        super(dsiConnection, url);
    }

    /**
     * @return The first schema of the server's search path, the one unqualified names are created in.
     */
    @Override
    public String getSchema() throws SQLException
    {
        // Each call is a round trip to the server. The finally block closes the statement even
        // when the query throws.
        Statement statement = createStatement();
        try
        {
            ResultSet result = statement.executeQuery("SELECT current_schema()");
            // null when the server returns no row.
            return result.next() ? result.getString(1) : null;
        }
        finally
        {
            statement.close();
        }
    }

    /**
     * Makes the schema the whole search path of the session.
     */
    @Override
    public void setSchema(String schema) throws SQLException
    {
        // With false, set_config lasts for the session rather than only the current transaction.
        PreparedStatement statement = prepareStatement("SELECT set_config('search_path', ?, false)");
        try
        {
            // Quoted as an identifier so the name is taken literally, with its case kept; my"s
            // becomes "my""s". A null schema throws NullPointerException here.
            statement.setString(1, '"' + schema.replace("\"", "\"\"") + '"');
            statement.execute();
        }
        finally
        {
            statement.close();
        }
    }

    @Override
    public void abort(Executor executor) throws SQLException { throw notSupported("abort"); }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported("setNetworkTimeout"); }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        // JDBC's 0 means no timeout. checkOpen makes a closed connection throw instead.
        checkOpen();
        return 0;
    }
}
