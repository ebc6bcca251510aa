package com.amazon.jdbc.utils;

import java.nio.charset.StandardCharsets;

/**
 * Conversions of values used by the wire messages.
 */
public class DataTypeUtilities
{
    /**
     * @return The UTF-8 bytes of the text, with no terminator.
     */
    public static byte[] toUTF8ByteArray(String text)
    {
        // No terminator and no byte-order mark are added; callers append a NUL where the wire
        // format needs one.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
