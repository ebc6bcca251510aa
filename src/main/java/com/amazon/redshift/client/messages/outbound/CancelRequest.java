package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;

/**
 * Asks the server, over a new connection, to cancel what the session of the key data runs. Like
 * Startup it has no type byte.
 */
public class CancelRequest extends AbstractOutboundMessage
{
    /**
     * The server tells a cancel request apart from other untyped first messages by this code; it
     * must match the server's value exactly.
     */
    private static final int CANCEL_REQUEST_CODE = 80877102;

    private final int m_processID;
    private final int m_secretKey;

    /**
     * @param keyData The process id and secret key the server gave the session to cancel.
     * @param log     The log the message content is written to.
     */
    public CancelRequest(KeyData keyData, IPGLogger log)
    {
        m_processID = keyData.getProcessID();
        m_secretKey = keyData.getSecretKey();

        if (log.isExternalLoggerEnabled())
        {
            // Only the process id is logged; the secret key stays out of the log.
            log.logDebugExternal("=>FE CancelRequest(pid=" + m_processID + ')');
        }
    }

    @Override
    public int getSize()
    {
        // Length, request code, process id, secret key.
        return 16;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        // No type byte goes first: the message starts with the length, 16, which counts itself and
        // three ints.
        bb.put(lengthBytes);
        bb.putInt(CANCEL_REQUEST_CODE);
        bb.putInt(m_processID);
        bb.putInt(m_secretKey);
    }
}
