package com.amazon.jdbc.common;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;
import com.amazon.utilities.conversion.TypeConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A java.sql.PreparedStatement: the SQL is prepared once, when the statement is created. Each
 * parameter value is kept as a DataWrapper with its SQL type until the statement runs.
 */
public class SPreparedStatement extends SStatement implements PreparedStatement
{
    /**
     * The parameters of the query, index 0 holding parameter 1.
     */
    protected final ArrayList<ParameterMetadata> m_parameterMetadata;

    /**
     * The values set so far, index 0 holding parameter 1; null where none was set.
     */
    protected final DataWrapper[] m_parameters;

    /**
     * Each entry is a checked copy taken by addBatch. clearParameters and later setters leave
     * queued sets as they are.
     */
    private final List<DataWrapper[]> m_parameterSets = new ArrayList<DataWrapper[]>();

    /**
     * Prepares the SQL.
     *
     * @param sql         The SQL, with a '?' for each parameter.
     * @param statement   The DSI statement.
     * @param parent      The connection that created the statement.
     * @param concurrency The result set concurrency (read only).
     */
    public SPreparedStatement(String sql, IStatement statement, SConnection parent, int concurrency) throws SQLException
    {
        super(statement, parent, concurrency);
        try
        {
            // When prepare fails, close() runs because super has already set up the statement. The
            // constructor then throws, so no caller could close it later.
            m_executor = statement.createDataEngine().prepare(sql);
            m_parameterMetadata = m_executor.getParameterMetadata();
        }
        catch (Exception e)
        {
            close();
            throw SConnection.toSQLException(e);
        }
        // One slot per parameter, sized from what prepare reported. Every slot starts as null,
        // meaning not set.
        m_parameters = new DataWrapper[m_parameterMetadata.size()];
    }

    @Override
    public boolean execute() throws SQLException
    {
        checkOpen();
        // With no parameters, the executor gets null instead of a list holding one empty set.
        // Otherwise it gets a checked copy of the current values, and those values stay set for
        // the next execute.
        return run(0 == m_parameters.length ? null : Collections.singletonList(currentParameters()));
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // Runs through execute(), so the same open and parameter checks apply.
        return toResultSet(execute());
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        return toUpdateCount(execute());
    }

    @Override
    public void addBatch() throws SQLException
    {
        checkOpen();
        // A missing input value fails here, at addBatch, not later in executeBatch.
        m_parameterSets.add(currentParameters());
    }

    @Override
    public void clearBatch() throws SQLException
    {
        checkOpen();
        m_parameterSets.clear();
    }

    /**
     * Runs the statement once for each parameter set added with addBatch, then empties the batch.
     *
     * @throws java.sql.BatchUpdateException When a set fails; it holds the SQLSTATE and the update
     *                                       counts of the sets before it.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        checkOpen();
        try
        {
            // An empty batch returns an empty array and runs nothing. The sets are copied before
            // running, so the clear in the finally block cannot touch the list the run is using.
            return m_parameterSets.isEmpty()
                ? new int[0] : runBatch(new ArrayList<DataWrapper[]>(m_parameterSets), m_parameterSets.size());
        }
        finally
        {
            // The batch is emptied even when a set fails, so the next executeBatch does not run
            // the same sets again.
            m_parameterSets.clear();
        }
    }

    /**
     * The String forms are refused, because this statement runs only the SQL prepared in the
     * constructor.
     */
    @Override
    public boolean execute(String sql) throws SQLException { throw SConnection.notSupported("execute(String)"); }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException { throw SConnection.notSupported("executeQuery(String)"); }

    @Override
    public int executeUpdate(String sql) throws SQLException { throw SConnection.notSupported("executeUpdate(String)"); }

    @Override
    public void addBatch(String sql) throws SQLException { throw SConnection.notSupported("addBatch(String)"); }

    @Override
    public void clearParameters() throws SQLException
    {
        checkOpen();
        // Only the current values are dropped. Queued batch sets keep their own copies.
        Arrays.fill(m_parameters, null);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkOpen();
        // Built over the statement's own metadata list on each call, not over a copy.
        return new SParameterMetaData(m_parameterMetadata);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        List<ColumnMetadata> columns = m_executor.getResultColumns();
        // Null when the executor gives no column list.
        return null == columns ? null : new SResultSetMetaData(columns);
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException
    {
        setParameter(index, sqlType, null);
    }

    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException
    {
        // typeName is not used; only sqlType is kept with the NULL.
        setParameter(index, sqlType, null);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException
    {
        setParameter(index, Types.BOOLEAN, x);
    }

    @Override
    public void setByte(int index, byte x) throws SQLException
    {
        // No TINYINT is ever sent. The byte widens to SMALLINT with the same value, for example
        // (byte) -5 becomes (short) -5.
        setParameter(index, Types.SMALLINT, (short) x);
    }

    @Override
    public void setShort(int index, short x) throws SQLException
    {
        setParameter(index, Types.SMALLINT, x);
    }

    @Override
    public void setInt(int index, int x) throws SQLException
    {
        setParameter(index, Types.INTEGER, x);
    }

    @Override
    public void setLong(int index, long x) throws SQLException
    {
        setParameter(index, Types.BIGINT, x);
    }

    @Override
    public void setFloat(int index, float x) throws SQLException
    {
        setParameter(index, Types.REAL, x);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException
    {
        setParameter(index, Types.DOUBLE, x);
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException
    {
        setParameter(index, Types.DECIMAL, x);
    }

    @Override
    public void setString(int index, String x) throws SQLException
    {
        setParameter(index, Types.VARCHAR, x);
    }

    @Override
    public void setNString(int index, String x) throws SQLException
    {
        // Sent as VARCHAR, the same as setString.
        setParameter(index, Types.VARCHAR, x);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException
    {
        setParameter(index, Types.VARBINARY, x);
    }

    @Override
    public void setDate(int index, Date x) throws SQLException
    {
        setParameter(index, Types.DATE, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException
    {
        setParameter(index, Types.TIME, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException
    {
        setParameter(index, Types.TIMESTAMP, x);
    }

    /**
     * Sets a value whose SQL type follows from its Java class; a class without a matching type is
     * sent as its text.
     */
    @Override
    public void setObject(int index, Object x) throws SQLException
    {
        // wrap(null) gives a NULL of Types.NULL, so this form stores SQL NULL without a column
        // type.
        DataWrapper value = wrap(x);
        setParameter(index, value.getType(), value.getObject());
    }

    /**
     * Sets a value converted to the given SQL type.
     */
    @Override
    public void setObject(int index, Object x, int sqlType) throws SQLException
    {
        // A null value is stored as NULL of the requested code as given, without the mapping
        // below. For example, setObject(i, null, Types.TINYINT) keeps TINYINT, while a non-null
        // value would be sent as SMALLINT.
        if (null == x)
        {
            setNull(index, sqlType);
            return;
        }
        DataWrapper value = wrap(x);
        try
        {
            // Type families collapse to one sent type: BIT becomes BOOLEAN, TINYINT becomes
            // SMALLINT, FLOAT becomes DOUBLE, NUMERIC becomes DECIMAL, and every binary type
            // becomes VARBINARY. The character types keep the exact code requested.
            switch (sqlType)
            {
                case Types.BIT:
                case Types.BOOLEAN:
                    setParameter(index, Types.BOOLEAN, TypeConverter.toBoolean(value));
                    break;
                case Types.TINYINT:
                case Types.SMALLINT:
                    setParameter(index, Types.SMALLINT, TypeConverter.toShort(value));
                    break;
                case Types.INTEGER:
                    setParameter(index, Types.INTEGER, TypeConverter.toInt(value));
                    break;
                case Types.BIGINT:
                    setParameter(index, Types.BIGINT, TypeConverter.toLong(value));
                    break;
                case Types.REAL:
                    setParameter(index, Types.REAL, TypeConverter.toFloat(value));
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    setParameter(index, Types.DOUBLE, TypeConverter.toDouble(value));
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    setParameter(index, Types.DECIMAL, TypeConverter.toBigDecimal(value));
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    setParameter(index, sqlType, TypeConverter.toString(value));
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    setParameter(index, Types.VARBINARY, TypeConverter.toBytes(value));
                    break;
                case Types.DATE:
                    setParameter(index, Types.DATE, TypeConverter.toDate(value));
                    break;
                case Types.TIME:
                    setParameter(index, Types.TIME, TypeConverter.toTime(value));
                    break;
                case Types.TIMESTAMP:
                    setParameter(index, Types.TIMESTAMP, TypeConverter.toTimestamp(value));
                    break;
                default:
                    // For any other requested code, the code is ignored and the value keeps the
                    // type that wrap gave its Java class.
                    setParameter(index, value.getType(), value.getObject());
            }
        }
        catch (ErrorException e)
        {
            // A failed conversion is raised before setParameter runs, so the parameter keeps its
            // earlier value.
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    @Override
    public void setObject(int index, Object x, int sqlType, int scaleOrLength) throws SQLException
    {
        // scaleOrLength is not used; a BigDecimal keeps its own scale.
        setObject(index, x, sqlType);
    }

    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException { throw SConnection.notSupported("setDate"); }

    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException { throw SConnection.notSupported("setTime"); }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { throw SConnection.notSupported("setTimestamp"); }

    @Override
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException { throw SConnection.notSupported("setAsciiStream"); }

    @Override
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException { throw SConnection.notSupported("setAsciiStream"); }

    @Override
    public void setAsciiStream(int index, InputStream x) throws SQLException { throw SConnection.notSupported("setAsciiStream"); }

    @Override
    @Deprecated
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { throw SConnection.notSupported("setUnicodeStream"); }

    @Override
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException { throw SConnection.notSupported("setBinaryStream"); }

    @Override
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException { throw SConnection.notSupported("setBinaryStream"); }

    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException { throw SConnection.notSupported("setBinaryStream"); }

    @Override
    public void setCharacterStream(int index, Reader x, int length) throws SQLException { throw SConnection.notSupported("setCharacterStream"); }

    @Override
    public void setCharacterStream(int index, Reader x, long length) throws SQLException { throw SConnection.notSupported("setCharacterStream"); }

    @Override
    public void setCharacterStream(int index, Reader x) throws SQLException { throw SConnection.notSupported("setCharacterStream"); }

    @Override
    public void setNCharacterStream(int index, Reader x, long length) throws SQLException { throw SConnection.notSupported("setNCharacterStream"); }

    @Override
    public void setNCharacterStream(int index, Reader x) throws SQLException { throw SConnection.notSupported("setNCharacterStream"); }

    @Override
    public void setRef(int index, Ref x) throws SQLException { throw SConnection.notSupported("setRef"); }

    @Override
    public void setBlob(int index, Blob x) throws SQLException { throw SConnection.notSupported("setBlob"); }

    @Override
    public void setBlob(int index, InputStream x, long length) throws SQLException { throw SConnection.notSupported("setBlob"); }

    @Override
    public void setBlob(int index, InputStream x) throws SQLException { throw SConnection.notSupported("setBlob"); }

    @Override
    public void setClob(int index, Clob x) throws SQLException { throw SConnection.notSupported("setClob"); }

    @Override
    public void setClob(int index, Reader x, long length) throws SQLException { throw SConnection.notSupported("setClob"); }

    @Override
    public void setClob(int index, Reader x) throws SQLException { throw SConnection.notSupported("setClob"); }

    @Override
    public void setNClob(int index, NClob x) throws SQLException { throw SConnection.notSupported("setNClob"); }

    @Override
    public void setNClob(int index, Reader x, long length) throws SQLException { throw SConnection.notSupported("setNClob"); }

    @Override
    public void setNClob(int index, Reader x) throws SQLException { throw SConnection.notSupported("setNClob"); }

    @Override
    public void setArray(int index, Array x) throws SQLException { throw SConnection.notSupported("setArray"); }

    @Override
    public void setURL(int index, URL x) throws SQLException { throw SConnection.notSupported("setURL"); }

    @Override
    public void setRowId(int index, RowId x) throws SQLException { throw SConnection.notSupported("setRowId"); }

    @Override
    public void setSQLXML(int index, SQLXML x) throws SQLException { throw SConnection.notSupported("setSQLXML"); }

    /**
     * @throws SQLException INVALID_PARAM_INDEX when the index is not that of a parameter.
     */
    protected void checkParameterIndex(int index) throws SQLException
    {
        // m_parameters.length equals the parameter count, so valid numbers run from 1 up to that
        // count. Unlike SParameterMetaData, this error goes through m_warningListener.
        if (1 > index || m_parameters.length < index)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_PARAM_INDEX, m_warningListener, ExceptionType.DEFAULT, String.valueOf(index));
        }
    }

    /**
     * Keeps a parameter value with its SQL type; null is SQL NULL.
     */
    protected void setParameter(int index, int sqlType, Object value) throws SQLException
    {
        // The closed check comes first, so on a closed statement even a bad index reports the
        // statement as closed.
        checkOpen();
        checkParameterIndex(index);
        // Each call stores a new wrapper instead of changing the one in the slot. The copies made
        // by currentParameters are shallow and share wrappers, so this is what stops a later
        // setter from changing a set already queued by addBatch.
        DataWrapper parameter = new DataWrapper();
        parameter.setData(sqlType, value);
        m_parameters[index - 1] = parameter;
    }

    /**
     * @return A copy of the values set.
     * @throws SQLException PARAMETER_NOT_SET for the first input parameter without a value.
     */
    private DataWrapper[] currentParameters() throws SQLException
    {
        for (int i = 0; i < m_parameters.length; i++)
        {
            // OUTPUT parameters may stay unset; INPUT and INPUT_OUTPUT ones must have a value. The
            // error names the first gap by its 1-based number, so an empty slot 0 reports "1".
            if (null == m_parameters[i] && ParameterType.OUTPUT != m_parameterMetadata.get(i).getParameterType())
            {
                throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.PARAMETER_NOT_SET, m_warningListener, ExceptionType.DEFAULT, String.valueOf(i + 1));
            }
        }
        // This is a shallow copy: the array is new, but the wrappers are shared with m_parameters.
        // See setParameter for why sharing them is enough.
        return m_parameters.clone();
    }

    /**
     * @return The value with the SQL type of its Java class; other classes become their text.
     */
    private static DataWrapper wrap(Object x)
    {
        DataWrapper value = new DataWrapper();
        // Order matters here. java.sql.Date, Time and Timestamp extend java.util.Date, so they
        // must be tested before the java.util.Date branch or they would all become TIMESTAMP. Byte
        // widens to SMALLINT. BigInteger becomes a DECIMAL of scale 0. A plain java.util.Date
        // becomes a TIMESTAMP with the same milliseconds. Any other class is sent as its
        // toString() text.
        if (null == x)
            value.setNull(Types.NULL);
        else if (x instanceof String)
            value.setVarChar((String) x);
        else if (x instanceof Integer)
            value.setInteger((Integer) x);
        else if (x instanceof Long)
            value.setBigInt((Long) x);
        else if (x instanceof Short || x instanceof Byte)
            value.setSmallInt(((Number) x).shortValue());
        else if (x instanceof Boolean)
            value.setBoolean((Boolean) x);
        else if (x instanceof Float)
            value.setReal((Float) x);
        else if (x instanceof Double)
            value.setDouble((Double) x);
        else if (x instanceof BigDecimal)
            value.setDecimal((BigDecimal) x);
        else if (x instanceof BigInteger)
            value.setDecimal(new BigDecimal((BigInteger) x));
        else if (x instanceof byte[])
            value.setBinary((byte[]) x);
        else if (x instanceof Date)
            value.setDate((Date) x);
        else if (x instanceof Time)
            value.setTime((Time) x);
        else if (x instanceof Timestamp)
            value.setTimestamp((Timestamp) x);
        else if (x instanceof java.util.Date)
            value.setTimestamp(new Timestamp(((java.util.Date) x).getTime()));
        else
            value.setVarChar(x.toString());
        return value;
    }
}
