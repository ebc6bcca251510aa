package com.amazon.jdbc.common;

import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.exceptions.ExceptionType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The columns of a result set, as java.sql.ResultSetMetaData. Columns are read-only and come from
 * no named table.
 */
public class SResultSetMetaData implements ResultSetMetaData
{
    /**
     * Element 0 is column 1; the list's order is the JDBC column order.
     */
    private final List<ColumnMetadata> m_columns;

    /**
     * @param columns The columns of the result set, in order.
     */
    public SResultSetMetaData(List<ColumnMetadata> columns)
    {
        m_columns = columns;
    }

    @Override
    public int getColumnCount()
    {
        // An empty list gives 0, and then every index-taking method throws.
        return m_columns.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        // Called only to check the index, so an out-of-range column throws even where the answer
        // is the same for every column.
        getColumn(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        // Only character types count as case-sensitive. An invalid index throws from getColumnType
        // before the switch.
        switch (getColumnType(column))
        {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        getColumn(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException
    {
        return getColumn(column).getNullable();
    }

    @Override
    public boolean isSigned(int column) throws SQLException
    {
        switch (getColumnType(column))
        {
            // BIT, BOOLEAN, character, binary and date/time types fall to the default and report
            // unsigned.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        return getColumn(column).getColumnLength();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        // Label and name are the same value; no separate alias is kept.
        return getColumn(column).getName();
    }

    @Override
    public String getColumnName(int column) throws SQLException
    {
        return getColumn(column).getName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException
    {
        getColumn(column);
        // JDBC uses "" for "not applicable", and there is no schema, table or catalog to report.
        return "";
    }

    @Override
    public int getPrecision(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getPrecision();
    }

    @Override
    public int getScale(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException
    {
        getColumn(column);
        return "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException
    {
        getColumn(column);
        return "";
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        return getColumn(column).getTypeMetadata().getTypeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        getColumn(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        getColumn(column);
        return false;
    }

    /**
     * @return The class of the objects that getObject gives for the column.
     */
    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        // Derived from the SQL type code alone, so it must agree with what the getters return for
        // that code.
        return getClassName(getColumnType(column));
    }

    /**
     * @return The name of the Java class that getObject gives for values of the SQL type.
     */
    static String getClassName(int sqlType)
    {
        // TINYINT and SMALLINT give Integer, as JDBC's getObject mapping does. Character types,
        // and any code not listed, give String.
        switch (sqlType)
        {
            case Types.BIT: case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE:
                return Double.class.getName();
            case Types.NUMERIC: case Types.DECIMAL:
                return java.math.BigDecimal.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return byte[].class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            default:
                return String.class.getName();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // This class wraps nothing, so only interfaces this object itself implements can be
        // unwrapped.
        if (!iface.isInstance(this))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.NOT_SUPPORTED, null, ExceptionType.DEFAULT, "unwrap(" + iface.getName() + ")");
        }
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    private ColumnMetadata getColumn(int column) throws SQLException
    {
        // Valid indexes are 1 to size. Column 0, a negative column and size + 1 all throw
        // INVALID_COLUMN_INDEX.
        if (1 > column || m_columns.size() < column)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_COLUMN_INDEX, null, ExceptionType.DEFAULT, String.valueOf(column));
        }
        // Converts the 1-based JDBC index to the list's 0-based index.
        return m_columns.get(column - 1);
    }
}
