package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Closes a portal or a prepared statement on the server.
 */
public class Close extends AbstractOutboundMessage
{
    /**
     * What is closed.
     */
    public enum CloseType
    {
        PORTAL((byte) 'P'),
        PREPARED_STATEMENT((byte) 'S');

        private final byte m_code;

        CloseType(byte code)
        {
            m_code = code;
        }
    }

    private static final byte TYPE = 'C';

    private final byte[] m_name;
    private final CloseType m_closeType;

    /**
     * @param name      The name of what to close; null for the unnamed one.
     * @param closeType Whether a portal or a prepared statement is closed.
     * @param log       The log the message content is written to.
     */
    public Close(byte[] name, CloseType closeType, IPGLogger log)
    {
        m_name = (null == name) ? new byte[0] : name;
        m_closeType = closeType;

        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Close(" + closeType + ' ' + new String(m_name, StandardCharsets.UTF_8) + ')');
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
        bb.put(m_closeType.m_code);
        bb.put(m_name);
        bb.put(TERMINATOR);
    }
}
