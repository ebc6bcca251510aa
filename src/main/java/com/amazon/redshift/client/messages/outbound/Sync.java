package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.core.IPGLogger;

/**
 * Ends an extended-query cycle: the server ends an implicit transaction and answers with
 * ReadyForQuery.
 */
public class Sync extends TypeOnlyMessage
{
    /**
     * @param log The log the message is written to.
     */
    public Sync(IPGLogger log)
    {
        // Type 'S' with no body: five bytes on the wire in all.
        super('S', "Sync", log);
    }
}
