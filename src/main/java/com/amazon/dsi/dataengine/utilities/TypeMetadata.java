package com.amazon.dsi.dataengine.utilities;

/**
 * The SQL type of a column or a parameter.
 */
public class TypeMetadata
{
    private final short m_type;

    private final String m_typeName;

    private final int m_precision;

    private final short m_scale;

    /**
     * @param type      The java.sql.Types code.
     * @param typeName  The server's name of the type.
     * @param precision The precision, or the length of a character or binary type.
     * @param scale     The scale of an exact numeric type, else 0.
     */
    public TypeMetadata(int type, String typeName, int precision, int scale)
    {
        // Every java.sql.Types code fits in a short, so this cast loses nothing for them.
        m_type = (short) type;
        m_typeName = typeName;
        m_precision = precision;
        // The scale must fit in a short; outside -32768..32767 it wraps, so 40000 becomes -25536.
        m_scale = (short) scale;
    }

    public short getType()
    {
        return m_type;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public int getPrecision()
    {
        return m_precision;
    }

    public short getScale()
    {
        return m_scale;
    }
}
