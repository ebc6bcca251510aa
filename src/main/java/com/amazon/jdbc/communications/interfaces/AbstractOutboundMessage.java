package com.amazon.jdbc.communications.interfaces;

import java.nio.ByteBuffer;

public abstract class AbstractOutboundMessage 
{
    public static byte TERMINATOR = (byte) 0x00;

    /**
     * Returns the size of the message, including the field (four bytes; 32 bits) that specifies the size of the message.
     * @return the size of the message, including the field (four bytes; 32 bits) that specifies the size of the message.
     */
    public abstract int getSize();

    /**
     * Serializes this message to the given buffer, starting at the position of the buffer and filling in the length bytes
     * with the given ones.
     * 
     * @param buf the byte buffer to write to.
     * @param lengthBytes the length of the message in bytes.
     */
    public abstract void serialize(ByteBuffer buf, byte[] lengthBytes);

    public void serialize(ByteBuffer buf)
    {
        // getSize() includes the four length bytes themselves.
        serialize(buf, toBytes(getSize()));
    }

    protected byte[] toBytes(int len)
    {
        byte[] buf = new byte[4];
        // Big-endian. For example, 300 (0x12C) becomes {0x00, 0x00, 0x01, 0x2C}.
        buf[0] = (byte)(len >>> 24);
        buf[1] = (byte)(len >>> 16);
        buf[2] = (byte)(len >>> 8);
        buf[3] = (byte)(len);
        return buf;
    }

    /**
     * Writes name, zero byte, value, zero byte, so a field takes name.length + value.length + 2
     * bytes.
     */
    protected void addField(ByteBuffer bb, byte[] name, byte[] value)
    {
        bb.put(name);
        bb.put(TERMINATOR);
        bb.put(value);
        bb.put(TERMINATOR);
    }
}
