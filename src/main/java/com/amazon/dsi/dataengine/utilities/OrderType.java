package com.amazon.dsi.dataengine.utilities;

/**
 * How the rows of a metadata result are sorted.
 */
public enum OrderType
{
    /**
     * The order of the metadata source.
     */
    NONE,

    /**
     * The order the java.sql.DatabaseMetaData Javadoc gives for the kind of metadata.
     */
    DEFAULT,

    /**
     * Foreign keys sorted by their primary key table, as getImportedKeys returns them.
     */
    IMPORTED_KEYS
}
