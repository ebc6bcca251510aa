package com.amazon.jdbc.common;

import com.amazon.dsi.core.interfaces.IStatement;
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
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.sql.CallableStatement. It keeps the direction of each parameter and whether each output
 * parameter was registered; a driver subclass registers the output parameters and reads their
 * values.
 */
public abstract class SCallableStatement extends SPreparedStatement implements CallableStatement
{
    /**
     * The registered type before any output parameter is registered.
     */
    public static final int NOT_REGISTERED = Integer.MIN_VALUE;

    /**
     * The direction of each parameter, index 0 holding parameter 1.
     */
    protected final List<ParameterType> m_parameterTypes = new ArrayList<ParameterType>();

    /**
     * The scale registered for an exact numeric output parameter, by parameter index.
     */
    protected final Map<Integer, Integer> m_parameterScale = new HashMap<Integer, Integer>();

    /**
     * Whether each parameter is ready to run: true for an input parameter, and for an output
     * parameter once it is registered.
     */
    protected final List<Boolean> m_parameterRegistered = new ArrayList<Boolean>();

    /**
     * The SQL type the output parameter was registered with, NOT_REGISTERED before.
     */
    protected int m_registeredType = NOT_REGISTERED;

    /**
     * Set by every get, so wasNull describes the last value read. It is false before the first
     * read.
     */
    private boolean m_wasNull = false;

    public SCallableStatement(String sql, IStatement statement, SConnection parent, int concurrency) throws SQLException
    {
        super(sql, statement, parent, concurrency);
        // m_parameterMetadata belongs to the superclass, so this loop can only run after
        // super(...). It fills both lists in parameter order, index 0 holding parameter 1.
        for (ParameterMetadata parameter : m_parameterMetadata)
        {
            ParameterType type = parameter.getParameterType();
            m_parameterTypes.add(type);
            // Only OUTPUT and INPUT_OUTPUT parameters start as not ready. Every other direction
            // counts as ready from the start.
            m_parameterRegistered.add(ParameterType.OUTPUT != type && ParameterType.INPUT_OUTPUT != type);
        }
    }

    /**
     * @return The value of an output parameter after the statement ran; null when it has none.
     */
    protected abstract DataWrapper getOutputValue(int index) throws SQLException;

    @Override
    public void registerOutParameter(int index, int sqlType) throws SQLException
    {
        // Without a scale, 0 is passed to the three-argument overload.
        registerOutParameter(index, sqlType, 0);
    }

    @Override
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException
    {
        // The type name is not passed on; this behaves like registerOutParameter(index, sqlType).
        registerOutParameter(index, sqlType, 0);
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Throws once the statement is closed, even if a value was read before.
        checkOpen();
        return m_wasNull;
    }

    @Override
    public String getString(int index) throws SQLException
    {
        return (String) get(index, Types.VARCHAR);
    }

    @Override
    public String getNString(int index) throws SQLException
    {
        // Read exactly as getString is, as VARCHAR.
        return (String) get(index, Types.VARCHAR);
    }

    @Override
    public boolean getBoolean(int index) throws SQLException
    {
        return (Boolean) get(index, Types.BOOLEAN);
    }

    @Override
    public byte getByte(int index) throws SQLException
    {
        // Read as SMALLINT and then narrowed, which keeps only the low 8 bits. A value of 300
        // gives 44, and 200 gives -56.
        return ((Short) get(index, Types.SMALLINT)).byteValue();
    }

    @Override
    public short getShort(int index) throws SQLException
    {
        return (Short) get(index, Types.SMALLINT);
    }

    @Override
    public int getInt(int index) throws SQLException
    {
        return (Integer) get(index, Types.INTEGER);
    }

    @Override
    public long getLong(int index) throws SQLException
    {
        return (Long) get(index, Types.BIGINT);
    }

    @Override
    public float getFloat(int index) throws SQLException
    {
        return (Float) get(index, Types.REAL);
    }

    @Override
    public double getDouble(int index) throws SQLException
    {
        return (Double) get(index, Types.DOUBLE);
    }

    @Override
    public BigDecimal getBigDecimal(int index) throws SQLException
    {
        return (BigDecimal) get(index, Types.DECIMAL);
    }

    @Override
    public byte[] getBytes(int index) throws SQLException
    {
        return (byte[]) get(index, Types.VARBINARY);
    }

    @Override
    public Date getDate(int index) throws SQLException
    {
        return (Date) get(index, Types.DATE);
    }

    @Override
    public Time getTime(int index) throws SQLException
    {
        return (Time) get(index, Types.TIME);
    }

    @Override
    public Timestamp getTimestamp(int index) throws SQLException
    {
        return (Timestamp) get(index, Types.TIMESTAMP);
    }

    @Override
    public Object getObject(int index) throws SQLException
    {
        // JAVA_OBJECT matches no case in get, so the default branch returns the value in its own
        // type.
        return get(index, Types.JAVA_OBJECT);
    }

    /**
     * This and the remaining index getters below (Calendar variants, type-map and Class getObject,
     * LOBs, streams, Ref, URL, RowId, SQLXML) throw SQLFeatureNotSupportedException naming the
     * method.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException { throw SConnection.notSupported("getBigDecimal"); }

    @Override
    public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { throw SConnection.notSupported("getObject"); }

    @Override
    public <T> T getObject(int index, Class<T> type) throws SQLException { throw SConnection.notSupported("getObject"); }

    @Override
    public Date getDate(int index, Calendar cal) throws SQLException { throw SConnection.notSupported("getDate"); }

    @Override
    public Time getTime(int index, Calendar cal) throws SQLException { throw SConnection.notSupported("getTime"); }

    @Override
    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException { throw SConnection.notSupported("getTimestamp"); }

    @Override
    public Ref getRef(int index) throws SQLException { throw SConnection.notSupported("getRef"); }

    @Override
    public Blob getBlob(int index) throws SQLException { throw SConnection.notSupported("getBlob"); }

    @Override
    public Clob getClob(int index) throws SQLException { throw SConnection.notSupported("getClob"); }

    @Override
    public NClob getNClob(int index) throws SQLException { throw SConnection.notSupported("getNClob"); }

    @Override
    public Array getArray(int index) throws SQLException { throw SConnection.notSupported("getArray"); }

    @Override
    public URL getURL(int index) throws SQLException { throw SConnection.notSupported("getURL"); }

    @Override
    public RowId getRowId(int index) throws SQLException { throw SConnection.notSupported("getRowId"); }

    @Override
    public SQLXML getSQLXML(int index) throws SQLException { throw SConnection.notSupported("getSQLXML"); }

    @Override
    public Reader getCharacterStream(int index) throws SQLException { throw SConnection.notSupported("getCharacterStream"); }

    @Override
    public Reader getNCharacterStream(int index) throws SQLException { throw SConnection.notSupported("getNCharacterStream"); }

    /**
     * Every by-name method from here on throws SQLFeatureNotSupportedException; parameters can
     * only be addressed by index.
     */
    @Override
    public void registerOutParameter(String name, int sqlType) throws SQLException { throw SConnection.notSupported("registerOutParameter"); }

    @Override
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { throw SConnection.notSupported("registerOutParameter"); }

    @Override
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { throw SConnection.notSupported("registerOutParameter"); }

    @Override
    public void setURL(String name, URL x) throws SQLException { throw SConnection.notSupported("setURL"); }

    @Override
    public void setNull(String name, int sqlType) throws SQLException { throw SConnection.notSupported("setNull"); }

    @Override
    public void setNull(String name, int sqlType, String typeName) throws SQLException { throw SConnection.notSupported("setNull"); }

    @Override
    public void setBoolean(String name, boolean x) throws SQLException { throw SConnection.notSupported("setBoolean"); }

    @Override
    public void setByte(String name, byte x) throws SQLException { throw SConnection.notSupported("setByte"); }

    @Override
    public void setShort(String name, short x) throws SQLException { throw SConnection.notSupported("setShort"); }

    @Override
    public void setInt(String name, int x) throws SQLException { throw SConnection.notSupported("setInt"); }

    @Override
    public void setLong(String name, long x) throws SQLException { throw SConnection.notSupported("setLong"); }

    @Override
    public void setFloat(String name, float x) throws SQLException { throw SConnection.notSupported("setFloat"); }

    @Override
    public void setDouble(String name, double x) throws SQLException { throw SConnection.notSupported("setDouble"); }

    @Override
    public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw SConnection.notSupported("setBigDecimal"); }

    @Override
    public void setString(String name, String x) throws SQLException { throw SConnection.notSupported("setString"); }

    @Override
    public void setNString(String name, String x) throws SQLException { throw SConnection.notSupported("setNString"); }

    @Override
    public void setBytes(String name, byte[] x) throws SQLException { throw SConnection.notSupported("setBytes"); }

    @Override
    public void setDate(String name, Date x) throws SQLException { throw SConnection.notSupported("setDate"); }

    @Override
    public void setDate(String name, Date x, Calendar cal) throws SQLException { throw SConnection.notSupported("setDate"); }

    @Override
    public void setTime(String name, Time x) throws SQLException { throw SConnection.notSupported("setTime"); }

    @Override
    public void setTime(String name, Time x, Calendar cal) throws SQLException { throw SConnection.notSupported("setTime"); }

    @Override
    public void setTimestamp(String name, Timestamp x) throws SQLException { throw SConnection.notSupported("setTimestamp"); }

    @Override
    public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { throw SConnection.notSupported("setTimestamp"); }

    @Override
    public void setObject(String name, Object x) throws SQLException { throw SConnection.notSupported("setObject"); }

    @Override
    public void setObject(String name, Object x, int sqlType) throws SQLException { throw SConnection.notSupported("setObject"); }

    @Override
    public void setObject(String name, Object x, int sqlType, int scale) throws SQLException { throw SConnection.notSupported("setObject"); }

    @Override
    public void setAsciiStream(String name, InputStream x) throws SQLException { throw SConnection.notSupported("setAsciiStream"); }

    @Override
    public void setAsciiStream(String name, InputStream x, int length) throws SQLException { throw SConnection.notSupported("setAsciiStream"); }

    @Override
    public void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw SConnection.notSupported("setAsciiStream"); }

    @Override
    public void setBinaryStream(String name, InputStream x) throws SQLException { throw SConnection.notSupported("setBinaryStream"); }

    @Override
    public void setBinaryStream(String name, InputStream x, int length) throws SQLException { throw SConnection.notSupported("setBinaryStream"); }

    @Override
    public void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw SConnection.notSupported("setBinaryStream"); }

    @Override
    public void setCharacterStream(String name, Reader x) throws SQLException { throw SConnection.notSupported("setCharacterStream"); }

    @Override
    public void setCharacterStream(String name, Reader x, int length) throws SQLException { throw SConnection.notSupported("setCharacterStream"); }

    @Override
    public void setCharacterStream(String name, Reader x, long length) throws SQLException { throw SConnection.notSupported("setCharacterStream"); }

    @Override
    public void setNCharacterStream(String name, Reader x) throws SQLException { throw SConnection.notSupported("setNCharacterStream"); }

    @Override
    public void setNCharacterStream(String name, Reader x, long length) throws SQLException { throw SConnection.notSupported("setNCharacterStream"); }

    @Override
    public void setBlob(String name, Blob x) throws SQLException { throw SConnection.notSupported("setBlob"); }

    @Override
    public void setBlob(String name, InputStream x) throws SQLException { throw SConnection.notSupported("setBlob"); }

    @Override
    public void setBlob(String name, InputStream x, long length) throws SQLException { throw SConnection.notSupported("setBlob"); }

    @Override
    public void setClob(String name, Clob x) throws SQLException { throw SConnection.notSupported("setClob"); }

    @Override
    public void setClob(String name, Reader x) throws SQLException { throw SConnection.notSupported("setClob"); }

    @Override
    public void setClob(String name, Reader x, long length) throws SQLException { throw SConnection.notSupported("setClob"); }

    @Override
    public void setNClob(String name, NClob x) throws SQLException { throw SConnection.notSupported("setNClob"); }

    @Override
    public void setNClob(String name, Reader x) throws SQLException { throw SConnection.notSupported("setNClob"); }

    @Override
    public void setNClob(String name, Reader x, long length) throws SQLException { throw SConnection.notSupported("setNClob"); }

    @Override
    public void setRowId(String name, RowId x) throws SQLException { throw SConnection.notSupported("setRowId"); }

    @Override
    public void setSQLXML(String name, SQLXML x) throws SQLException { throw SConnection.notSupported("setSQLXML"); }

    @Override
    public String getString(String name) throws SQLException { throw SConnection.notSupported("getString"); }

    @Override
    public String getNString(String name) throws SQLException { throw SConnection.notSupported("getNString"); }

    @Override
    public boolean getBoolean(String name) throws SQLException { throw SConnection.notSupported("getBoolean"); }

    @Override
    public byte getByte(String name) throws SQLException { throw SConnection.notSupported("getByte"); }

    @Override
    public short getShort(String name) throws SQLException { throw SConnection.notSupported("getShort"); }

    @Override
    public int getInt(String name) throws SQLException { throw SConnection.notSupported("getInt"); }

    @Override
    public long getLong(String name) throws SQLException { throw SConnection.notSupported("getLong"); }

    @Override
    public float getFloat(String name) throws SQLException { throw SConnection.notSupported("getFloat"); }

    @Override
    public double getDouble(String name) throws SQLException { throw SConnection.notSupported("getDouble"); }

    @Override
    public BigDecimal getBigDecimal(String name) throws SQLException { throw SConnection.notSupported("getBigDecimal"); }

    @Override
    public byte[] getBytes(String name) throws SQLException { throw SConnection.notSupported("getBytes"); }

    @Override
    public Date getDate(String name) throws SQLException { throw SConnection.notSupported("getDate"); }

    @Override
    public Date getDate(String name, Calendar cal) throws SQLException { throw SConnection.notSupported("getDate"); }

    @Override
    public Time getTime(String name) throws SQLException { throw SConnection.notSupported("getTime"); }

    @Override
    public Time getTime(String name, Calendar cal) throws SQLException { throw SConnection.notSupported("getTime"); }

    @Override
    public Timestamp getTimestamp(String name) throws SQLException { throw SConnection.notSupported("getTimestamp"); }

    @Override
    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { throw SConnection.notSupported("getTimestamp"); }

    @Override
    public Object getObject(String name) throws SQLException { throw SConnection.notSupported("getObject"); }

    @Override
    public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { throw SConnection.notSupported("getObject"); }

    @Override
    public <T> T getObject(String name, Class<T> type) throws SQLException { throw SConnection.notSupported("getObject"); }

    @Override
    public Ref getRef(String name) throws SQLException { throw SConnection.notSupported("getRef"); }

    @Override
    public Blob getBlob(String name) throws SQLException { throw SConnection.notSupported("getBlob"); }

    @Override
    public Clob getClob(String name) throws SQLException { throw SConnection.notSupported("getClob"); }

    @Override
    public NClob getNClob(String name) throws SQLException { throw SConnection.notSupported("getNClob"); }

    @Override
    public Array getArray(String name) throws SQLException { throw SConnection.notSupported("getArray"); }

    @Override
    public URL getURL(String name) throws SQLException { throw SConnection.notSupported("getURL"); }

    @Override
    public RowId getRowId(String name) throws SQLException { throw SConnection.notSupported("getRowId"); }

    @Override
    public SQLXML getSQLXML(String name) throws SQLException { throw SConnection.notSupported("getSQLXML"); }

    @Override
    public Reader getCharacterStream(String name) throws SQLException { throw SConnection.notSupported("getCharacterStream"); }

    @Override
    public Reader getNCharacterStream(String name) throws SQLException { throw SConnection.notSupported("getNCharacterStream"); }

    /**
     * Reads an output parameter as the given SQL type (JAVA_OBJECT: as its own type) and records
     * whether it was SQL NULL.
     *
     * @throws SQLException NOT_OUTPUT_REGISTERED when the parameter is not a registered output one.
     */
    private Object get(int index, int sqlType) throws SQLException
    {
        // The order matters: the open check comes first, then the index is checked before index -
        // 1 is used on the lists.
        checkOpen();
        checkParameterIndex(index);
        // Input parameters are marked ready at construction, so the INPUT test is what rejects
        // them. The readiness test rejects OUTPUT and INPUT_OUTPUT parameters not yet registered.
        if (ParameterType.INPUT == m_parameterTypes.get(index - 1) || !m_parameterRegistered.get(index - 1))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.NOT_OUTPUT_REGISTERED, m_warningListener, ExceptionType.DEFAULT);
        }
        // When a parameter has no value, a new DataWrapper takes its place, so the null test and
        // the converters always get an object.
        DataWrapper value = getOutputValue(index);
        if (null == value)
        {
            value = new DataWrapper();
        }
        // Recorded before the conversion, so a conversion that throws still changes what wasNull
        // reports.
        m_wasNull = value.isNull();
        try
        {
            // Each case serves one family of getters: SMALLINT serves getShort and getByte, and
            // VARCHAR serves getString and getNString. Any type not listed, JAVA_OBJECT included,
            // goes to toObject.
            switch (sqlType)
            {
                case Types.VARCHAR:
                    return TypeConverter.toString(value);
                case Types.BOOLEAN:
                    return TypeConverter.toBoolean(value);
                case Types.SMALLINT:
                    return TypeConverter.toShort(value);
                case Types.INTEGER:
                    return TypeConverter.toInt(value);
                case Types.BIGINT:
                    return TypeConverter.toLong(value);
                case Types.REAL:
                    return TypeConverter.toFloat(value);
                case Types.DOUBLE:
                    return TypeConverter.toDouble(value);
                case Types.DECIMAL:
                    return TypeConverter.toBigDecimal(value);
                case Types.VARBINARY:
                    return TypeConverter.toBytes(value);
                case Types.DATE:
                    return TypeConverter.toDate(value);
                case Types.TIME:
                    return TypeConverter.toTime(value);
                case Types.TIMESTAMP:
                    return TypeConverter.toTimestamp(value);
                default:
                    return TypeConverter.toObject(value);
            }
        }
        catch (ErrorException e)
        {
            // Only ErrorException from the converters is turned into an SQLException; other
            // exceptions pass through unchanged.
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }
}
