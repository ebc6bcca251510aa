package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A message about a portal or a prepared statement: the type byte, the length, the kind byte
 * ('P' or 'S') and the NUL-terminated name.
 */
abstract class TargetMessage extends AbstractOutboundMessage
{
    private final byte m_type;
    private final byte m_kind;
    private final byte[] m_name;

    /**
     * @param type   The message type byte.
     * @param kind   'P' for a portal, 'S' for a prepared statement.
     * @param target The kind of target, for the log.
     * @param name   The name of the target; null for the unnamed one.
     * @param log    The log the message content is written to.
     */
    TargetMessage(char type, char kind, Object target, byte[] name, IPGLogger log)
    {
        m_type = (byte) type;
        m_kind = (byte) kind;
        // Null means the unnamed target, so only the terminator is sent after the kind byte.
        m_name = (null == name) ? new byte[0] : name;

        if (log.isExternalLoggerEnabled())
        {
            // The simple class name tells Close from Describe in the log.
            log.logDebugExternal("=>FE " + getClass().getSimpleName() + '(' + target + ' '
                + new String(m_name, StandardCharsets.UTF_8) + ')');
        }
    }

    /**
     * Example: Close of statement "s1" gives 4 + 1 + 2 + 1 = 8; with the type byte, 9 bytes go
     * out.
     */
    @Override
    public int getSize()
    {
        // Length, kind byte, NUL-terminated name.
        return 4 + 1 + m_name.length + 1;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(m_type);
        bb.put(lengthBytes);
        bb.put(m_kind);
        bb.put(m_name);
        bb.put(TERMINATOR);
    }
}
