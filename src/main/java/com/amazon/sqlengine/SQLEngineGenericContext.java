package com.amazon.sqlengine;

import com.amazon.support.MessageSource;

/**
 * Holds the message source that the SQL processing classes resolve their texts through.
 */
public final class SQLEngineGenericContext
{
    /**
     * Volatile, so a source set on one thread is seen by readers on other threads without locking.
     */
    private static volatile MessageSource s_msgSrc = MessageSource.getDefault();

    private SQLEngineGenericContext()
    {
    }

    /**
     * Sets the message source of the SQL processing classes.
     *
     * @param msgSrc The message source; null keeps the current one.
     */
    public static void setDefaultMsgSource(MessageSource msgSrc)
    {
        // Null is ignored, so the getter never returns null; the default instance is built at
        // class load.
        if (null != msgSrc)
        {
            s_msgSrc = msgSrc;
        }
    }

    /**
     * @return The message source of the SQL processing classes; the default one unless set.
     */
    public static MessageSource getDefaultMsgSource()
    {
        return s_msgSrc;
    }
}
