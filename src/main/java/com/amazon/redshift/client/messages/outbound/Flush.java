package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.core.IPGLogger;

/**
 * Asks the server to send what it has produced so far.
 */
public class Flush extends TypeOnlyMessage
{
    /**
     * @param log The log the message is written to.
     */
    public Flush(IPGLogger log)
    {
        // Type 'H' with no body; unlike Sync it ends no cycle and no transaction.
        super('H', "Flush", log);
    }
}
