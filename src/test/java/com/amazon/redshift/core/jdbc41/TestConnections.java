package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.redshift.AuthMech;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.core.BrandingPreferences;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.support.exceptions.ErrorException;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens connections the way PGJDBCConnection.connect() leaves them, behind the licence check: the
 * DSI connection comes from the driver and its environment, the client is built from settings
 * that hold connect()'s defaults, and the connection is wrapped by the object factory.
 */
public final class TestConnections
{
    public static final String HOST = System.getProperty("pg.host", "127.0.0.1");
    public static final int PORT = Integer.parseInt(System.getProperty("pg.port", "5432"));
    public static final String DATABASE = System.getProperty("pg.database", "jdbctest");
    public static final String USER = "clearuser";
    public static final String PASSWORD = "clearpass";

    /** Changes the settings of a test connection before it connects. */
    public interface SettingsChange
    {
        void apply(PGJDBCSettings settings);
    }

    private TestConnections()
    {
    }

    /**
     * @return The URL of the test database.
     */
    public static String url()
    {
        String name = BrandingPreferences.defaultDriverName.toLowerCase();
        String subProtocol = name.substring(0, name.length() - "jdbc".length());
        return "jdbc:" + subProtocol + "://" + HOST + ":" + PORT + "/" + DATABASE;
    }

    /**
     * Opens a connection as the cleartext role.
     */
    public static Connection open() throws Exception
    {
        return open(USER, PASSWORD, null);
    }

    /**
     * Opens a connection as the given role, with the test's changes to the settings.
     */
    public static Connection open(String user, String password, SettingsChange change) throws Exception
    {
        PGJDBCDriver driver = new PGJDBCDriver();
        PGJDBCConnection conn = (PGJDBCConnection) driver.createEnvironment().createConnection();
        PGJDBCSettings settings = new PGJDBCSettings();
        settings.m_host = HOST;
        settings.m_port = PORT;
        settings.m_Schema = DATABASE;
        settings.m_username = user;
        settings.m_password = password;
        settings.m_loginTimeoutMS = 0;
        settings.m_rowsFetchedPerBlock = 10000;
        settings.m_authMech = AuthMech.DISABLE;
        settings.m_newTCPConnectionKeepAliveMinutes = 5;
        settings.m_disableIsValid = false;
        settings.m_nRowMode = 0;
        settings.m_socketTimeoutMS = 0;
        settings.m_filterLevel = "NOTICE";
        if (null != change)
        {
            change.apply(settings);
        }
        PGClient client;
        try
        {
            client = new PGClient(settings, conn.getDriverConnectionLog(), conn.getWarningListener());
        }
        catch (ErrorException e)
        {
            // As the start does: the error reaches the application as an SQLException.
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
        setField(conn, "m_settings", settings);
        setField(conn, "m_postgresqlClient", client);
        return wrap(conn);
    }

    private static Connection wrap(IConnection conn) throws SQLException
    {
        return new PGJDBC41ObjectFactory().newConnection(conn, url());
    }

    private static void setField(Object target, String name, Object value) throws Exception
    {
        Field field = PGJDBCConnection.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
