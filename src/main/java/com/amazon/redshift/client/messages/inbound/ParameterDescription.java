package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * The types of the parameters of a prepared statement (ParameterDescription).
 */
public class ParameterDescription extends AbstractInboundMessage
{
    private final int[] m_oids;

    /**
     * @param buf The message body.
     */
    public ParameterDescription(ByteBuffer buf)
    {
        // The count is an unsigned 16-bit value, masked so counts above 32767 stay positive.
        m_oids = new int[buf.getShort() & 0xFFFF];
        for (int i = 0; i < m_oids.length; i++)
        {
            m_oids[i] = buf.getInt();
        }
    }

    /**
     * @return The type OID of each parameter, in order.
     */
    public int[] getParameterDataTypeOIDs()
    {
        // The array itself is returned, so a caller's changes show in this message.
        return m_oids;
    }

    @Override
    public String toString()
    {
        return "ParameterDescription (" + m_oids.length + ")";
    }
}
