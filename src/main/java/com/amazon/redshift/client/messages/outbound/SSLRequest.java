package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;

/**
 * Asks the server whether it accepts TLS; it answers with one byte, 'S' or 'N'. Like Startup it
 * has no type byte.
 */
public class SSLRequest extends AbstractOutboundMessage
{
    /**
     * The server tells this request apart from other untyped first messages by this code; it must
     * match the server's value.
     */
    private static final int SSL_REQUEST_CODE = 80877103;

    /**
     * @param log The log the message is written to.
     */
    public SSLRequest(IPGLogger log)
    {
        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE SSLRequest");
        }
    }

    @Override
    public int getSize()
    {
        // Length and request code.
        return 8;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        // No type byte: the length, 8, is the first field. The reply is a single unframed byte.
        bb.put(lengthBytes);
        bb.putInt(SSL_REQUEST_CODE);
    }
}
