package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.core.IPGLogger;

/**
 * Closes a portal or a prepared statement on the server.
 */
public class Close extends TargetMessage
{
    /**
     * What is closed.
     */
    public enum CloseType
    {
        PORTAL,
        PREPARED_STATEMENT
    }

    /**
     * @param name The name of what to close; null for the unnamed one.
     * @param closeType Whether a portal or a prepared statement is closed.
     * @param log The log the message content is written to.
     */
    public Close(byte[] name, CloseType closeType, IPGLogger log)
    {
        // 'C' is the Close type. The kind byte is 'P' only for PORTAL; any other closeType, a null
        // one too, sends 'S'.
        super('C', (CloseType.PORTAL == closeType) ? 'P' : 'S', closeType, name, log);
    }
}
