package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * The server is ready for a new request (ReadyForQuery); it ends the answer to a Sync or a Query.
 */
public class ReadyForQuery extends AbstractInboundMessage
{
    private final char m_transactionStatus;

    /**
     * @param buf The message body.
     */
    public ReadyForQuery(ByteBuffer buf)
    {
        // One byte: 'I' idle, 'T' in a transaction block, 'E' in a failed transaction.
        m_transactionStatus = (char) buf.get();
    }

    @Override
    public String toString()
    {
        return "ReadyForQuery (" + m_transactionStatus + ")";
    }
}
