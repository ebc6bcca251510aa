package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

/**
 * The server closed a statement or a portal (CloseComplete).
 */
public class CloseComplete extends AbstractInboundMessage
{
    /**
     * The message carries no fields, so only its name is shown.
     */
    @Override
    public String toString()
    {
        return "CloseComplete";
    }
}
