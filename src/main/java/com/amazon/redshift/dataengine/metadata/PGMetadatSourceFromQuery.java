package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A metadata source that reads the rows of a catalog query (PGCatalogQueryBuilder) as they come.
 * The type OIDs of getColumns and getProcedureColumns rows become JDBC types and sizes here.
 */
public class PGMetadatSourceFromQuery implements IMetadataSource
{
    private final MetadataSourceID m_metadataSourceId;

    private final PGMessagingContext m_context;

    private final int m_columnOffset;

    protected final ILogger m_log;

    private final LinkedList<String[]> m_rows = new LinkedList<String[]>();

    private String[] m_row;

    /**
     * @param metadataSourceId The kind of metadata the query reads.
     * @param context          The context of the running query.
     * @param columnOffset     The number of leading query columns that are not metadata columns.
     * @param log              The log.
     * @throws ErrorException When the query failed.
     */
    public PGMetadatSourceFromQuery(MetadataSourceID metadataSourceId, PGMessagingContext context, int columnOffset, ILogger log)
        throws ErrorException
    {
        m_metadataSourceId = metadataSourceId;
        m_context = context;
        m_columnOffset = columnOffset;
        m_log = log;
        // Reads up to the row description, so an error of the query is thrown here.
        context.getRowDescription();
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // Loops because a query row may give no rows of the source, or several. It reads on until
        // at least one row is queued.
        while (m_rows.isEmpty())
        {
            DataRow row = m_context.getNextDataRow();
            if (null == row)
            {
                m_row = null;
                return false;
            }
            // Drops the leading offset columns, e.g. offset 2 and 10 columns give 8 values, with
            // value i taken from column i + 2.
            String[] values = new String[Math.max(0, row.getColumnCount() - m_columnOffset)];
            for (int i = 0; i < values.length; i++)
            {
                byte[] value = row.getColumnValue(i + m_columnOffset);
                // A SQL NULL stays null rather than becoming text.
                values[i] = null == value ? null : new String(value, StandardCharsets.UTF_8);
            }
            addRows(values, m_rows);
        }
        m_row = m_rows.removeFirst();
        return true;
    }

    @Override
    public String getData(int column)
    {
        // An index past the row gives null rather than an exception.
        return null == m_row || column >= m_row.length ? null : m_row[column];
    }

    @Override
    public void close()
    {
        m_context.close();
    }

    /**
     * Turns a row of the query into the rows of the source.
     *
     * @param values The values of the query's row, as text.
     * @param rows   The rows to add to.
     */
    protected void addRows(String[] values, List<String[]> rows) throws ErrorException
    {
        if (MetadataSourceID.COLUMNS == m_metadataSourceId)
        {
            // values[6] holds the type modifier, and it is passed in before setType replaces
            // column 6 with the size.
            int type = setType(values, 4, values[6], 6, 8, 9);
            if (Types.CHAR == type || Types.VARCHAR == type || Types.LONGVARCHAR == type)
            {
                // Column 6 now holds the size from setType, not the modifier, so character types
                // get the same value in column 15.
                values[15] = values[6];
            }
        }
        else if (MetadataSourceID.PROCEDURE_COLUMNS == m_metadataSourceId)
        {
            // Procedure columns carry no type modifier, so -1 is used.
            setType(values, 5, null, 7, 9, 10);
        }
        rows.add(values);
    }

    /**
     * Replaces a type OID with its java.sql.Types code and fills the size columns of the type.
     *
     * @return The java.sql.Types code.
     */
    private static int setType(String[] row, int typeColumn, String typeModifier, int sizeColumn, int scaleColumn, int radixColumn)
        throws ErrorException
    {
        // The type column must hold a decimal OID; a null or other text makes parseInt throw
        // NumberFormatException.
        TypeMetadata type = PGDataTypeUtilities.getTypeMetadata(
            Integer.parseInt(row[typeColumn]), null == typeModifier ? -1 : Integer.parseInt(typeModifier), Integer.MAX_VALUE);
        row[typeColumn] = String.valueOf(type.getType());
        row[sizeColumn] = String.valueOf(type.getPrecision());
        switch (type.getType())
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                row[scaleColumn] = String.valueOf(type.getScale());
                // Only numeric types get a scale and radix; other types keep the query's values in
                // those columns.
                row[radixColumn] = "10";
                break;
            default:
                break;
        }
        return type.getType();
    }

    /**
     * Reads the text form of a server array, e.g. {a,"b c",NULL}.
     *
     * @return The elements; an unquoted NULL is null.
     */
    protected static List<String> parseArray(String text)
    {
        List<String> items = new ArrayList<String>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        // Skips the enclosing braces, the first and the last character.
        for (int i = 1; i < text.length() - 1; i++)
        {
            char c = text.charAt(i);
            if ('\\' == c && quoted)
            {
                // Inside quotes, a backslash takes the next character as it is, e.g. "a\"b" gives
                // a"b.
                item.append(text.charAt(++i));
            }
            else if ('"' == c)
            {
                quoted = !quoted;
                wasQuoted = true;
            }
            else if (',' == c && !quoted)
            {
                // Only an unquoted NULL becomes null; "NULL" in quotes stays text.
                items.add(!wasQuoted && "NULL".equals(item.toString()) ? null : item.toString());
                item.setLength(0);
                wasQuoted = false;
            }
            else
            {
                item.append(c);
            }
        }
        // "{}" gives an empty list, while "{a}" gives one element.
        if (text.length() > 2)
        {
            items.add(!wasQuoted && "NULL".equals(item.toString()) ? null : item.toString());
        }
        return items;
    }
}
