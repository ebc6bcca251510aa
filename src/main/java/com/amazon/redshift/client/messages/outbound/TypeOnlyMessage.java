package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;

/**
 * A message of a type byte and the length field, with no body.
 */
abstract class TypeOnlyMessage extends AbstractOutboundMessage
{
    private final byte m_type;

    /**
     * @param type The message type byte.
     * @param name The message name written to the log.
     * @param log  The log the message is written to.
     */
    TypeOnlyMessage(char type, String name, IPGLogger log)
    {
        // The type letters passed in are ASCII, so the narrowing cast loses nothing.
        m_type = (byte) type;
        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE " + name);
        }
    }

    /**
     * Four counts the length field only; with the type byte the message is five bytes.
     */
    @Override
    public int getSize()
    {
        // The length field only.
        return 4;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(m_type);
        bb.put(lengthBytes);
    }
}
