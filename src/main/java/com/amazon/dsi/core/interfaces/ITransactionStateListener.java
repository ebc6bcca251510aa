package com.amazon.dsi.core.interfaces;

/**
 * Listens to the transaction state of a connection.
 */
public interface ITransactionStateListener
{
}
