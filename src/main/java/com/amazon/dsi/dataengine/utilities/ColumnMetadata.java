package com.amazon.dsi.dataengine.utilities;

/**
 * A column of a result set.
 */
public class ColumnMetadata
{
    private final String m_name;

    private final TypeMetadata m_typeMetadata;

    /**
     * One of ResultSetMetaData.columnNoNulls (0), columnNullable (1) or columnNullableUnknown (2).
     * The constructor stores it without checking, so any other int reaches callers unchanged.
     */
    private final int m_nullable;

    private final int m_columnLength;

    /**
     * @param name         The column's label.
     * @param typeMetadata The column's type.
     * @param nullable     One of the java.sql.ResultSetMetaData nullability constants.
     * @param columnLength The display size of the column.
     */
    public ColumnMetadata(String name, TypeMetadata typeMetadata, int nullable, int columnLength)
    {
        m_name = name;
        m_typeMetadata = typeMetadata;
        m_nullable = nullable;
        m_columnLength = columnLength;
    }

    public String getName()
    {
        return m_name;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public int getNullable()
    {
        return m_nullable;
    }

    public int getColumnLength()
    {
        return m_columnLength;
    }
}
