package com.amazon.dsi.dataengine.utilities;

/**
 * The columns of metadata that a caller can restrict.
 */
public enum MetadataSourceColumnTag
{
    /**
     * These names appear as text in the MetadataSourceID filters; renaming one breaks those
     * strings.
     */
    CATALOG_NAME,
    SCHEMA_NAME,
    TABLE_NAME,
    TABLE_TYPE,
    COLUMN_NAME,
    PROCEDURE_NAME,
    FUNCTION_NAME,
    TYPE_NAME,
    ATTRIBUTE_NAME,
    PRIMARY_KEY_CATALOG_NAME,
    PRIMARY_KEY_SCHEMA_NAME,
    PRIMARY_KEY_TABLE_NAME,
    FOREIGN_KEY_CATALOG_NAME,
    FOREIGN_KEY_SCHEMA_NAME,
    FOREIGN_KEY_TABLE_NAME
}
