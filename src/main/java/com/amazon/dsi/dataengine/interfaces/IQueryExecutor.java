package com.amazon.dsi.dataengine.interfaces;

import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a prepared query and walks its results: each result is a result set or a row count.
 */
public interface IQueryExecutor
{
    /**
     * @return The query's parameters in order (index 0 is parameter 1); empty when it has none.
     */
    ArrayList<ParameterMetadata> getParameterMetadata() throws ErrorException;

    /**
     * @return The columns of the query's result, known before it runs; null when the query returns
     *         no rows or its columns are not known before it runs.
     */
    List<ColumnMetadata> getResultColumns();

    /**
     * Runs the query.
     *
     * @param parameterSets One array of values a run, index 0 holding parameter 1; null or empty
     *                      when the query has no parameters. Several sets make a batch.
     */
    void execute(List<DataWrapper[]> parameterSets) throws ErrorException;

    /**
     * Moves to the next result; the first call after execute moves to the first one.
     *
     * @return False when there are no more results.
     */
    boolean moveToNextResult() throws ErrorException;

    /**
     * @return The rows of the current result, or null when it is a row count.
     */
    IResultSet getResultSet() throws ErrorException;

    /**
     * @return The row count of the current result, or -1 when it is a result set.
     */
    long getRowCount() throws ErrorException;

    /**
     * Asks the server to cancel the running query.
     */
    void cancelExecute() throws ErrorException;

    /**
     * Releases what the executor holds; its unread results are dropped.
     */
    void close();
}
