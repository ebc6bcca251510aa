package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;

/**
 * Tells the server that the session ends.
 */
public class Terminate extends AbstractOutboundMessage
{
    private static final byte TYPE = 'X';

    /**
     * @param log The log the message is written to.
     */
    public Terminate(IPGLogger log)
    {
        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Terminate");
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
