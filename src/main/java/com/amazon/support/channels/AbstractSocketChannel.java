package com.amazon.support.channels;

import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A connection to the server over a java.nio socket channel. The owner registers the socket
 * channel with its selector and calls {@link #read()} when the selector says it is readable;
 * the bytes read go to the read callback.
 */
public abstract class AbstractSocketChannel
{
    /**
     * The component id of the channel messages.
     */
    public static final int COMPONENT_ID = 8;

    protected final SocketChannel m_socketChannel;

    protected final ISocketChannelReadCallback m_callback;

    protected final ILogger m_log;

    /**
     * The plain bytes read and not yet handed to the callback (write mode).
     */
    protected ByteBuffer m_readBuffer;

    /**
     * @param socketChannel The socket channel.
     * @param callback      Receives the plain bytes read.
     * @param log           The log.
     */
    protected AbstractSocketChannel(SocketChannel socketChannel, ISocketChannelReadCallback callback, ILogger log)
    {
        // Subclasses must allocate m_readBuffer in their constructor; deliver and
        // getReadBufferCapacity need it.
        m_socketChannel = socketChannel;
        m_callback = callback;
        m_log = log;
    }

    /**
     * @return The socket channel, for the owner to connect, configure and register it.
     */
    public SocketChannel getSocketChannel()
    {
        return m_socketChannel;
    }

    /**
     * Reads what the socket has and hands the plain bytes to the callback. In non-blocking mode it
     * reads until the socket has nothing more; in blocking mode it waits for one read.
     *
     * @throws ErrorException When the server closed the socket, reading fails, or the callback
     *                        fails.
     */
    public abstract void read() throws ErrorException;

    /**
     * Writes as much of the buffer as the socket takes now.
     *
     * @param buffer The bytes to send, between position and limit; the position moves past what
     *               was taken.
     * @return True when the buffer and anything the channel held back are written out.
     * @throws ErrorException When writing fails.
     */
    public abstract boolean write(ByteBuffer buffer) throws ErrorException;

    /**
     * Closes the socket. Errors are logged and ignored.
     */
    public void close()
    {
        try
        {
            m_socketChannel.close();
        }
        catch (IOException ex)
        {
            // A failed close is logged at DEBUG only, so close never throws.
            LogUtilities.logDebug(ex, m_log);
        }
    }

    /**
     * @return True when the socket is closed.
     */
    public boolean isClosed()
    {
        return !m_socketChannel.isOpen();
    }

    /**
     * @return The size of the buffer the plain bytes are read into.
     */
    public int getReadBufferCapacity()
    {
        return m_readBuffer.capacity();
    }

    /**
     * Hands the bytes of the read buffer to the callback, if there are any, and empties it.
     *
     * @throws ErrorException When the callback fails.
     */
    protected void deliver() throws ErrorException
    {
        // Nothing is handed on when nothing was read, so the callback never sees an empty buffer.
        if (0 < m_readBuffer.position())
        {
            // The buffer switches to read mode so the callback sees exactly the bytes written into
            // it.
            m_readBuffer.flip();
            try
            {
                m_callback.onRead(m_readBuffer);
            }
            finally
            {
                // It is cleared even when the callback throws, so the next read starts empty and
                // no byte is delivered twice.
                m_readBuffer.clear();
            }
        }
    }

    /**
     * Builds a connection error of this component.
     *
     * @param key   The message key.
     * @param param The message parameter, or null for none.
     * @param cause The cause, or null.
     * @return The error.
     */
    protected ErrorException error(SocketChannelMessageKey key, String param, Throwable cause)
    {
        // Every channel error reports as a communication link failure; only the key and parameter
        // differ.
        ErrorException ex = (null == param)
            ? new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, COMPONENT_ID, key.name())
            : new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, COMPONENT_ID, key.name(), new String[] { param });
        if (null != cause)
        {
            ex.initCause(cause);
        }
        return ex;
    }

    /**
     * Builds the error for a failed socket operation.
     *
     * @param cause The failure.
     * @return The error.
     */
    protected ErrorException ioError(IOException cause)
    {
        String reason = cause.getMessage();
        // Some IOExceptions carry no message. The class name then fills the parameter, e.g.
        // "ClosedChannelException".
        return error(SocketChannelMessageKey.SOCKET_IO_ERROR, (null == reason) ? cause.getClass().getSimpleName() : reason, cause);
    }
}
