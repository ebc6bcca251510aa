package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * One column of a row description.
 */
public class FieldDescription
{
    private final String m_columnName;

    private final int m_tableObjectID;

    /**
     * The column's number within its table; 0 when it is not a table column.
     */
    private final short m_columnAttributeNumber;

    private final int m_dataTypeOID;

    private final short m_dataTypeSize;

    private final int m_typeModifier;

    /**
     * 0 for text, 1 for binary.
     */
    private final short m_formatCode;

    /**
     * Reads one field of a RowDescription body.
     *
     * @param buf The buffer, at the start of the field; left after it.
     */
    public FieldDescription(ByteBuffer buf)
    {
        // Fields are read in wire order. Reordering these reads misreads every later field and
        // every following column.
        m_columnName = AbstractInboundMessage.getNullTerminatedFieldAsUTF8String(buf);
        m_tableObjectID = buf.getInt();
        m_columnAttributeNumber = buf.getShort();
        m_dataTypeOID = buf.getInt();
        m_dataTypeSize = buf.getShort();
        m_typeModifier = buf.getInt();
        m_formatCode = buf.getShort();
    }

    public String getColumnName()
    {
        return m_columnName;
    }

    /**
     * @return The OID of the column's table; 0 for a computed column.
     */
    public int getTableObjectID()
    {
        return m_tableObjectID;
    }

    public int getDataTypeOID()
    {
        return m_dataTypeOID;
    }

    /**
     * @return The type modifier (e.g. length or precision); -1 when none.
     */
    public int getTypeModifier()
    {
        return m_typeModifier;
    }

    /**
     * @return The table OID as an unsigned decimal string; "0" for a computed column.
     */
    public String getTableObjectIDString()
    {
        // Read as unsigned because OIDs above 2147483647 arrive as negative ints; e.g. -1 gives
        // "4294967295".
        return Integer.toUnsignedString(m_tableObjectID);
    }

    public String getColumnAttributeNumberString()
    {
        return Short.toString(m_columnAttributeNumber);
    }
}
