package com.amazon.jdbc.communications.exceptions;

/**
 * Message keys of the inbound message framework (component 1001).
 */
public enum MessagesFrameworkMessageKey
{
    /**
     * No answer came from the server within the socket timeout.
     */
    CONN_SOCKET_TIMEOUT,

    /**
     * The connection to the server failed; the cause is attached.
     */
    CONN_FAILURE
}
