package com.amazon.dsi.dataengine.utilities;

import java.sql.Types;

/**
 * Questions about java.sql.Types codes.
 */
public final class TypeUtilities
{
    /**
     * Static methods only; nothing creates an instance.
     */
    private TypeUtilities()
    {
    }

    /**
     * @param sqlType A java.sql.Types code.
     *
     * @return True for the exact numeric types: NUMERIC, DECIMAL and the integer types.
     */
    public static boolean isExactNumericType(int sqlType)
    {
        // REAL, FLOAT and DOUBLE are approximate numerics, so they return false, as does every
        // non-numeric code.
        switch (sqlType)
        {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return true;
            default:
                return false;
        }
    }
}
