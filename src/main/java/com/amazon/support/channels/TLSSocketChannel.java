package com.amazon.support.channels;

import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * A socket channel encrypted with TLS, as the client side of an SSLEngine. The handshake runs in
 * the constructor, in blocking or non-blocking mode. Reading (one thread) and writing (another)
 * may run at the same time.
 */
public class TLSSocketChannel extends AbstractSocketChannel
{
    /**
     * This empty source lets wrap produce handshake and close records without application data.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SSLEngine m_engine;

    /**
     * Encrypted bytes read and not yet unwrapped (write mode).
     */
    private ByteBuffer m_netIn;

    /**
     * Encrypted bytes not yet written (read mode). Guarded by m_writeLock.
     */
    private ByteBuffer m_netOut;

    /**
     * This guards m_netOut and every wrap, so records from the writer and the reading thread never
     * interleave.
     */
    private final Object m_writeLock = new Object();

    /**
     * Waits for the socket during a non-blocking handshake; closed when it ends.
     */
    private Selector m_handshakeSelector;

    /**
     * Runs the TLS handshake over a connected socket channel.
     *
     * @param socketChannel  The connected socket channel, blocking or not.
     * @param callback       Receives the plain bytes read.
     * @param host           The host connected to, for the engine and the host name check.
     * @param port           The port connected to.
     * @param validator      Checks the server certificate against the host.
     * @param verifyHostName Whether the certificate must be issued for the host.
     * @param keyManagers    The client's keys, or null for none.
     * @param trustManagers  Decide which server certificates are trusted.
     * @param log            The log.
     * @throws ErrorException When the handshake fails or the certificate is not for the host.
     */
    public TLSSocketChannel(
        SocketChannel socketChannel,
        ISocketChannelReadCallback callback,
        String host,
        int port,
        HostNameValidator validator,
        boolean verifyHostName,
        KeyManager[] keyManagers,
        TrustManager[] trustManagers,
        ILogger log) throws ErrorException
    {
        super(socketChannel, callback, log);
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            // The host and port serve as hints for session reuse and, when host is a name, for
            // server name indication.
            m_engine = context.createSSLEngine(host, port);
            // Client mode must be set before the handshake starts.
            m_engine.setUseClientMode(true);
            m_netIn = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
            m_netOut = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
            // m_netOut stays in read mode. Flipped while empty, it has nothing remaining until
            // something is wrapped.
            m_netOut.flip();
            m_readBuffer = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
            handshake();
            LogUtilities.logDebug("TLS session: " + m_engine.getSession().getProtocol() + ", "
                + m_engine.getSession().getCipherSuite(), m_log);
            // This runs after the handshake, since peer certificates exist only then. Index 0 is
            // the server's own certificate.
            if (verifyHostName
                && !validator.verify(host, (X509Certificate) m_engine.getSession().getPeerCertificates()[0]))
            {
                throw error(SocketChannelMessageKey.SSL_HOSTNAME_MISMATCH, host, null);
            }
        }
        catch (GeneralSecurityException ex)
        {
            throw error(SocketChannelMessageKey.SSL_HANDSHAKE_ERROR, ex.getMessage(), ex);
        }
        catch (SSLException ex)
        {
            // SSLException is an IOException, so it is caught first. A TLS failure then reports as
            // a handshake error rather than a socket error.
            throw error(SocketChannelMessageKey.SSL_HANDSHAKE_ERROR, ex.getMessage(), ex);
        }
        catch (IOException ex)
        {
            throw ioError(ex);
        }
    }

    @Override
    public void read() throws ErrorException
    {
        try
        {
            while (true)
            {
                // A full m_netIn makes the read return 0 without the socket being drained. unwrap
                // grows it, so the loop tries again.
                boolean wasFull = !m_netIn.hasRemaining();
                int count = m_socketChannel.read(m_netIn);
                boolean closed = unwrapAll();
                // Bytes unwrapped before a close reach the callback before the error is thrown.
                deliver();
                if (closed || 0 > count)
                {
                    throw error(SocketChannelMessageKey.SOCKET_CLOSED, null, null);
                }
                // In blocking mode only one read happens, since another would wait for the server.
                if ((0 == count && !wasFull) || m_socketChannel.isBlocking())
                {
                    return;
                }
            }
        }
        catch (IOException ex)
        {
            throw ioError(ex);
        }
    }

    @Override
    public boolean write(ByteBuffer buffer) throws ErrorException
    {
        synchronized (m_writeLock)
        {
            try
            {
                while (true)
                {
                    // What an earlier call wrapped goes out first, so records keep their order.
                    m_socketChannel.write(m_netOut);
                    if (m_netOut.hasRemaining())
                    {
                        // The socket is full. The rest stays in m_netOut and goes out first on the
                        // next call.
                        return false;
                    }
                    if (!buffer.hasRemaining())
                    {
                        return true;
                    }
                    // Wraps at most one record's worth of buffer, then loops to send it.
                    wrap(buffer);
                }
            }
            catch (IOException ex)
            {
                throw ioError(ex);
            }
        }
    }

    /**
     * Sends the TLS close notification when it can go out at once, then closes the socket.
     */
    @Override
    public void close()
    {
        synchronized (m_writeLock)
        {
            try
            {
                // The close record is sent only when nothing is pending, so it cannot jump ahead
                // of pending records and needs just one write.
                if (m_socketChannel.isConnected() && !m_netOut.hasRemaining())
                {
                    m_engine.closeOutbound();
                    // After closeOutbound, wrapping produces the close notification record.
                    wrap(EMPTY);
                    m_socketChannel.write(m_netOut);
                }
            }
            catch (Exception ex)
            {
                LogUtilities.logDebug(ex, m_log);
            }
        }
        super.close();
    }

    private void handshake() throws IOException, ErrorException
    {
        m_engine.beginHandshake();
        try
        {
            HandshakeStatus status = m_engine.getHandshakeStatus();
            while (HandshakeStatus.FINISHED != status && HandshakeStatus.NOT_HANDSHAKING != status)
            {
                if (HandshakeStatus.NEED_TASK == status)
                {
                    runTasks();
                    status = m_engine.getHandshakeStatus();
                }
                else if (HandshakeStatus.NEED_WRAP == status)
                {
                    // wrap requires m_writeLock.
                    synchronized (m_writeLock)
                    {
                        SSLEngineResult result = wrap(EMPTY);
                        if (Status.CLOSED == result.getStatus())
                        {
                            throw error(SocketChannelMessageKey.SOCKET_CLOSED, null, null);
                        }
                        status = result.getHandshakeStatus();
                        // The whole record goes out before the next step, because the server waits
                        // for it.
                        while (m_netOut.hasRemaining())
                        {
                            if (0 == m_socketChannel.write(m_netOut))
                            {
                                await(SelectionKey.OP_WRITE);
                            }
                        }
                    }
                }
                else
                {
                    SSLEngineResult result = unwrap();
                    status = result.getHandshakeStatus();
                    if (Status.CLOSED == result.getStatus())
                    {
                        throw error(SocketChannelMessageKey.SOCKET_CLOSED, null, null);
                    }
                    // The record is incomplete. unwrap has already grown m_netIn if it was full,
                    // so reading can add bytes.
                    if (Status.BUFFER_UNDERFLOW == result.getStatus())
                    {
                        int count;
                        // Waits until at least one byte arrives; -1 means the server closed.
                        while (0 == (count = m_socketChannel.read(m_netIn)))
                        {
                            await(SelectionKey.OP_READ);
                        }
                        if (0 > count)
                        {
                            throw error(SocketChannelMessageKey.SOCKET_CLOSED, null, null);
                        }
                    }
                }
            }
            // Plain bytes that came with the last handshake records.
            deliver();
        }
        finally
        {
            if (null != m_handshakeSelector)
            {
                // Closing the selector deregisters the channel, so the owner may register it.
                m_handshakeSelector.close();
                m_handshakeSelector = null;
            }
        }
    }

    /**
     * Waits until the non-blocking socket is ready for the operation. In blocking mode the next
     * read or write waits by itself.
     */
    private void await(int operation) throws IOException
    {
        if (m_socketChannel.isBlocking())
        {
            return;
        }
        // One selector serves the whole handshake. Later waits only change the interest set of its
        // existing key.
        if (null == m_handshakeSelector)
        {
            m_handshakeSelector = Selector.open();
            // register needs a non-blocking channel, which it is when this line is reached.
            m_socketChannel.register(m_handshakeSelector, operation);
        }
        else
        {
            m_socketChannel.keyFor(m_handshakeSelector).interestOps(operation);
        }
        m_handshakeSelector.select();
        // The selected keys are cleared so the next select reports the key afresh.
        m_handshakeSelector.selectedKeys().clear();
    }

    private void runTasks()
    {
        Runnable task;
        while (null != (task = m_engine.getDelegatedTask()))
        {
            // Delegated tasks run on this thread, and the handshake waits for them.
            task.run();
        }
    }

    /**
     * Unwraps every whole record in m_netIn into the read buffer, and answers what the engine
     * must answer after the handshake.
     *
     * @return True when the server closed the TLS session.
     */
    private boolean unwrapAll() throws IOException, ErrorException
    {
        while (true)
        {
            SSLEngineResult result = unwrap();
            if (Status.CLOSED == result.getStatus())
            {
                return true;
            }
            if (Status.BUFFER_UNDERFLOW == result.getStatus())
            {
                return false;
            }
            if (HandshakeStatus.NEED_TASK == result.getHandshakeStatus())
            {
                runTasks();
            }
            else if (Status.OK == result.getStatus() && 0 == result.bytesConsumed() && 0 == result.bytesProduced()
                && HandshakeStatus.NEED_WRAP != result.getHandshakeStatus())
            {
                // No progress: wait for more bytes.
                return false;
            }
            // The engine can need to send after the handshake. The record goes out from the
            // reading thread under the write lock. What the socket does not take stays in m_netOut
            // for the next write.
            if (HandshakeStatus.NEED_WRAP == m_engine.getHandshakeStatus())
            {
                synchronized (m_writeLock)
                {
                    wrap(EMPTY);
                    m_socketChannel.write(m_netOut);
                }
            }
        }
    }

    /**
     * Unwraps one record from m_netIn into the read buffer. On overflow it hands the read buffer to
     * the callback, or grows it; on underflow with a full m_netIn it grows m_netIn.
     */
    private SSLEngineResult unwrap() throws SSLException, ErrorException
    {
        // Flipped to read mode for the engine. compact in finally returns it to write mode even
        // when unwrap throws.
        m_netIn.flip();
        SSLEngineResult result;
        try
        {
            result = m_engine.unwrap(m_netIn, m_readBuffer);
        }
        finally
        {
            m_netIn.compact();
        }
        if (Status.BUFFER_OVERFLOW == result.getStatus())
        {
            // Delivery empties the read buffer to make room. Otherwise a single record exceeds the
            // whole buffer, so it grows by one application buffer size.
            if (0 < m_readBuffer.position())
            {
                deliver();
            }
            else
            {
                m_readBuffer = ByteBuffer.allocate(m_readBuffer.capacity() + m_engine.getSession().getApplicationBufferSize());
            }
        }
        else if (Status.BUFFER_UNDERFLOW == result.getStatus() && !m_netIn.hasRemaining())
        {
            // An underflow with no room left means a record is larger than m_netIn. It grows by
            // one packet size, keeping the bytes already read.
            ByteBuffer larger = ByteBuffer.allocate(m_netIn.capacity() + m_engine.getSession().getPacketBufferSize());
            m_netIn.flip();
            m_netIn = larger.put(m_netIn);
        }
        return result;
    }

    /**
     * Wraps plain bytes into m_netOut, after what it holds. The caller holds m_writeLock.
     */
    private SSLEngineResult wrap(ByteBuffer source) throws SSLException, ErrorException
    {
        // This is checked before compact, which hides the difference. Pending bytes mean an
        // overflow only needs them written first.
        boolean wasEmpty = !m_netOut.hasRemaining();
        // compact puts m_netOut in write mode after the pending bytes, so new records follow them.
        m_netOut.compact();
        SSLEngineResult result;
        try
        {
            result = m_engine.wrap(source, m_netOut);
        }
        finally
        {
            m_netOut.flip();
        }
        if (Status.BUFFER_OVERFLOW == result.getStatus() && wasEmpty)
        {
            // The buffer was too small for one record even though empty. It grows and is flipped
            // empty, so the caller's loop wraps again.
            m_netOut = ByteBuffer.allocate(m_netOut.capacity() + m_engine.getSession().getPacketBufferSize());
            m_netOut.flip();
        }
        else if (Status.CLOSED == result.getStatus() && source.hasRemaining())
        {
            // After close, plain bytes cannot be sent. An empty source, such as the close record,
            // is allowed.
            throw error(SocketChannelMessageKey.SOCKET_CLOSED, null, null);
        }
        return result;
    }
}
