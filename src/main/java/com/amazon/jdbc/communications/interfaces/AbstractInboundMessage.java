package com.amazon.jdbc.communications.interfaces;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base class of the messages read from the server.
 */
public abstract class AbstractInboundMessage implements IInboundMessage
{
    /**
     * Reads a NUL-terminated string at the position of the buffer and decodes it as UTF-8. The NUL
     * is consumed, so the buffer is left at the byte after it. Without a NUL the rest of the buffer
     * is taken.
     *
     * @param buf The buffer to read from.
     * @return The decoded string, without the NUL.
     */
    public static String getNullTerminatedFieldAsUTF8String(ByteBuffer buf)
    {
        int end = buf.position();
        // Uses absolute gets, so the position stays put until the bytes are copied.
        while (end < buf.limit() && 0 != buf.get(end))
        {
            end++;
        }
        byte[] bytes = new byte[end - buf.position()];
        buf.get(bytes);
        // False only when the text ran to the limit without a NUL. For "ab\0c" at position 0, this
        // returns "ab" and leaves the position at 3.
        if (buf.hasRemaining())
        {
            // The NUL.
            buf.get();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
