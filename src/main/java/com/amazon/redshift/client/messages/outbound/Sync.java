package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;

/**
 * Ends an extended-query cycle: the server ends an implicit transaction and answers with
 * ReadyForQuery.
 */
public class Sync extends AbstractOutboundMessage
{
    private static final byte TYPE = 'S';

    /**
     * @param log The log the message is written to.
     */
    public Sync(IPGLogger log)
    {
        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Sync");
        }
    }

    @Override
    public int getSize()
    {
        // The length field only.
        return 4;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(TYPE);
        bb.put(lengthBytes);
    }
}
