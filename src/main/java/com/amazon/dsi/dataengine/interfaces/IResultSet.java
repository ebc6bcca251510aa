package com.amazon.dsi.dataengine.interfaces;

import com.amazon.dsi.dataengine.utilities.ColumnMetadata;
import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.support.exceptions.ErrorException;

import java.util.List;

/**
 * A forward-only set of rows.
 */
public interface IResultSet
{
    /**
     * @return The columns, in order.
     */
    List<ColumnMetadata> getSelectColumns();

    /**
     * Moves to the next row; the first call moves to the first row.
     *
     * @return False after the last row.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * @param column The column, 0 for the first.
     * @return The value of the column in the current row; a null value is SQL NULL.
     */
    DataWrapper getData(int column) throws ErrorException;

    /**
     * Releases the rows; the ones not read are dropped.
     */
    void close();
}
