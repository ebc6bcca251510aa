package com.amazon.jdbc.communications.interfaces;

import com.amazon.support.exceptions.ErrorException;

/**
 * Told when a socket, or what reads from it, has closed.
 */
public interface SocketCloseListener
{
    /**
     * Called once the socket has closed.
     *
     * @param exception The error that closed it, or null for a normal close.
     */
    void socketClosed(ErrorException exception);
}
