package com.amazon.dsi.core.interfaces;

import com.amazon.support.exceptions.ErrorException;

/**
 * An environment of a DSI driver: it creates the connections.
 */
public interface IEnvironment
{
    /**
     * Creates a new, unconnected connection.
     *
     * @return The connection.
     * @throws ErrorException When the connection cannot be created.
     */
    IConnection createConnection() throws ErrorException;
}
