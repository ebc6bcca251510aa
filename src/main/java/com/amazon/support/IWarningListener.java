package com.amazon.support;

import java.util.List;

/**
 * Receives the warnings posted by a connection or a statement and keeps them in order.
 */
public interface IWarningListener
{
    /**
     * Posts a warning.
     *
     * @param warning The warning.
     */
    void postWarning(Warning warning);

    /**
     * @return The listener's own synchronized list of the warnings posted so far, oldest first.
     *         Removing a warning from it removes it from the listener.
     */
    List<Warning> getWarnings();
}
