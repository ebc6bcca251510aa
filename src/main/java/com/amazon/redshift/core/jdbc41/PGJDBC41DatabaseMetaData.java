package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.impl.DSIConnection;
import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.interfaces.IEnvironment;
import com.amazon.jdbc.common.SConnection;
import com.amazon.jdbc.common.SDatabaseMetaData;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCEnvironment;
import com.amazon.support.ILogger;

import java.sql.SQLException;

/**
 * The database metadata of a connection of this driver: the driver's name and version, the
 * server's version and the user of the connection.
 */
public class PGJDBC41DatabaseMetaData extends SDatabaseMetaData
{
    private final IConnection m_dsiConnection;

    /**
     * @param dsiConn The DSI connection; when null, the one of conn.
     * @param conn    The connection.
     * @param log     The connection's log.
     */
    public PGJDBC41DatabaseMetaData(IConnection dsiConn, SConnection conn, ILogger log) throws SQLException
    {
        super(conn, log);
        // A given dsiConn wins; when it is null, conn's DSI connection is used; when both are null
        // the field stays null.
        m_dsiConnection = null != dsiConn || null == conn ? dsiConn : conn.getDSIConnection();
    }

    @Override
    public String getDriverName()
    {
        return getDriverProperty(3);
    }

    @Override
    public String getDriverVersion()
    {
        return getDriverProperty(5);
    }

    @Override
    public int getDriverMajorVersion()
    {
        return PGJDBCDriver.DRIVER_MAJOR_VERSION;
    }

    @Override
    public int getDriverMinorVersion()
    {
        return PGJDBCDriver.DRIVER_MINOR_VERSION;
    }

    /**
     * @return A property of the DSI driver that created the connection: 3 its name, 5 its version.
     */
    private String getDriverProperty(int propertyId)
    {
        // Both casts require the DSI connection to be a DSIConnection whose environment is a
        // PGJDBCEnvironment; anything else throws ClassCastException.
        IEnvironment environment = ((DSIConnection) m_dsiConnection).getEnvironment();
        return ((PGJDBCEnvironment) environment).getDriver().getProperty(propertyId).getString();
    }

    @Override
    public String getUserName() throws SQLException
    {
        // Requires the DSI connection to be a PGJDBCConnection.
        return ((PGJDBCConnection) m_dsiConnection).getConnectionSettings().m_username;
    }

    @Override
    public String getDatabaseProductVersion()
    {
        return PGCoreUtils.SERVER_VERSION;
    }

    @Override
    public int getDatabaseMajorVersion()
    {
        // For a version such as "8.0.2" this gives 8; a non-numeric first part throws
        // NumberFormatException.
        return Integer.parseInt(PGCoreUtils.SERVER_VERSION.split("\\.")[0]);
    }

    @Override
    public int getDatabaseMinorVersion()
    {
        String[] parts = PGCoreUtils.SERVER_VERSION.split("\\.");
        // "9.4" gives 4, "8.0.2" gives 0, and a version without a dot gives 0.
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }
}
