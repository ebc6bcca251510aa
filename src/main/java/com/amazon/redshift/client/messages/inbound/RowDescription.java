package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * The columns of the rows that follow (RowDescription).
 */
public class RowDescription extends AbstractInboundMessage
{
    private final FieldDescription[] m_fields;

    /**
     * @param buf The message body.
     */
    public RowDescription(ByteBuffer buf)
    {
        // The field count is unsigned 16-bit. Each FieldDescription moves the buffer past its own
        // field, so fields must be read in sequence.
        m_fields = new FieldDescription[buf.getShort() & 0xFFFF];
        for (int i = 0; i < m_fields.length; i++)
        {
            m_fields[i] = new FieldDescription(buf);
        }
    }

    public int getNumberOfFields()
    {
        return m_fields.length;
    }

    public FieldDescription[] getFieldDescriptions()
    {
        // The array itself is returned, not a copy.
        return m_fields;
    }

    @Override
    public String toString()
    {
        return "RowDescription (" + m_fields.length + ")";
    }
}
