package com.amazon.jdbc.common;

import com.amazon.support.MessageSource;

/**
 * Holds the message source that the product information handling resolves its messages through.
 */
public final class ProductInfoHandlerContext
{
    /**
     * Volatile, so a source set by one thread is seen by readers in other threads without a lock.
     */
    private static volatile MessageSource s_defaultMsgSrc = MessageSource.getDefault();

    private ProductInfoHandlerContext()
    {
    }

    /**
     * Sets the message source.
     *
     * @param msgSrc        The message source.
     * @param componentName The name of the driver component; may be null, not used for lookups.
     */
    public static void setDefaultMsgSource(MessageSource msgSrc, String componentName)
    {
        s_defaultMsgSrc = msgSrc;
    }

    /**
     * @return The message source last set, or the process-wide one.
     */
    public static MessageSource getDefaultMsgSource()
    {
        return s_defaultMsgSrc;
    }
}
