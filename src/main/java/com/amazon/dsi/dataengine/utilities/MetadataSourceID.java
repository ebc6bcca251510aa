package com.amazon.dsi.dataengine.utilities;

/**
 * The kinds of metadata, each with the layout the java.sql.DatabaseMetaData Javadoc gives it.
 * <p>
 * A layout has three parts. The columns: names in order, a name ending in "/s" is SMALLINT,
 * "/i" INTEGER, "/l" BIGINT, "/b" BOOLEAN, any other VARCHAR. The filters: one entry a filter value of the
 * DatabaseMetaData method, in order: a {@link MetadataSourceColumnTag} name, then "=" (exact
 * match), "%" (pattern) or "," (a comma-separated list of values), then the column it applies to.
 * The sort: the columns the rows are ordered by.
 */
public enum MetadataSourceID
{
    /**
     * Sort entries are 0-based indexes into the column list; here 1 is DATA_TYPE.
     */
    TYPE_INFO("TYPE_NAME DATA_TYPE/i PRECISION/i LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE/s "
        + "CASE_SENSITIVE/b SEARCHABLE/s UNSIGNED_ATTRIBUTE/b FIXED_PREC_SCALE/b AUTO_INCREMENT/b LOCAL_TYPE_NAME "
        + "MINIMUM_SCALE/s MAXIMUM_SCALE/s SQL_DATA_TYPE/i SQL_DATETIME_SUB/i NUM_PREC_RADIX/i", "", "1"),
    TABLETYPE_ONLY("TABLE_TYPE", "", "0"),
    CATALOG_ONLY("TABLE_CAT", "", "0"),
    /**
     * The filters point at column 1 (TABLE_CATALOG) for the catalog and column 0 (TABLE_SCHEM) for
     * the schema, following the column order of this layout.
     */
    CATALOG_SCHEMA_ONLY("TABLE_SCHEM TABLE_CATALOG", "CATALOG_NAME=1 SCHEMA_NAME%0", "1 0"),
    SCHEMA_ONLY("TABLE_SCHEM TABLE_CATALOG", "", "1 0"),
    /**
     * Sort "3 0 1 2" is TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME.
     */
    TABLES("TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME "
        + "SELF_REFERENCING_COL_NAME REF_GENERATION",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TABLE_NAME%2 TABLE_TYPE,3", "3 0 1 2"),
    /**
     * Sort index 16 is ORDINAL_POSITION, counting from TABLE_CAT at 0.
     */
    COLUMNS("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE/i TYPE_NAME COLUMN_SIZE/i BUFFER_LENGTH/i "
        + "DECIMAL_DIGITS/i NUM_PREC_RADIX/i NULLABLE/i REMARKS COLUMN_DEF SQL_DATA_TYPE/i SQL_DATETIME_SUB/i "
        + "CHAR_OCTET_LENGTH/i ORDINAL_POSITION/i IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE "
        + "SOURCE_DATA_TYPE/s IS_AUTOINCREMENT IS_GENERATEDCOLUMN",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TABLE_NAME%2 COLUMN_NAME%3", "0 1 2 16"),
    /**
     * The filter values are the six of getCrossReference; the default sort is the one of
     * getExportedKeys and getCrossReference, {@link OrderType#IMPORTED_KEYS} the one of getImportedKeys.
     */
    FOREIGN_KEYS("PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME FKTABLE_CAT FKTABLE_SCHEM FKTABLE_NAME "
        + "FKCOLUMN_NAME KEY_SEQ/s UPDATE_RULE/s DELETE_RULE/s FK_NAME PK_NAME DEFERRABILITY/s",
        "PRIMARY_KEY_CATALOG_NAME=0 PRIMARY_KEY_SCHEMA_NAME=1 PRIMARY_KEY_TABLE_NAME=2 "
        + "FOREIGN_KEY_CATALOG_NAME=4 FOREIGN_KEY_SCHEMA_NAME=5 FOREIGN_KEY_TABLE_NAME=6", "4 5 6 8"),
    PRIMARY_KEYS("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ/s PK_NAME",
        "CATALOG_NAME=0 SCHEMA_NAME=1 TABLE_NAME=2", "3"),
    TABLE_PRIVILEGES("TABLE_CAT TABLE_SCHEM TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TABLE_NAME%2", "0 1 2 5"),
    PROCEDURES("PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 RESERVED2 RESERVED3 REMARKS "
        + "PROCEDURE_TYPE/s SPECIFIC_NAME", "CATALOG_NAME=0 SCHEMA_NAME%1 PROCEDURE_NAME%2", "0 1 2 8"),
    /**
     * Sort index 19 is SPECIFIC_NAME, the last column.
     */
    PROCEDURE_COLUMNS("PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE/s DATA_TYPE/i "
        + "TYPE_NAME PRECISION/i LENGTH/i SCALE/s RADIX/s NULLABLE/s REMARKS COLUMN_DEF SQL_DATA_TYPE/i "
        + "SQL_DATETIME_SUB/i CHAR_OCTET_LENGTH/i ORDINAL_POSITION/i IS_NULLABLE SPECIFIC_NAME",
        "CATALOG_NAME=0 SCHEMA_NAME%1 PROCEDURE_NAME%2 COLUMN_NAME%3", "0 1 2 19"),
    FUNCTIONS_JDBC4("FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME REMARKS FUNCTION_TYPE/s SPECIFIC_NAME",
        "CATALOG_NAME=0 SCHEMA_NAME%1 FUNCTION_NAME%2", "0 1 2 5"),
    FUNCTION_COLUMNS("FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME COLUMN_NAME COLUMN_TYPE/s DATA_TYPE/i TYPE_NAME "
        + "PRECISION/i LENGTH/i SCALE/s RADIX/s NULLABLE/s REMARKS CHAR_OCTET_LENGTH/i ORDINAL_POSITION/i "
        + "IS_NULLABLE SPECIFIC_NAME", "CATALOG_NAME=0 SCHEMA_NAME%1 FUNCTION_NAME%2 COLUMN_NAME%3", "0 1 2 16"),
    /**
     * Sort "3 6" is COLUMN_NAME, then PRIVILEGE.
     */
    COLUMN_PRIVILEGES("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE",
        "CATALOG_NAME=0 SCHEMA_NAME=1 TABLE_NAME=2 COLUMN_NAME%3", "3 6"),
    /**
     * The layout has no column for the catalog, schema and table arguments, so nothing filters on them.
     */
    BEST_ROW_IDENTIFIER("SCOPE/s COLUMN_NAME DATA_TYPE/i TYPE_NAME COLUMN_SIZE/i BUFFER_LENGTH/i DECIMAL_DIGITS/s "
        + "PSEUDO_COLUMN/s", "", "0"),
    /**
     * As {@link #BEST_ROW_IDENTIFIER}; the Javadoc leaves the rows unordered, these go by COLUMN_NAME.
     */
    VERSION_COLUMNS("SCOPE/s COLUMN_NAME DATA_TYPE/i TYPE_NAME COLUMN_SIZE/i BUFFER_LENGTH/i DECIMAL_DIGITS/s "
        + "PSEUDO_COLUMN/s", "", "1"),
    /**
     * Sort "3 6 5 7" is NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION.
     */
    INDEX_INFO("TABLE_CAT TABLE_SCHEM TABLE_NAME NON_UNIQUE/b INDEX_QUALIFIER INDEX_NAME TYPE/s ORDINAL_POSITION/s "
        + "COLUMN_NAME ASC_OR_DESC CARDINALITY/l PAGES/l FILTER_CONDITION",
        "CATALOG_NAME=0 SCHEMA_NAME=1 TABLE_NAME=2", "3 6 5 7"),
    /**
     * Sort "4 0 1 2" is DATA_TYPE, then TYPE_CAT, TYPE_SCHEM, TYPE_NAME.
     */
    UDTS("TYPE_CAT TYPE_SCHEM TYPE_NAME CLASS_NAME DATA_TYPE/i REMARKS BASE_TYPE/s",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TYPE_NAME%2", "4 0 1 2"),
    SUPER_TYPES("TYPE_CAT TYPE_SCHEM TYPE_NAME SUPERTYPE_CAT SUPERTYPE_SCHEM SUPERTYPE_NAME",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TYPE_NAME%2", "0 1 2"),
    SUPER_TABLES("TABLE_CAT TABLE_SCHEM TABLE_NAME SUPERTABLE_NAME", "CATALOG_NAME=0 SCHEMA_NAME%1 TABLE_NAME%2", "0 1 2"),
    ATTRIBUTES("TYPE_CAT TYPE_SCHEM TYPE_NAME ATTR_NAME DATA_TYPE/i ATTR_TYPE_NAME ATTR_SIZE/i DECIMAL_DIGITS/i "
        + "NUM_PREC_RADIX/i NULLABLE/i REMARKS ATTR_DEF SQL_DATA_TYPE/i SQL_DATETIME_SUB/i CHAR_OCTET_LENGTH/i "
        + "ORDINAL_POSITION/i IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE/s",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TYPE_NAME%2 ATTRIBUTE_NAME%3", "0 1 2 15"),
    CLIENT_INFO_PROPERTIES("NAME MAX_LEN/i DEFAULT_VALUE DESCRIPTION", "", "0"),
    PSEUDO_COLUMNS("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE/i COLUMN_SIZE/i DECIMAL_DIGITS/i "
        + "NUM_PREC_RADIX/i COLUMN_USAGE REMARKS CHAR_OCTET_LENGTH/i IS_NULLABLE",
        "CATALOG_NAME=0 SCHEMA_NAME%1 TABLE_NAME%2 COLUMN_NAME%3", "0 1 2 3");

    private final String[] m_columns;

    private final String[] m_filters;

    private final int[] m_sort;

    MetadataSourceID(String columns, String filters, String sort)
    {
        // Columns must be separated by single spaces; two spaces in a row would add an empty
        // column name.
        m_columns = columns.split(" ");
        // "".split(" ") gives one empty entry, not none, so an empty filter string needs this
        // branch.
        m_filters = filters.isEmpty() ? new String[0] : filters.split(" ");
        // Every constant needs a non-empty numeric sort: otherwise parseInt throws while the enum
        // initialises, and the whole class becomes unusable.
        String[] sortColumns = sort.split(" ");
        m_sort = new int[sortColumns.length];
        for (int i = 0; i < m_sort.length; i++)
        {
            m_sort[i] = Integer.parseInt(sortColumns[i]);
        }
    }

    /**
     * @return The columns, each a name with an optional type suffix (see the class comment).
     */
    public String[] getColumns()
    {
        // Clones keep callers from changing the arrays that every user of the constant shares.
        return m_columns.clone();
    }

    /**
     * @return The filters, one a filter value (see the class comment).
     */
    public String[] getFilters()
    {
        return m_filters.clone();
    }

    /**
     * @return The indexes of the columns the rows are sorted by, most significant first.
     */
    public int[] getSortColumns()
    {
        return m_sort.clone();
    }
}
