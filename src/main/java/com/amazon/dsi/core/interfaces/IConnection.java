package com.amazon.dsi.core.interfaces;

import com.amazon.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.dsi.core.utilities.ConnSettingResponseMap;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.exceptions.BadAttrValException;
import com.amazon.dsi.exceptions.BadAuthException;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.exceptions.ErrorException;

/**
 * A DSI connection to a data source.
 */
public interface IConnection
{
    /**
     * Checks the settings of a connection request; a required setting that is missing is an error.
     */
    ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap)
        throws BadAuthException, ErrorException;

    /**
     * Connects with the given settings.
     */
    void connect(ConnSettingRequestMap requestMap) throws ErrorException;

    /**
     * Creates a new statement on this connection.
     */
    IStatement createStatement() throws ErrorException;

    void disconnect() throws ErrorException;

    /**
     * Declares no checked exception, unlike disconnect, so it can be called during cleanup without
     * catching ErrorException.
     */
    void close();

    void beginTransaction() throws ErrorException;

    void commit() throws ErrorException;

    void rollback() throws ErrorException;

    /**
     * Sends a savepoint command of the open transaction.
     *
     * @param command SAVEPOINT, ROLLBACK TO SAVEPOINT or RELEASE SAVEPOINT.
     * @param name    The savepoint's name, sent as a quoted identifier.
     * @throws ErrorException The server's error, for example for an unknown savepoint.
     */
    void executeSavepointCommand(String command, String name) throws ErrorException;

    /**
     * Sets a connection property by its id.
     */
    void setProperty(int propertyId, Variant value) throws BadAttrValException, ErrorException;

    /**
     * @return The value of a connection property, or null when it was never set.
     */
    Variant getProperty(int propertyId);

    /**
     * DSIConnection keeps one listener: a later registration replaces the earlier one, and null
     * clears it.
     */
    void registerWarningListener(IWarningListener listener);

    /**
     * @return The registered warning listener, or null when none was registered.
     */
    IWarningListener getWarningListener();

    String toNativeSQL(String sql) throws ErrorException;

    ILogger getConnectionLog();
}
