package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * The value of a run-time parameter of the server (ParameterStatus).
 */
public class ParameterStatus extends AbstractInboundMessage
{
    private final String m_name;

    private final String m_value;

    /**
     * @param buf The message body.
     */
    public ParameterStatus(ByteBuffer buf)
    {
        // The name comes first, then the value, each ending in a NUL byte. For example,
        // "client_encoding" NUL "UTF8" NUL gives client_encoding=UTF8.
        m_name = getNullTerminatedFieldAsUTF8String(buf);
        m_value = getNullTerminatedFieldAsUTF8String(buf);
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return "ParameterStatus (" + m_name + "=" + m_value + ")";
    }
}
