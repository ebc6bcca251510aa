package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.support.ILogger;

/**
 * The types the driver maps, one row a type with the columns of getTypeInfo.
 */
public class PGJDBCTypeInfoMetadataSource implements IMetadataSource
{
    /**
     * Each type: name, OID, precision, maximum scale and flags: q quoted literals, c case
     * sensitive, n numeric, u unsigned, L created with a length, P created with a precision and a scale.
     */
    private static final String[] TYPES = {"bool 16 1 0 -", "int2 21 5 0 n", "int4 23 10 0 n", "int8 20 19 0 n",
        "oid 26 10 0 nu", "float4 700 8 0 n", "float8 701 17 0 n", "numeric 1700 1000 1000 nP", "bpchar 1042 10485760 0 qcL",
        "varchar 1043 10485760 0 qcL", "text 25 2147483647 0 qc", "name 19 63 0 qc", "bytea 17 2147483647 0 q",
        "date 1082 13 0 q", "time 1083 15 6 q", "timestamp 1114 29 6 q", "timestamptz 1184 35 6 q"};

    /**
     * -1 is before the first row.
     */
    private int m_current = -1;

    private String[] m_row;

    public PGJDBCTypeInfoMetadataSource(ILogger log)
    {
    }

    @Override
    public boolean moveToNextRow()
    {
        if (m_current + 1 >= TYPES.length)
        {
            // Once past the end, the position stays at TYPES.length, so every later call returns
            // false.
            m_current = TYPES.length;
            return false;
        }
        String[] type = TYPES[++m_current].split(" ");
        String flags = type[4];
        String quote = flags.contains("q") ? "'" : null;
        // The getTypeInfo columns in order. Example: "numeric 1700 1000 1000 nP" gives precision
        // 1000, no literal quotes, create params "precision,scale", a maximum scale of 1000 and
        // radix 10.
        m_row = new String[] {type[0], String.valueOf(PGDataTypeUtilities.getSqlType(Integer.parseInt(type[1]))), type[2],
            quote, quote, flags.contains("P") ? "precision,scale" : flags.contains("L") ? "length" : null, "1",
            String.valueOf(flags.contains("c")), "3", String.valueOf(flags.contains("u")), "false", "false", type[0], "0",
            type[3], null, null, flags.contains("n") ? "10" : null};
        return true;
    }

    @Override
    public String getData(int column)
    {
        // Valid only after moveToNextRow has returned true.
        return m_row[column];
    }

    @Override
    public void close()
    {
    }
}
