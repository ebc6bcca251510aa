package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * A statement finished (CommandComplete); its tag names the command and the rows it touched.
 */
public class CommandComplete extends AbstractInboundMessage
{
    private final String m_commandTag;

    /**
     * @param buf The message body.
     */
    public CommandComplete(ByteBuffer buf)
    {
        m_commandTag = getNullTerminatedFieldAsUTF8String(buf);
    }

    /**
     * @return The last number of the tag, e.g. 3 for "INSERT 0 3"; 0 when the tag ends with no number.
     */
    public long getRowCount()
    {
        // With no space, lastIndexOf gives -1 and start is 0, so the whole tag is parsed.
        int start = m_commandTag.lastIndexOf(' ') + 1;
        try
        {
            return Long.parseLong(m_commandTag.substring(start));
        }
        catch (NumberFormatException ex)
        {
            // A tag ending in a word, e.g. "BEGIN", counts as 0 rows instead of failing.
            return 0;
        }
    }

    @Override
    public String toString()
    {
        return "CommandComplete (" + m_commandTag + ")";
    }
}
