package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.redshift.client.messages.inbound.FieldDescription;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.dataengine.metadata.ColumnsIsNullResultSet;
import com.amazon.support.exceptions.ErrorException;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one result, read from its context as they arrive. Closing it drops the rows not
 * read.
 */
public class PGResultSet implements IResultSet
{
    private final PGMessagingContext m_context;

    private final int m_maxRows;

    private final int[] m_oids;

    private final List<ColumnMetadata> m_columns;

    private DataRow m_firstRow;

    private DataRow m_currentRow;

    private long m_rowCount;

    private boolean m_finished;

    /**
     * Builds the columns and reads the first row, so that an error of the query is thrown here.
     *
     * @param context       The context whose current result is read.
     * @param description   The result's row description.
     * @param unknownLength The length reported for columns of unknown length.
     * @param maxRows       The most rows to give; 0 means no limit.
     * @throws ErrorException When the server reports an error.
     */
    public PGResultSet(PGMessagingContext context, RowDescription description, int unknownLength, int maxRows)
        throws ErrorException
    {
        m_context = context;
        m_maxRows = maxRows;
        FieldDescription[] fields = description.getFieldDescriptions();
        m_oids = new int[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            m_oids[i] = fields[i].getDataTypeOID();
        }
        m_columns = getColumns(description, context.m_columnsIsNullResultSet, unknownLength);
        try
        {
            m_firstRow = context.getNextDataRow();
        }
        catch (ErrorException e)
        {
            close();
            throw e;
        }
    }

    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        m_currentRow = null;
        // Stops at the row limit without reading further, e.g. with maxRows 2 the third call
        // returns false.
        if (!m_finished && (0 >= m_maxRows || m_rowCount < m_maxRows))
        {
            // The first call returns the row read in the constructor. When that row was null, no
            // second read is made and the set ends.
            m_currentRow = (null != m_firstRow || 0 == m_rowCount) ? m_firstRow : m_context.getNextDataRow();
            m_firstRow = null;
        }
        if (null == m_currentRow)
        {
            // Reaching the end closes the set at once, which also closes its context.
            close();
            return false;
        }
        m_rowCount++;
        return true;
    }

    @Override
    public DataWrapper getData(int column) throws ErrorException
    {
        DataWrapper data = new DataWrapper();
        // Valid only after moveToNextRow has returned true; the column index counts from 0.
        PGDataTypeUtilities.decode(m_currentRow.getColumnValue(column), m_oids[column], data);
        return data;
    }

    @Override
    public void close()
    {
        // A repeated close does nothing, so the context is closed only once.
        if (m_finished)
        {
            return;
        }
        m_finished = true;
        m_firstRow = null;
        // Drops the rest of the answer; a prepared statement's context runs again all the same.
        m_context.close();
    }

    /**
     * @return The columns of a row description, their nullability from the not-null result set
     *         (unknown when it is null or a column comes from no table).
     */
    static List<ColumnMetadata> getColumns(RowDescription description, ColumnsIsNullResultSet nulls, int unknownLength)
    {
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
        for (FieldDescription field : description.getFieldDescriptions())
        {
            TypeMetadata type = PGDataTypeUtilities.getTypeMetadata(field.getDataTypeOID(), field.getTypeModifier(), unknownLength);
            // A table OID of 0 marks a computed column, so its nullability is unknown.
            int nullable = (null == nulls || 0 == field.getTableObjectID())
                ? ResultSetMetaData.columnNullableUnknown
                : nulls.getNullable(field.getTableObjectIDString(), field.getColumnAttributeNumberString());
            columns.add(new ColumnMetadata(field.getColumnName(), type, nullable, getDisplaySize(type)));
        }
        return columns;
    }

    /**
     * @return The number of characters a value of the type takes at most.
     */
    private static int getDisplaySize(TypeMetadata type)
    {
        switch (type.getType())
        {
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // Adds one character for the sign, e.g. an int4 of precision 10 shows in 11.
                return type.getPrecision() + 1;
            case Types.NUMERIC:
                // Adds the sign and the decimal point, e.g. precision 5 shows in 7.
                return type.getPrecision() + 2;
            case Types.REAL:
                return 15;
            case Types.DOUBLE:
                return 25;
            default:
                return type.getPrecision();
        }
    }
}
