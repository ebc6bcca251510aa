package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

/**
 * An execution stopped at its row limit before the end of the rows (PortalSuspended).
 */
public class PortalSuspended extends AbstractInboundMessage
{
    /**
     * The message carries no fields, so only its name is shown.
     */
    @Override
    public String toString()
    {
        return "PortalSuspended";
    }
}
