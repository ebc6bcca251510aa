package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.util.List;

/**
 * The procedure columns of servers older than 8.4: the query
 * (PGCatalogQueryBuilder.buildProcedureColumnsQueryForOldPostgres) gives one row a function, and
 * this source gives a row for its return value, unless it returns void, and one an argument.
 */
public class PGProcedureColumnsMetadatSourceFromQuery extends PGMetadatSourceFromQuery
{
    /**
     * @param context      The context of the running query.
     * @param columnOffset The number of leading query columns that are not metadata columns.
     * @param log          The log.
     * @throws ErrorException When the query failed.
     */
    public PGProcedureColumnsMetadatSourceFromQuery(PGMessagingContext context, int columnOffset, ILogger log)
        throws ErrorException
    {
        super(MetadataSourceID.PROCEDURE_COLUMNS, context, columnOffset, log);
    }

    @Override
    protected void addRows(String[] values, List<String[]> rows) throws ErrorException
    {
        // Column 5 is the return type's name and column 4 its OID; "5" and "1" are the JDBC codes
        // for a return value and an IN argument.
        if (!"void".equals(values[5]))
        {
            addColumn(values, "returnValue", "5", values[4], values[5], 0, rows);
        }
        String types = null == values[6] ? "" : values[6].trim();
        if (types.isEmpty())
        {
            return;
        }
        List<String> names = null == values[7] ? null : parseArray(values[7]);
        // Column 6 lists argument OIDs separated by spaces, e.g. "23 25" gives two arguments.
        String[] oids = types.split("\\s+");
        for (int i = 0; i < oids.length; i++)
        {
            // A missing or NULL argument name gives an empty name.
            String name = null == names || i >= names.size() || null == names.get(i) ? "" : names.get(i);
            addColumn(values, name, "1", oids[i], PGDataTypeUtilities.getTypeName(Integer.parseInt(oids[i])), i + 1, rows);
        }
    }

    /**
     * Adds a row of a function's column in the layout of the newer servers' query.
     */
    private void addColumn(String[] values, String name, String columnType, String typeOID, String typeName, int position,
        List<String[]> rows) throws ErrorException
    {
        // 20 columns in the newer query's layout. "2" in column 11 is nullability unknown. Column
        // 17 is the position, 0 for the return value and from 1 for arguments.
        String[] row = new String[20];
        System.arraycopy(values, 0, row, 0, 3);
        row[3] = name;
        row[4] = columnType;
        row[5] = typeOID;
        row[6] = typeName;
        row[11] = "2";
        row[17] = String.valueOf(position);
        row[18] = "";
        row[19] = values[3];
        // Goes through the base addRows so the OID in column 5 becomes a JDBC type and size.
        super.addRows(row, rows);
    }
}
