package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Asks the server to describe a portal (its result columns) or a prepared statement (its
 * parameters and result columns).
 */
public class Describe extends AbstractOutboundMessage
{
    /**
     * What is described.
     */
    public enum DescribeType
    {
        PORTAL((byte) 'P'),
        PREPARED_STATEMENT((byte) 'S');

        private final byte m_code;

        DescribeType(byte code)
        {
            m_code = code;
        }
    }

    private static final byte TYPE = 'D';

    private final byte[] m_name;
    private final DescribeType m_describeType;

    /**
     * @param name         The name of what to describe; null for the unnamed one.
     * @param describeType Whether a portal or a prepared statement is described.
     * @param log          The log the message content is written to.
     */
    public Describe(byte[] name, DescribeType describeType, IPGLogger log)
    {
        m_name = (null == name) ? new byte[0] : name;
        m_describeType = describeType;

        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Describe(" + describeType + ' ' + new String(m_name, StandardCharsets.UTF_8) + ')');
        }
    }

    @Override
    public int getSize()
    {
        // Length, kind byte, NUL-terminated name.
        return 4 + 1 + m_name.length + 1;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(TYPE);
        bb.put(lengthBytes);
        bb.put(m_describeType.m_code);
        bb.put(m_name);
        bb.put(TERMINATOR);
    }
}
