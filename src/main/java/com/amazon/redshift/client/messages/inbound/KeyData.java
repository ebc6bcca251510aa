package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * The key of the session (BackendKeyData), which a cancel request must give.
 */
public class KeyData extends AbstractInboundMessage
{
    private final int m_processID;

    private final int m_secretKey;

    /**
     * @param buf The message body.
     */
    public KeyData(ByteBuffer buf)
    {
        m_processID = buf.getInt();
        m_secretKey = buf.getInt();
    }

    public int getProcessID()
    {
        return m_processID;
    }

    public int getSecretKey()
    {
        return m_secretKey;
    }

    @Override
    public String toString()
    {
        // The secret key is left out of the text, since anyone holding it can cancel the session.
        return "BackendKeyData (pid=" + m_processID + ")";
    }
}
