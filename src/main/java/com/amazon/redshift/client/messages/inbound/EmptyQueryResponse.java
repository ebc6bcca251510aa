package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

/**
 * The statement text was empty (EmptyQueryResponse); it ends that statement's result.
 */
public class EmptyQueryResponse extends AbstractInboundMessage
{
    /**
     * The message carries no fields, so only its name is shown.
     */
    @Override
    public String toString()
    {
        return "EmptyQueryResponse";
    }
}
