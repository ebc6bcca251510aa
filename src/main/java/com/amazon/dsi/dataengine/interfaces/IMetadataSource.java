package com.amazon.dsi.dataengine.interfaces;

import com.amazon.support.exceptions.ErrorException;

/**
 * The rows of one kind of metadata, as text, in the column order the java.sql.DatabaseMetaData
 * Javadoc gives for that kind. The DSI layer filters, sorts and types them.
 */
public interface IMetadataSource
{
    /**
     * Moves to the next row; the first call moves to the first row.
     *
     * @return False after the last row.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * @param column The column, 0 for the first.
     * @return The value of the column in the current row as text; null is SQL NULL.
     */
    String getData(int column) throws ErrorException;

    /**
     * Releases the rows; the ones not read are dropped.
     */
    void close();
}
