package com.amazon.redshift.client.interfaces;

/**
 * A notice the server sent to the connection.
 */
public interface Notification
{
    /**
     * @return The text of the notice.
     */
    String getMessage();
}
