package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Runs a portal.
 */
public class Execute extends AbstractOutboundMessage
{
    private static final byte TYPE = 'E';

    private final byte[] m_portalName;
    private final int m_maxRows;

    /**
     * @param portalName The portal to run; null for the unnamed portal.
     * @param maxRows    The most rows to return; 0 for no limit.
     * @param log        The log the message content is written to.
     */
    public Execute(byte[] portalName, int maxRows, IPGLogger log)
    {
        // Null becomes the empty name, the unnamed portal. The name goes out as the given bytes,
        // with no charset conversion.
        m_portalName = (null == portalName) ? new byte[0] : portalName;
        m_maxRows = maxRows;

        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Execute(portal=" + new String(m_portalName, StandardCharsets.UTF_8) + ", limit=" + maxRows + ')');
        }
    }

    /**
     * The size counts the length field itself but not the type byte: portal "p1" gives 4 + 2 + 1 +
     * 4 = 11.
     */
    @Override
    public int getSize()
    {
        // Length, NUL-terminated portal name, row limit.
        return 4 + m_portalName.length + 1 + 4;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(TYPE);
        bb.put(lengthBytes);
        bb.put(m_portalName);
        bb.put(TERMINATOR);
        bb.putInt(m_maxRows);
    }
}
