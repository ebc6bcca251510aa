package com.amazon.redshift.client;

/**
 * Constants shared by the client and the wire messages.
 */
public interface PGConstants
{
    /**
     * The smallest number of rows a pipeline holds at a time when rows are read in blocks.
     */
    int MIN_BLOCKING_ROWS_MODE = 5;
}
