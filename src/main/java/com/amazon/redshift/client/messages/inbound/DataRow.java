package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * One row of a result (DataRow). The values are copied out of the read buffer.
 */
public class DataRow extends AbstractInboundMessage
{
    private final byte[][] m_values;

    /**
     * @param buf The message body.
     */
    public DataRow(ByteBuffer buf)
    {
        // The column count is an unsigned 16-bit value. The mask keeps counts above 32767 from
        // turning negative.
        m_values = new byte[buf.getShort() & 0xFFFF][];
        for (int i = 0; i < m_values.length; i++)
        {
            int length = buf.getInt();
            // A length of -1 is SQL NULL. No bytes follow, and the slot stays null.
            if (0 <= length)
            {
                m_values[i] = new byte[length];
                buf.get(m_values[i]);
            }
        }
    }

    public int getColumnCount()
    {
        return m_values.length;
    }

    /**
     * @param index The column, 0 for the first.
     * @return The value as sent (text format); null for SQL NULL.
     */
    public byte[] getColumnValue(int index)
    {
        return m_values[index];
    }

    @Override
    public String toString()
    {
        return "DataRow (" + m_values.length + ")";
    }
}
