package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;

/**
 * Asks the server to send what it has produced so far.
 */
public class Flush extends AbstractOutboundMessage
{
    private static final byte TYPE = 'H';

    /**
     * @param log The log the message is written to.
     */
    public Flush(IPGLogger log)
    {
        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Flush");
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
