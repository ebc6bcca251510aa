package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.core.IPGLogger;

/**
 * Asks the server to describe a portal (its result columns) or a prepared statement (itsn * parameters and result columns).
 */
public class Describe extends TargetMessage
{
    /**
     * What is described.
     */
    public enum DescribeType
    {
        PORTAL,
        PREPARED_STATEMENT
    }

    /**
     * @param name The name of what to describe; null for the unnamed one.
     * @param describeType Whether a portal or a prepared statement is described.
     * @param log The log the message content is written to.
     */
    public Describe(byte[] name, DescribeType describeType, IPGLogger log)
    {
        // 'D' is the Describe type. Any describeType other than PORTAL, a null one too, sends kind
        // 'S', and the log then shows the enum name or null.
        super('D', (DescribeType.PORTAL == describeType) ? 'P' : 'S', describeType, name, log);
    }
}
