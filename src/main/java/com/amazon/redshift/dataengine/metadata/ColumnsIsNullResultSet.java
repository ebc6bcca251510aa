package com.amazon.redshift.dataengine.metadata;

import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * The not-null property of table columns, read from the catalog query of
 * PGCatalogQueryBuilder.PGAttNotNullBuilder (columns attrelid, attnum, attnotnull).
 */
public class ColumnsIsNullResultSet
{
    /**
     * attnotnull ("t" or "f") by "table OID.column number".
     */
    private final Map<String, String> m_notNull = new HashMap<String, String>();

    /**
     * Reads every row of the catalog query, then closes its context.
     *
     * @param catalogContext The context of the executed catalog query.
     * @param log            The log.
     * @throws ErrorException When the rows cannot be read.
     */
    public ColumnsIsNullResultSet(PGMessagingContext catalogContext, ILogger log) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(log);
        try
        {
            DataRow row;
            // Reads until getNextDataRow returns null, which marks the end of the rows.
            while (null != (row = catalogContext.getNextDataRow()))
            {
                // The key is "table OID.column number", e.g. "16384.2". A repeated key keeps the
                // last row's value.
                m_notNull.put(
                    PGDataTypeUtilities.toUTF8String(row.getColumnValue(0)) + "." + PGDataTypeUtilities.toUTF8String(row.getColumnValue(1)),
                    PGDataTypeUtilities.toUTF8String(row.getColumnValue(2)));
            }
        }
        finally
        {
            // The context is closed even when reading a row fails.
            catalogContext.close();
        }
    }

    /**
     * @param tableOID     The table's OID, as text.
     * @param columnNumber The column's attribute number, as text.
     * @return ResultSetMetaData.columnNoNulls, columnNullable, or columnNullableUnknown when the
     *         column is not known.
     */
    public int getNullable(String tableOID, String columnNumber)
    {
        String notNull = m_notNull.get(tableOID + "." + columnNumber);
        if (null == notNull)
        {
            return ResultSetMetaData.columnNullableUnknown;
        }
        // Any value other than "t" counts as nullable.
        return "t".equals(notNull) ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;
    }
}
