package com.amazon.jdbc.communications.exceptions;

import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

/**
 * An error put into a pipeline in place of a message, so that the reader waiting on the pipeline
 * receives it and throws it.
 */
public class InboundErrorMessage extends ErrorException implements IInboundMessage
{
    /**
     * Needed because Throwable is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param state       The diagnostic state, which gives the SQLSTATE.
     * @param componentId The component whose messages hold the key.
     * @param messageKey  The message key.
     */
    public InboundErrorMessage(DiagState state, int componentId, String messageKey)
    {
        // The message is looked up under componentId and messageKey; state supplies the SQLSTATE.
        super(state, componentId, messageKey);
    }
}
