package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Runs SQL text with the simple query protocol.
 */
public class Query extends AbstractOutboundMessage
{
    private static final byte TYPE = 'Q';

    private final byte[] m_query;

    /**
     * @param query The SQL text.
     * @param log   The log the message content is written to.
     */
    public Query(String query, IPGLogger log)
    {
        // UTF-8 bytes, matching the byte count getSize reports.
        m_query = query.getBytes(StandardCharsets.UTF_8);

        // The full SQL text goes to the external log, with any literal values in it.
        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Query(\"" + query + "\")");
        }
    }

    /**
     * Example: "SELECT 1" gives 4 + 8 + 1 = 13; the type byte is not counted.
     */
    @Override
    public int getSize()
    {
        // Length and NUL-terminated query.
        return 4 + m_query.length + 1;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(TYPE);
        bb.put(lengthBytes);
        bb.put(m_query);
        bb.put(TERMINATOR);
    }
}
