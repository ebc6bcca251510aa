package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a metadata result, kept as text and given in the types of the columns the
 * java.sql.DatabaseMetaData Javadoc names for their kind of metadata.
 */
public class DSIMetadataResultSet implements IResultSet
{
    private final List<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

    private final int[] m_types;

    private List<String[]> m_rows;

    /**
     * -1 is before the first row, so moveToNextRow must succeed before getData is called.
     */
    private int m_current = -1;

    /**
     * @param id   The kind of metadata; its layout gives the columns.
     * @param rows The rows, each with one text value (or null) a column.
     */
    public DSIMetadataResultSet(MetadataSourceID id, List<String[]> rows)
    {
        String[] columns = id.getColumns();
        m_types = new int[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            m_types[i] = getColumnType(columns[i]);
            // Precision is the digit count of the type's maximum: 32767 has 5, 2147483647 has 10,
            // 9223372036854775807 has 19. VARCHAR gets 255 and BOOLEAN 1.
            int precision = Types.VARCHAR == m_types[i] ? 255 : Types.SMALLINT == m_types[i] ? 5 : Types.INTEGER == m_types[i] ? 10
                : Types.BIGINT == m_types[i] ? 19 : 1;
            TypeMetadata type = new TypeMetadata(m_types[i], JDBCType.valueOf(m_types[i]).getName(), precision, 0);
            // The type suffix is dropped from the name, e.g. "KEY_SEQ/s" becomes "KEY_SEQ".
            m_columns.add(new ColumnMetadata(columns[i].split("/")[0], type, ResultSetMetaData.columnNullable, precision));
        }
        m_rows = rows;
    }

    /**
     * @param column A column of a metadata layout: its name and an optional type suffix.
     * @return The java.sql.Types code of the column.
     */
    static int getColumnType(String column)
    {
        // Suffixes: "/s" SMALLINT, "/i" INTEGER, "/l" BIGINT, "/b" BOOLEAN; anything else is
        // VARCHAR.
        return column.endsWith("/s") ? Types.SMALLINT : column.endsWith("/i") ? Types.INTEGER
            : column.endsWith("/l") ? Types.BIGINT : column.endsWith("/b") ? Types.BOOLEAN : Types.VARCHAR;
    }

    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public boolean moveToNextRow()
    {
        // After close, or once past the last row, this stays false. m_current stops at the row
        // count, so repeated calls do not move it further.
        if (null == m_rows || m_current >= m_rows.size())
        {
            return false;
        }
        return ++m_current < m_rows.size();
    }

    @Override
    public DataWrapper getData(int column)
    {
        // Needs a current row. Before the first moveToNextRow the index is -1 and get throws
        // IndexOutOfBoundsException.
        String value = m_rows.get(m_current)[column];
        DataWrapper data = new DataWrapper();
        int type = m_types[column];
        if (null == value)
        {
            data.setNull(type);
        }
        else if (Types.SMALLINT == type)
        {
            // Number text is trimmed; text that is not a number throws NumberFormatException.
            data.setSmallInt(Short.parseShort(value.trim()));
        }
        else if (Types.INTEGER == type)
        {
            data.setInteger(Integer.parseInt(value.trim()));
        }
        else if (Types.BIGINT == type)
        {
            data.setBigInt(Long.parseLong(value.trim()));
        }
        else if (Types.BOOLEAN == type)
        {
            // Only text starting with a lowercase "t" is true: "true" is true, while "TRUE" and
            // "1" are false.
            data.setBoolean(value.startsWith("t"));
        }
        else
        {
            data.setVarChar(value);
        }
        return data;
    }

    @Override
    public void close()
    {
        // With the rows dropped, moveToNextRow returns false from now on.
        m_rows = null;
    }
}
