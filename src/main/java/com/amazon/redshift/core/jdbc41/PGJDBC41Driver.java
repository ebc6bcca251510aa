package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.jdbc.common.BaseConnectionFactory;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCPropertyKey;
import com.amazon.support.LogLevel;
import com.amazon.support.exceptions.ErrorException;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The driver that java.sql.DriverManager finds: it connects through the DSI driver and wraps the
 * connections with the JDBC 4.1 object factory.
 */
public class PGJDBC41Driver extends BaseConnectionFactory
{
    /**
     * Loading the class registers one instance, so DriverManager can find the driver after the
     * class is loaded.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new PGJDBC41Driver());
        }
        catch (SQLException e)
        {
            // A failed registration fails class initialization; later use of the class then throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Creates the driver with a new DSI driver and object factory.
     *
     * @throws SQLException When the DSI driver cannot be created.
     */
    public PGJDBC41Driver() throws SQLException
    {
        super(newDSIDriver(), new PGJDBC41ObjectFactory());
    }

    /**
     * Applies LogLevel to the connection's log and DriverLogLevel to its driver log. An
     * application's "LogLevel" arrives renamed to DriverLogLevel, so without a LogLevel (from
     * DSILogLevel) the connection's log takes DriverLogLevel too.
     */
    @Override
    protected void setLogLevels(IConnection connection, ConnSettingRequestMap settings)
    {
        // The base levels go first so the settings below override them.
        super.setLogLevels(connection, settings);
        LogLevel level = toLogLevel(settings.getProperty(PGJDBCPropertyKey.INTERNAL_LOG_LEVEL));
        if (null != level)
        {
            // The connection log takes the internal level only when no LogLevel setting gives a
            // level.
            if (null == toLogLevel(settings.getProperty("LogLevel")))
            {
                connection.getConnectionLog().setLogLevel(level);
            }
            ((PGJDBCConnection) connection).getDriverConnectionLog().setLogLevel(level);
        }
    }

    /**
     * The DSI driver reports ErrorException; the JDBC constructor must throw SQLException, so it
     * is converted.
     */
    private static PGJDBCDriver newDSIDriver() throws SQLException
    {
        try
        {
            return new PGJDBCDriver();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }
}
