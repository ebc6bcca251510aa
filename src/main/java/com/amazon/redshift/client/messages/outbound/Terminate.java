package com.amazon.redshift.client.messages.outbound;

import com.amazon.redshift.core.IPGLogger;

/**
 * Tells the server that the session ends.
 */
public class Terminate extends TypeOnlyMessage
{
    /**
     * @param log The log the message is written to.
     */
    public Terminate(IPGLogger log)
    {
        // Type 'X' with no body: five bytes on the wire in all.
        super('X', "Terminate", log);
    }
}
