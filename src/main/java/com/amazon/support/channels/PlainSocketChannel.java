package com.amazon.support.channels;

import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A socket channel without encryption.
 */
public class PlainSocketChannel extends AbstractSocketChannel
{
    /**
     * Each read is delivered right away, so the full capacity is free for every read.
     */
    private static final int READ_BUFFER_CAPACITY = 64 * 1024;

    /**
     * @param socketChannel The socket channel, connected or not.
     * @param callback      Receives the bytes read.
     * @param log           The log.
     */
    public PlainSocketChannel(SocketChannel socketChannel, ISocketChannelReadCallback callback, ILogger log)
    {
        super(socketChannel, callback, log);
        m_readBuffer = ByteBuffer.allocate(READ_BUFFER_CAPACITY);
    }

    @Override
    public void read() throws ErrorException
    {
        // A negative count means end of stream, and 0 means a non-blocking socket is drained.
        int count;
        do
        {
            try
            {
                count = m_socketChannel.read(m_readBuffer);
            }
            catch (IOException ex)
            {
                throw ioError(ex);
            }
            // Delivery happens before the end-of-stream check, so bytes read earlier never stay
            // behind when the error is thrown.
            deliver();
            if (0 > count)
            {
                throw error(SocketChannelMessageKey.SOCKET_CLOSED, null, null);
            }
        }
        while (0 < count && !m_socketChannel.isBlocking());
    }

    @Override
    public boolean write(ByteBuffer buffer) throws ErrorException
    {
        try
        {
            // The loop stops when the socket takes 0 bytes, because a non-blocking socket is full.
            // The caller calls again with the remainder.
            while (buffer.hasRemaining() && 0 < m_socketChannel.write(buffer))
            {
                // Loop while the socket takes bytes.
            }
        }
        catch (IOException ex)
        {
            throw ioError(ex);
        }
        return !buffer.hasRemaining();
    }
}
