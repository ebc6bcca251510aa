package com.amazon.support.channels;

/**
 * Message keys of the socket channels (component 8).
 */
public enum SocketChannelMessageKey
{
    /**
     * The server closed the connection.
     */
    SOCKET_CLOSED,

    /**
     * Reading or writing the socket failed; parameter: the reason.
     */
    SOCKET_IO_ERROR,

    /**
     * The TLS handshake failed; parameter: the reason.
     */
    SSL_HANDSHAKE_ERROR,

    /**
     * The server certificate is not issued for the host; parameter: the host.
     */
    SSL_HOSTNAME_MISMATCH
}
