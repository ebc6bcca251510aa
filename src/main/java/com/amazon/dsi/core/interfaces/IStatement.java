package com.amazon.dsi.core.interfaces;

import com.amazon.dsi.dataengine.impl.DSIDataEngine;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.exceptions.ErrorException;

/**
 * A DSI statement: it creates the data engine that prepares and runs the statement's SQL, and
 * keeps the settings that the executors read.
 */
public interface IStatement
{
    /**
     * Creates a data engine for this statement.
     */
    DSIDataEngine createDataEngine() throws ErrorException;

    /**
     * Declares no checked exception, so it can be called during cleanup without catching
     * ErrorException.
     */
    void close();

    ILogger getLog();

    void registerWarningListener(IWarningListener listener);

    /**
     * @return The registered warning listener, or null when none was registered.
     */
    IWarningListener getWarningListener();

    /**
     * @return The number of rows to fetch at a time; 0 means all.
     */
    int getFetchSize();

    /**
     * Uses the same meaning as getFetchSize: 0 fetches all rows.
     */
    void setFetchSize(int fetchSize);

    /**
     * @return The maximum number of rows a result set holds; 0 means no limit.
     */
    int getMaxRows();

    /**
     * Uses the same meaning as getMaxRows: 0 removes the limit.
     */
    void setMaxRows(int maxRows);
}
