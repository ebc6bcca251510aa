package com.amazon.jdbc.common;

import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;
import com.amazon.utilities.conversion.TypeConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A forward-only, read-only java.sql.ResultSet over a DSI result set. Each getter converts the
 * column's DataWrapper with TypeConverter. Updates, scrolling and large objects are not supported.
 */
public class SResultSet implements ResultSet
{
    /**
     * A conversion of a column value to what a getter gives.
     */
    private interface Conversion<T>
    {
        /**
         * Lets TypeConverter methods and lambdas be passed to get(). An ErrorException they throw
         * becomes an SQLException there.
         */
        T convert(DataWrapper data) throws ErrorException;
    }

    /** The conversions of getObject(int, Class), by class. */
    private static final Map<Class<?>, Conversion<?>> s_conversions = new HashMap<>();

    /**
     * Filled once at class load and only read afterwards.
     */
    static
    {
        s_conversions.put(String.class, TypeConverter::toString);
        s_conversions.put(Boolean.class, TypeConverter::toBoolean);
        s_conversions.put(Byte.class, TypeConverter::toByte);
        s_conversions.put(Short.class, TypeConverter::toShort);
        s_conversions.put(Integer.class, TypeConverter::toInt);
        s_conversions.put(Long.class, TypeConverter::toLong);
        s_conversions.put(Float.class, TypeConverter::toFloat);
        s_conversions.put(Double.class, TypeConverter::toDouble);
        s_conversions.put(BigDecimal.class, TypeConverter::toBigDecimal);
        s_conversions.put(byte[].class, TypeConverter::toBytes);
        s_conversions.put(Date.class, TypeConverter::toDate);
        s_conversions.put(Time.class, TypeConverter::toTime);
        s_conversions.put(Timestamp.class, TypeConverter::toTimestamp);
        // The java.time entries convert through the java.sql types. A NULL passes through as null
        // instead of having toLocalDate, toLocalTime or toLocalDateTime called on it.
        s_conversions.put(LocalDate.class, data ->
        {
            Date value = TypeConverter.toDate(data);
            return null == value ? null : value.toLocalDate();
        });
        s_conversions.put(LocalTime.class, data ->
        {
            Time value = TypeConverter.toTime(data);
            return null == value ? null : value.toLocalTime();
        });
        s_conversions.put(LocalDateTime.class, data ->
        {
            Timestamp value = TypeConverter.toTimestamp(data);
            return null == value ? null : value.toLocalDateTime();
        });
    }

    private final SStatement m_statement;

    private final IResultSet m_resultSet;

    private final ILogger m_log;

    private final List<ColumnMetadata> m_columns;

    /** The 1-based index of each column label, case-insensitive; the first column of a label wins. */
    private final Map<String, Integer> m_labels = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Built on the first getMetaData call and reused after that.
     */
    private ResultSetMetaData m_metadata;

    private boolean m_isClosed;

    /**
     * True only between a next() that returned true and the following call; close() also clears
     * it.
     */
    private boolean m_isOnRow;

    /**
     * Once set, it stays set for the life of the result set.
     */
    private boolean m_isAfterLast;

    private int m_row;

    /**
     * Set by the last getter that read a column, and reset by next().
     */
    private boolean m_wasNull;

    /**
     * Only stored and returned; no rows are fetched by it.
     */
    private int m_fetchSize;

    /**
     * @param statement The statement that made the rows; null for metadata results.
     * @param resultSet The rows.
     * @param log       The log.
     */
    public SResultSet(SStatement statement, IResultSet resultSet, ILogger log) throws SQLException
    {
        LogUtilities.logFunctionEntrance(log, statement, resultSet);
        m_statement = statement;
        m_resultSet = resultSet;
        m_log = log;
        List<ColumnMetadata> columns = resultSet.getSelectColumns();
        // A null column list counts as no columns. Every index is then rejected and findColumn
        // always fails.
        m_columns = null == columns ? Collections.<ColumnMetadata>emptyList() : columns;
        for (int i = 0; i < m_columns.size(); i++)
        {
            String name = m_columns.get(i).getName();
            if (null != name)
            {
                // Columns with a null name get no label and can only be read by index.
                m_labels.putIfAbsent(name, i + 1);
            }
        }
    }

    @Override
    public boolean next() throws SQLException
    {
        checkOpen();
        // Once the end is reached the DSI result set is not asked again, and next() keeps
        // returning false.
        if (m_isAfterLast)
        {
            return false;
        }
        try
        {
            m_isOnRow = m_resultSet.moveToNextRow();
        }
        catch (ErrorException e)
        {
            // A failed move leaves no current row, but m_isAfterLast is not set, so a later next()
            // asks the DSI result set again.
            m_isOnRow = false;
            LogUtilities.logError(e, m_log);
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
        if (m_isOnRow)
        {
            // Counts only rows reached. After the end, m_row stays at the last row's number, and
            // getRow reports 0 there.
            m_row++;
        }
        m_isAfterLast = !m_isOnRow;
        m_wasNull = false;
        return m_isOnRow;
    }

    /**
     * Closes the rows; closing again does nothing.
     */
    @Override
    public void close()
    {
        // Logged on every call, including repeated closes.
        LogUtilities.logFunctionEntrance(m_log);
        if (!m_isClosed)
        {
            // The flag is set before the DSI result set is closed, so a second close() does
            // nothing.
            m_isClosed = true;
            m_isOnRow = false;
            m_resultSet.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        checkOpen();
        return m_wasNull;
    }

    /**
     * @return The 1-based index of the first column whose label matches, ignoring case.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
        checkOpen();
        // A null label is caught here, so it reports INVALID_COLUMN_NAME instead of reaching the
        // case-insensitive comparator.
        Integer index = null == columnLabel ? null : m_labels.get(columnLabel);
        if (null == index)
        {
            throw error(JDBCMessageKey.INVALID_COLUMN_NAME, columnLabel);
        }
        return index;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        if (null == m_metadata)
        {
            m_metadata = new SResultSetMetaData(m_columns);
        }
        return m_metadata;
    }

    @Override
    public String getString(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toString);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toBoolean);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toByte);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toShort);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toInt);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toLong);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toFloat);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toDouble);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toBigDecimal);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        BigDecimal value = getBigDecimal(columnIndex);
        // Rounds half up. For example, 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34.
        return null == value ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toBytes);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toDate);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toTime);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toTimestamp);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        Date value = getDate(columnIndex);
        // A NULL value or a null calendar returns the value as read. Otherwise the time moves into
        // the calendar's zone through inCalendar.
        return null == value || null == cal ? value : new Date(inCalendar(value, cal));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        Time value = getTime(columnIndex);
        return null == value || null == cal ? value : new Time(inCalendar(value, cal));
    }

    /**
     * A timestamp without time zone is read as a wall-clock time in the calendar's time zone; a
     * timestamp with time zone is already an instant and ignores the calendar.
     */
    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        Timestamp value = getTimestamp(columnIndex);
        // m_columns is read only after getTimestamp has checked the index, and only when the value
        // is non-null. So this get never sees an invalid index.
        if (null == value || null == cal
            || "timestamptz".equalsIgnoreCase(m_columns.get(columnIndex - 1).getTypeMetadata().getTypeName()))
        {
            return value;
        }
        Timestamp result = new Timestamp(inCalendar(value, cal));
        // inCalendar keeps only milliseconds, so the nanoseconds are copied back. For example,
        // 12:00:00.123456789 keeps the 456789 that the millisecond step drops.
        result.setNanos(value.getNanos());
        return result;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
        return get(columnIndex, TypeConverter::toObject);
    }

    /**
     * Supports the getter types, LocalDate, LocalTime, LocalDateTime, and any class the value of
     * getObject(int) is an instance of.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        // A class not in the map falls back to toObject and is then checked with isInstance. For
        // example, Number.class works for an Integer value, and a mismatch throws
        // CONVERSION_NOT_SUPPORTED. A primitive class such as int.class matches no object, so any
        // non-null value fails for it. A NULL value gives null for every class.
        Object value = get(columnIndex, s_conversions.getOrDefault(type, TypeConverter::toObject));
        if (null != value && !type.isInstance(value))
        {
            throw error(JDBCMessageKey.CONVERSION_NOT_SUPPORTED, value.getClass().getName(), type.getName());
        }
        return type.cast(value);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        // A null or empty map acts like getObject(int); any type mapping is refused.
        if (null != map && !map.isEmpty())
        {
            throw SConnection.notSupported("getObject");
        }
        return getObject(columnIndex);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        // The stream is built over the whole value, which has already been read into memory.
        return null == value ? null : new StringReader(value);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        byte[] value = getBytes(columnIndex);
        return null == value ? null : new ByteArrayInputStream(value);
    }

    @Override
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }

    @Override
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }

    @Override
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }

    @Override
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }

    @Override
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }

    @Override
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }

    @Override
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }

    @Override
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }

    @Override
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }

    @Override
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }

    @Override
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        // No warnings are ever kept, so this is always null, and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkOpen();
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkOpen();
        return m_statement;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkOpen();
        return m_fetchSize;
    }

    /**
     * Keeps the hint; the rows already stream in the statement's fetch size.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        // The value is not checked; any int, negative included, is stored.
        m_fetchSize = rows;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkOpen();
        // Only FETCH_FORWARD is accepted, since rows can only move forward.
        if (FETCH_FORWARD != direction)
        {
            throw SConnection.notSupported("setFetchDirection");
        }
    }

    @Override
    public int getType() throws SQLException
    {
        checkOpen();
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        checkOpen();
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkOpen();
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getRow() throws SQLException
    {
        checkOpen();
        // Reports 0 before the first row, after the last row and after close.
        return m_isOnRow ? m_row : 0;
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        checkOpen();
        return m_isOnRow && 1 == m_row;
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        checkOpen();
        // m_row only grows on a row actually reached. On a result set with no rows it stays 0, so
        // isAfterLast is false even after next() has returned false.
        return m_isAfterLast && 0 < m_row;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (!iface.isInstance(this))
        {
            throw error(JDBCMessageKey.NOT_SUPPORTED, "unwrap(" + iface.getName() + ")");
        }
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    /**
     * No scrolling: next() is the only way to move, and the position checks that would need a look
     * ahead are refused.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException { throw SConnection.notSupported("isBeforeFirst"); }

    @Override
    public boolean isLast() throws SQLException { throw SConnection.notSupported("isLast"); }

    @Override
    public void beforeFirst() throws SQLException { throw SConnection.notSupported("beforeFirst"); }

    @Override
    public void afterLast() throws SQLException { throw SConnection.notSupported("afterLast"); }

    @Override
    public boolean first() throws SQLException { throw SConnection.notSupported("first"); }

    @Override
    public boolean last() throws SQLException { throw SConnection.notSupported("last"); }

    @Override
    public boolean absolute(int row) throws SQLException { throw SConnection.notSupported("absolute"); }

    @Override
    public boolean relative(int rows) throws SQLException { throw SConnection.notSupported("relative"); }

    @Override
    public boolean previous() throws SQLException { throw SConnection.notSupported("previous"); }

    @Override
    public String getCursorName() throws SQLException { throw SConnection.notSupported("getCursorName"); }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw SConnection.notSupported("getAsciiStream"); }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException { throw SConnection.notSupported("getAsciiStream"); }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw SConnection.notSupported("getUnicodeStream"); }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw SConnection.notSupported("getUnicodeStream"); }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw SConnection.notSupported("getNCharacterStream"); }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw SConnection.notSupported("getNCharacterStream"); }

    @Override
    public Ref getRef(int columnIndex) throws SQLException { throw SConnection.notSupported("getRef"); }

    @Override
    public Ref getRef(String columnLabel) throws SQLException { throw SConnection.notSupported("getRef"); }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException { throw SConnection.notSupported("getBlob"); }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException { throw SConnection.notSupported("getBlob"); }

    @Override
    public Clob getClob(int columnIndex) throws SQLException { throw SConnection.notSupported("getClob"); }

    @Override
    public Clob getClob(String columnLabel) throws SQLException { throw SConnection.notSupported("getClob"); }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException { throw SConnection.notSupported("getNClob"); }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException { throw SConnection.notSupported("getNClob"); }

    @Override
    public Array getArray(int columnIndex) throws SQLException { throw SConnection.notSupported("getArray"); }

    @Override
    public Array getArray(String columnLabel) throws SQLException { throw SConnection.notSupported("getArray"); }

    @Override
    public URL getURL(int columnIndex) throws SQLException { throw SConnection.notSupported("getURL"); }

    @Override
    public URL getURL(String columnLabel) throws SQLException { throw SConnection.notSupported("getURL"); }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException { throw SConnection.notSupported("getRowId"); }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException { throw SConnection.notSupported("getRowId"); }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw SConnection.notSupported("getSQLXML"); }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw SConnection.notSupported("getSQLXML"); }

    @Override
    public boolean rowUpdated() throws SQLException { throw SConnection.notSupported("rowUpdated"); }

    @Override
    public boolean rowInserted() throws SQLException { throw SConnection.notSupported("rowInserted"); }

    @Override
    public boolean rowDeleted() throws SQLException { throw SConnection.notSupported("rowDeleted"); }

    @Override
    public void insertRow() throws SQLException { throw SConnection.notSupported("insertRow"); }

    @Override
    public void updateRow() throws SQLException { throw SConnection.notSupported("updateRow"); }

    @Override
    public void deleteRow() throws SQLException { throw SConnection.notSupported("deleteRow"); }

    @Override
    public void refreshRow() throws SQLException { throw SConnection.notSupported("refreshRow"); }

    @Override
    public void cancelRowUpdates() throws SQLException { throw SConnection.notSupported("cancelRowUpdates"); }

    @Override
    public void moveToInsertRow() throws SQLException { throw SConnection.notSupported("moveToInsertRow"); }

    @Override
    public void moveToCurrentRow() throws SQLException { throw SConnection.notSupported("moveToCurrentRow"); }

    @Override
    public void updateNull(int columnIndex) throws SQLException { throw SConnection.notSupported("updateNull"); }

    @Override
    public void updateNull(String columnLabel) throws SQLException { throw SConnection.notSupported("updateNull"); }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw SConnection.notSupported("updateBoolean"); }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw SConnection.notSupported("updateBoolean"); }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException { throw SConnection.notSupported("updateByte"); }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException { throw SConnection.notSupported("updateByte"); }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException { throw SConnection.notSupported("updateShort"); }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException { throw SConnection.notSupported("updateShort"); }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException { throw SConnection.notSupported("updateInt"); }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException { throw SConnection.notSupported("updateInt"); }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException { throw SConnection.notSupported("updateLong"); }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException { throw SConnection.notSupported("updateLong"); }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException { throw SConnection.notSupported("updateFloat"); }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException { throw SConnection.notSupported("updateFloat"); }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException { throw SConnection.notSupported("updateDouble"); }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException { throw SConnection.notSupported("updateDouble"); }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw SConnection.notSupported("updateBigDecimal"); }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw SConnection.notSupported("updateBigDecimal"); }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException { throw SConnection.notSupported("updateString"); }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException { throw SConnection.notSupported("updateString"); }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException { throw SConnection.notSupported("updateNString"); }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException { throw SConnection.notSupported("updateNString"); }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw SConnection.notSupported("updateBytes"); }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw SConnection.notSupported("updateBytes"); }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException { throw SConnection.notSupported("updateDate"); }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException { throw SConnection.notSupported("updateDate"); }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException { throw SConnection.notSupported("updateTime"); }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException { throw SConnection.notSupported("updateTime"); }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw SConnection.notSupported("updateTimestamp"); }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw SConnection.notSupported("updateTimestamp"); }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException { throw SConnection.notSupported("updateObject"); }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException { throw SConnection.notSupported("updateObject"); }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw SConnection.notSupported("updateObject"); }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw SConnection.notSupported("updateObject"); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw SConnection.notSupported("updateAsciiStream"); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw SConnection.notSupported("updateAsciiStream"); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw SConnection.notSupported("updateAsciiStream"); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw SConnection.notSupported("updateAsciiStream"); }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw SConnection.notSupported("updateAsciiStream"); }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw SConnection.notSupported("updateAsciiStream"); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw SConnection.notSupported("updateBinaryStream"); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw SConnection.notSupported("updateBinaryStream"); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw SConnection.notSupported("updateBinaryStream"); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw SConnection.notSupported("updateBinaryStream"); }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw SConnection.notSupported("updateBinaryStream"); }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw SConnection.notSupported("updateBinaryStream"); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw SConnection.notSupported("updateCharacterStream"); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw SConnection.notSupported("updateCharacterStream"); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw SConnection.notSupported("updateCharacterStream"); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw SConnection.notSupported("updateCharacterStream"); }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateCharacterStream"); }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateCharacterStream"); }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw SConnection.notSupported("updateNCharacterStream"); }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw SConnection.notSupported("updateNCharacterStream"); }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateNCharacterStream"); }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateNCharacterStream"); }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw SConnection.notSupported("updateRef"); }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw SConnection.notSupported("updateRef"); }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw SConnection.notSupported("updateBlob"); }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw SConnection.notSupported("updateBlob"); }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw SConnection.notSupported("updateBlob"); }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw SConnection.notSupported("updateBlob"); }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw SConnection.notSupported("updateBlob"); }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw SConnection.notSupported("updateBlob"); }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw SConnection.notSupported("updateClob"); }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw SConnection.notSupported("updateClob"); }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw SConnection.notSupported("updateClob"); }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException { throw SConnection.notSupported("updateClob"); }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateClob"); }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateClob"); }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw SConnection.notSupported("updateNClob"); }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw SConnection.notSupported("updateNClob"); }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw SConnection.notSupported("updateNClob"); }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException { throw SConnection.notSupported("updateNClob"); }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateNClob"); }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { throw SConnection.notSupported("updateNClob"); }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException { throw SConnection.notSupported("updateArray"); }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException { throw SConnection.notSupported("updateArray"); }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw SConnection.notSupported("updateRowId"); }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw SConnection.notSupported("updateRowId"); }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw SConnection.notSupported("updateSQLXML"); }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw SConnection.notSupported("updateSQLXML"); }

    /**
     * Reads a column of the current row, records whether it is NULL and converts it.
     */
    private <T> T get(int columnIndex, Conversion<T> conversion) throws SQLException
    {
        checkOpen();
        // The checks run in this order: closed, then no current row, then bad index. Before the
        // first next() or past the end, even a bad column index reports NO_CURRENT_ROW.
        if (!m_isOnRow)
        {
            throw error(JDBCMessageKey.NO_CURRENT_ROW);
        }
        if (1 > columnIndex || m_columns.size() < columnIndex)
        {
            throw error(JDBCMessageKey.INVALID_COLUMN_INDEX, String.valueOf(columnIndex));
        }
        try
        {
            DataWrapper data = m_resultSet.getData(columnIndex - 1);
            // A missing value is replaced with a new DataWrapper, so a conversion never receives
            // null. m_wasNull then follows that wrapper's isNull().
            if (null == data)
            {
                data = new DataWrapper();
            }
            // Set before converting, so wasNull reflects this column even when the conversion then
            // throws.
            m_wasNull = data.isNull();
            return conversion.convert(data);
        }
        catch (ErrorException e)
        {
            LogUtilities.logError(e, m_log);
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
    }

    private void checkOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw error(JDBCMessageKey.RESULTSET_CLOSED);
        }
    }

    /**
     * @return The time in milliseconds of the value's wall-clock fields (read in the default time
     *         zone) taken in the calendar's time zone.
     */
    private static long inCalendar(java.util.Date value, Calendar cal)
    {
        // Fields are read in the default time zone and then set into a clone of cal, so the
        // caller's calendar is not changed. For example, 10:00 read in UTC and placed in a UTC+2
        // calendar gives 08:00 UTC, which is 2 hours' fewer milliseconds.
        Calendar local = Calendar.getInstance();
        local.setTime(value);
        Calendar target = (Calendar) cal.clone();
        // Clearing first stops fields of the clone's current time from mixing into the result.
        // Only the listed fields are set.
        target.clear();
        for (int field : new int[] {Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND})
        {
            target.set(field, local.get(field));
        }
        return target.getTimeInMillis();
    }

    private static SQLException error(JDBCMessageKey key, String... params)
    {
        // No warning listener is passed; the params fill the message for the key.
        return ExceptionConverter.getInstance().toSQLException(key, null, ExceptionType.DEFAULT, params);
    }

}
