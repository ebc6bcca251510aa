package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

/**
 * The server bound the parameters to a portal (BindComplete).
 */
public class BindComplete extends AbstractInboundMessage
{
    /**
     * The message carries no fields, so only its name is shown.
     */
    @Override
    public String toString()
    {
        return "BindComplete";
    }
}
