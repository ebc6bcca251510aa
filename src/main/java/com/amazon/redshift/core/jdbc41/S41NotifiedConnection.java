package com.amazon.redshift.core.jdbc41;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.jdbc.jdbc41.S41Connection;
import com.amazon.redshift.client.interfaces.Notification;
import com.amazon.redshift.core.NotifiedConnection;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGDSIOverrideHelper;
import com.amazon.redshift.core.PGJDBCConnection;
import com.amazon.support.IWarningListener;

import java.sql.SQLException;
import java.util.List;

/**
 * JDBC 4.1 connection that exposes the notices collected by its warning listener and adds a query
 * check to isValid.
 */
public class S41NotifiedConnection extends S41Connection implements NotifiedConnection {

    public S41NotifiedConnection(IConnection conn, String url) throws SQLException {
        super(conn, url);
    }

    /**
     *
     * Extract the notices / hints out of connection's warning listener. Notice that any calls between this
     * and {@link #clearNotifications()} could access the latest notices the driver handle.
     *
     */
    @Override
    public List<Notification> getNotifications()
    {
		// Notices stay in the listener and are returned again on later calls until
		// clearNotifications runs.
		IWarningListener warningListener = this.getWarningListener();
		return PGCoreUtils.getNotifications(warningListener);
    }

    /**
     *
     * Clear the stored notices / hints in connection's warning listener.
     * 
     * After this call, previous notices consumed by {@link #getNotifications()} would be removed from the driver.
     */
    @Override
    public void clearNotifications()
    {
		IWarningListener warningListener = this.getWarningListener();
		PGCoreUtils.clearNotifications(warningListener);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // If this fails, we might not need to perform the query
        if (!super.isValid(timeout))
            return false;

        // The cast requires the DSI connection to be a PGJDBCConnection. This is reached only once
        // the base check has passed, and the result of the query check decides the answer.
        PGJDBCConnection pgConn = (PGJDBCConnection)this.getDSIConnection();
        // Check and send query
        return PGDSIOverrideHelper.checkIsValidQuery(pgConn);
    }

}
