package com.amazon.jdbc.communications.interfaces;

/**
 * Something that tells its {@link SocketCloseListener}s when its socket closes.
 */
public interface SocketCloseObservable
{
    /**
     * Adds a listener told on close.
     *
     * @param listener The listener.
     */
    void addSocketCloseListener(SocketCloseListener listener);

    /**
     * Removes a listener added before.
     *
     * @param listener The listener.
     */
    void removeSocketCloseListener(SocketCloseListener listener);
}
