package com.amazon.jdbc.common;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.jdbc.jdbc41.JDBC41ObjectFactory;
import com.amazon.redshift.core.BrandingPreferences;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A java.sql.Connection over a DSI connection. Statements come from the object factory that made
 * the connection, each over a new DSI statement. With auto-commit off, a transaction is begun
 * before the first statement that runs after auto-commit was turned off or after a commit or
 * rollback, so an isolation level set before that statement applies to it.
 */
public abstract class SConnection implements Connection
{
    /**
     * The DSI connection property that holds the transaction isolation level.
     */
    private static final int TRANSACTION_ISOLATION_PROPERTY = 26;

    private final IConnection m_dsiConnection;

    private final String m_url;

    private final SWarningListener m_warningListener;

    private JDBC41ObjectFactory m_objectFactory;

    /**
     * Volatile because close, isClosed, isValid and checkOpen read it without holding the lock.
     */
    private volatile boolean m_isClosed = false;

    /**
     * New connections start in auto-commit mode, as JDBC requires.
     */
    private boolean m_autoCommit = true;

    /**
     * True only from a successful beginTransaction until the next commit or rollback made through
     * endTransaction.
     */
    private boolean m_inTransaction = false;

    private boolean m_readOnly = false;

    /**
     * Counts unnamed savepoints, so the first gets id 1. This leaves id 0 free to mark a named
     * savepoint.
     */
    private int m_lastSavepointId = 0;

    /**
     * @param dsiConnection The connected DSI connection.
     * @param url           The URL the connection was opened with.
     * @throws SQLException Not thrown here; subclasses may.
     */
    public SConnection(IConnection dsiConnection, String url) throws SQLException
    {
        m_dsiConnection = dsiConnection;
        m_url = url;
        IWarningListener listener = dsiConnection.getWarningListener();
        // A listener of this kind already on the DSI connection is reused, so both layers post to
        // one list of warnings. Otherwise a new one is registered.
        if (listener instanceof SWarningListener)
        {
            m_warningListener = (SWarningListener) listener;
        }
        else
        {
            m_warningListener = new SWarningListener();
            dsiConnection.registerWarningListener(m_warningListener);
        }
    }

    public IConnection getDSIConnection()
    {
        return m_dsiConnection;
    }

    /**
     * @return The listener that the warnings and server notices of this connection are posted to.
     */
    public SWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * Sets the factory that creates this connection's statements and metadata.
     */
    public void setObjectFactory(JDBC41ObjectFactory factory)
    {
        // Must be set before any statement or metadata is created. Until then those calls
        // dereference null and throw NullPointerException.
        m_objectFactory = factory;
    }

    public String getURL()
    {
        return m_url;
    }

    public ILogger getConnectionLog()
    {
        return m_dsiConnection.getConnectionLog();
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        checkResultSetKind(type, concurrency, "createStatement");
        // The result set kind is checked before the open check in newDSIStatement. So on a closed
        // connection an unsupported kind is reported first.
        return m_objectFactory.newStatement(newDSIStatement(), this, concurrency);
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
    {
        // Holdability is ignored here and in the other holdability overloads; getHoldability
        // always reports HOLD_CURSORS_OVER_COMMIT.
        return createStatement(type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        checkResultSetKind(type, concurrency, "prepareStatement");
        LogUtilities.logFunctionEntrance(getConnectionLog(), sql);
        return m_objectFactory.newPreparedStatement(sql, newDSIStatement(), this, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
    {
        return prepareStatement(sql, type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        // Only NO_GENERATED_KEYS is accepted; a request for generated keys is not supported.
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys)
        {
            throw notSupported("prepareStatement");
        }
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw notSupported("prepareStatement"); }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw notSupported("prepareStatement"); }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
    {
        checkResultSetKind(type, concurrency, "prepareCall");
        LogUtilities.logFunctionEntrance(getConnectionLog(), sql);
        return m_objectFactory.newCallableStatement(sql, newDSIStatement(), this, concurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
    {
        return prepareCall(sql, type, concurrency);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        checkOpen();
        try
        {
            return m_dsiConnection.toNativeSQL(sql);
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    /**
     * Turning auto-commit on commits the open transaction.
     */
    @Override
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkOpen();
        // Only a change from off to on commits. Setting the same value again, or turning it off,
        // ends nothing. If the commit throws, the flag stays off.
        if (autoCommit && !m_autoCommit)
        {
            endTransaction(true);
        }
        m_autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        checkOpen();
        return m_autoCommit;
    }

    /**
     * Commits the open transaction; does nothing when none is open.
     */
    @Override
    public void commit() throws SQLException
    {
        endTransaction(true);
    }

    /**
     * Rolls the open transaction back; does nothing when none is open.
     */
    @Override
    public void rollback() throws SQLException
    {
        endTransaction(false);
    }

    /**
     * Closes the connection: the DSI connection ends its session and releases what it holds.
     * Closing a closed connection does nothing.
     */
    @Override
    public void close() throws SQLException
    {
        // A second close returns here without touching the DSI connection.
        if (m_isClosed)
        {
            return;
        }
        LogUtilities.logFunctionEntrance(getConnectionLog());
        // Marked closed before disconnecting, so a failing disconnect still leaves the connection
        // closed. The finally block closes the DSI connection even when disconnect throws.
        m_isClosed = true;
        try
        {
            m_dsiConnection.disconnect();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
        finally
        {
            m_dsiConnection.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return m_isClosed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // Only the closed flag is consulted; the timeout is not used and the server is not
        // contacted.
        return !m_isClosed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return m_objectFactory.newDatabaseMetaData(this, getConnectionLog());
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        checkOpen();
        m_readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkOpen();
        return m_readOnly;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        // The catalog is ignored, and getCatalog always returns null.
        checkOpen();
    }

    @Override
    public String getCatalog() throws SQLException
    {
        checkOpen();
        return null;
    }

    /**
     * Sets the isolation level of the transactions that begin after this call.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        checkOpen();
        // Only the four standard levels are accepted; TRANSACTION_NONE and any other value are not
        // supported.
        if (TRANSACTION_READ_UNCOMMITTED != level && TRANSACTION_READ_COMMITTED != level
            && TRANSACTION_REPEATABLE_READ != level && TRANSACTION_SERIALIZABLE != level)
        {
            throw notSupported("setTransactionIsolation");
        }
        try
        {
            // Stored as a long and read back with getLong, so a level round-trips unchanged;
            // TRANSACTION_SERIALIZABLE (8) stays 8.
            m_dsiConnection.setProperty(TRANSACTION_ISOLATION_PROPERTY, new Variant(Variant.TYPE_LONG, Long.valueOf(level)));
        }
        catch (Exception e)
        {
            // Goes through toSQLException, so a run-time exception is rethrown as it is rather
            // than wrapped.
            throw toSQLException(e);
        }
    }

    /**
     * @return The level last set, READ_COMMITTED (the server's default) when none was set.
     */
    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkOpen();
        Variant level = m_dsiConnection.getProperty(TRANSACTION_ISOLATION_PROPERTY);
        try
        {
            // A null property means no level was set, and READ_COMMITTED is reported.
            return (null == level) ? TRANSACTION_READ_COMMITTED : (int) level.getLong();
        }
        catch (Exception e)
        {
            throw toSQLException(e);
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return m_warningListener.getSQLWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkOpen();
        m_warningListener.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkOpen();
        // A new empty map on each call, so changes made to it are not kept.
        return new HashMap<String, Class<?>>();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw notSupported("setTypeMap"); }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        checkOpen();
        // Only HOLD_CURSORS_OVER_COMMIT is accepted, matching what getHoldability reports.
        if (ResultSet.HOLD_CURSORS_OVER_COMMIT != holdability)
        {
            throw notSupported("setHoldability");
        }
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkOpen();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Sets an unnamed savepoint, under a name made from its id; see {@link #setSavepoint(String)}.
     */
    @Override
    public synchronized Savepoint setSavepoint() throws SQLException
    {
        // Incremented under the connection's lock, so ids are unique per connection: 1, 2, 3 give
        // names JDBC_SAVEPOINT_1, JDBC_SAVEPOINT_2, JDBC_SAVEPOINT_3.
        return setSavepoint(null, ++m_lastSavepointId);
    }

    /**
     * Sets a savepoint in the open transaction, beginning one when none is open.
     *
     * @throws SQLException When auto-commit is on, or the server's error.
     */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        // The id 0 marks a named savepoint; SSavepoint uses it to decide which getter is allowed.
        return setSavepoint(name, 0);
    }

    @Override
    public synchronized void rollback(Savepoint savepoint) throws SQLException
    {
        // Rolling back to a savepoint does not mark it released, so it can be rolled back to
        // again.
        executeSavepointCommand("ROLLBACK TO SAVEPOINT", checkSavepoint(savepoint, "rollback").m_name);
    }

    @Override
    public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        SSavepoint released = checkSavepoint(savepoint, "releaseSavepoint");
        executeSavepointCommand("RELEASE SAVEPOINT", released.m_name);
        // Marked released only after the server accepted the command; a failing release leaves the
        // savepoint usable.
        released.m_released = true;
    }

    @Override
    public Clob createClob() throws SQLException { throw notSupported("createClob"); }

    @Override
    public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }

    @Override
    public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }

    @Override
    public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw notSupported("createArrayOf"); }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw notSupported("createStruct"); }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // The signature allows only SQLClientInfoException, so only the message is carried over;
        // the SQLSTATE is not, and no failed properties are listed.
        throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        throw new SQLClientInfoException(notSupported("setClientInfo").getMessage(), null);
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        checkOpen();
        return null;
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkOpen();
        return new Properties();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwraps only to a type this object already is; no inner object is exposed.
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw notSupported("unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    /**
     * @throws SQLException CONNECTION_CLOSED when the connection is closed.
     */
    protected void checkOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.CONNECTION_CLOSED, m_warningListener, ExceptionType.DEFAULT);
        }
    }

    /**
     * @return The exception for a java.sql method that the driver does not support (SQLSTATE of
     *         the NOT_SUPPORTED message).
     */
    protected static SQLFeatureNotSupportedException notSupported(String method)
    {
        SQLException e = ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.NOT_SUPPORTED, null, ExceptionType.DEFAULT, method);
        // Keeps the message and SQLSTATE of the NOT_SUPPORTED message. No listener is passed, so
        // nothing is posted as a warning.
        return new SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState());
    }

    /**
     * Converts an exception of the DSI layer; a run-time exception is thrown as it is.
     */
    static SQLException toSQLException(Exception e)
    {
        if (e instanceof ErrorException)
        {
            return ExceptionConverter.getInstance().toSQLException((ErrorException) e);
        }
        if (e instanceof RuntimeException)
        {
            // A run-time exception is rethrown unwrapped; only checked, non-DSI exceptions become
            // a plain SQLException with the original as cause.
            throw (RuntimeException) e;
        }
        return new SQLException(e.getMessage(), e);
    }

    private IStatement newDSIStatement() throws SQLException
    {
        checkOpen();
        try
        {
            return m_dsiConnection.createStatement();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    private static void checkResultSetKind(int type, int concurrency, String method) throws SQLException
    {
        // Only forward-only, read-only result sets are supported; any other type or concurrency is
        // rejected.
        if (ResultSet.TYPE_FORWARD_ONLY != type || ResultSet.CONCUR_READ_ONLY != concurrency)
        {
            throw notSupported(method);
        }
    }

    /**
     * Called before a statement runs: with auto-commit off, begins a transaction unless one is
     * open.
     */
    synchronized void beginTransactionIfNeeded() throws SQLException
    {
        // Does nothing in auto-commit mode or while a transaction is already open. So only the
        // first statement after a commit, rollback or switch to manual mode begins one.
        if (m_autoCommit || m_inTransaction)
        {
            return;
        }
        try
        {
            m_dsiConnection.beginTransaction();
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
        // Set only after the begin succeeds, so a failing begin is tried again before the next
        // statement.
        m_inTransaction = true;
    }

    private synchronized Savepoint setSavepoint(String name, int id) throws SQLException
    {
        checkSavepointsEnabled("setSavepoint");
        // Savepoints need an explicit transaction, so auto-commit mode is rejected with
        // SAVEPOINT_AUTO_COMMIT.
        if (m_autoCommit)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.SAVEPOINT_AUTO_COMMIT, m_warningListener, ExceptionType.DEFAULT);
        }
        // The transaction is begun first, so the SAVEPOINT command runs inside it.
        beginTransactionIfNeeded();
        // A named savepoint (id 0) keeps the caller's name; an unnamed one gets "JDBC_SAVEPOINT_"
        // plus its id.
        SSavepoint savepoint = new SSavepoint(this, (0 == id) ? name : "JDBC_SAVEPOINT_" + id, id);
        executeSavepointCommand("SAVEPOINT", savepoint.m_name);
        return savepoint;
    }

    /**
     * @return The savepoint, when it is an unreleased one of this connection.
     */
    private SSavepoint checkSavepoint(Savepoint savepoint, String method) throws SQLException
    {
        checkSavepointsEnabled(method);
        // Rejects null, savepoints of another class or another connection, and released ones, all
        // with INVALID_SAVEPOINT.
        if (!(savepoint instanceof SSavepoint) || this != ((SSavepoint) savepoint).m_connection
            || ((SSavepoint) savepoint).m_released)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_SAVEPOINT, m_warningListener, ExceptionType.DEFAULT);
        }
        return (SSavepoint) savepoint;
    }

    private void checkSavepointsEnabled(String method) throws SQLException
    {
        checkOpen();
        // With savepoints turned off in the branding preferences, every savepoint method is
        // reported as not supported.
        if (!BrandingPreferences.defaultEnableSavepoints)
        {
            throw notSupported(method);
        }
    }

    private void executeSavepointCommand(String command, String name) throws SQLException
    {
        try
        {
            m_dsiConnection.executeSavepointCommand(command, name);
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    private synchronized void endTransaction(boolean commit) throws SQLException
    {
        checkOpen();
        if (!m_inTransaction)
        {
            return;
        }
        LogUtilities.logFunctionEntrance(getConnectionLog(), commit);
        // Cleared before the server call, so a failing commit or rollback still counts as ending
        // the transaction. The next statement then begins a new one.
        m_inTransaction = false;
        try
        {
            if (commit)
            {
                m_dsiConnection.commit();
            }
            else
            {
                m_dsiConnection.rollback();
            }
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    /**
     * A savepoint of a connection: a named one has the id 0, an unnamed one a generated name.
     */
    private static final class SSavepoint implements Savepoint
    {
        private final SConnection m_connection;

        private final String m_name;

        private final int m_id;

        private boolean m_released = false;

        SSavepoint(SConnection connection, String name, int id)
        {
            m_connection = connection;
            m_name = name;
            m_id = id;
        }

        @Override
        public int getSavepointId() throws SQLException
        {
            // A named savepoint has no id; asking for one throws SAVEPOINT_KIND.
            if (0 == m_id)
            {
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.SAVEPOINT_KIND, null, ExceptionType.DEFAULT, "getSavepointId");
            }
            return m_id;
        }

        @Override
        public String getSavepointName() throws SQLException
        {
            // An unnamed savepoint's generated name is not exposed; asking for it throws
            // SAVEPOINT_KIND.
            if (0 != m_id)
            {
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.SAVEPOINT_KIND, null, ExceptionType.DEFAULT, "getSavepointName");
            }
            return m_name;
        }
    }
}
