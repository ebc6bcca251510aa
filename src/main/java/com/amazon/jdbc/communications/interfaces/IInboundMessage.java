package com.amazon.jdbc.communications.interfaces;

/**
 * Marker for a message read from the server: the element type of message containers and pipelines.
 */
public interface IInboundMessage
{
}
