package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

/**
 * The described statement or portal returns no rows (NoData).
 */
public class NoData extends AbstractInboundMessage
{
    /**
     * The message carries no fields, so only its name is shown.
     */
    @Override
    public String toString()
    {
        return "NoData";
    }
}
