package com.amazon.redshift.core;

import com.amazon.redshift.client.interfaces.Notification;

import java.util.List;

/**
 * A connection that gives the notices the server sent it.
 */
public interface NotifiedConnection
{
    /**
     * @return The server notices received so far, oldest first, until they are cleared.
     */
    List<Notification> getNotifications();

    /**
     * Forgets the server notices received so far.
     */
    void clearNotifications();
}
