package com.amazon.jdbc.common;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.OrderType;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.redshift.core.BrandingPreferences;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The database metadata of a connection. The result-set methods ask the DSI data engine of a new
 * statement for the rows; the driver's subclass gives the driver's and the server's names and versions.
 */
public abstract class SDatabaseMetaData implements DatabaseMetaData
{
    protected final SConnection m_connection;

    protected final ILogger m_log;

    /**
     * @param conn The connection.
     * @param log  The connection's log.
     */
    public SDatabaseMetaData(SConnection conn, ILogger log)
    {
        // The connection is stored without a null check, so a null connection fails only at the
        // first call that uses it.
        m_connection = conn;
        m_log = log;
    }

    /**
     * Makes a metadata result through the DSI layer.
     *
     * @param id           The kind of metadata.
     * @param order        How the rows are sorted.
     * @param filterValues The String arguments of the DatabaseMetaData method, in order.
     * @return The result set.
     * @throws SQLException When the metadata cannot be read.
     */
    protected ResultSet getMetadataResult(MetadataSourceID id, OrderType order, String... filterValues) throws SQLException
    {
        // The filter values are logged as passed, so null patterns show up in the log as null.
        LogUtilities.logFunctionEntrance(m_log, id, filterValues);
        IStatement statement = null;
        try
        {
            statement = m_connection.getDSIConnection().createStatement();
            // The result holds all its rows, so the statement is not needed after this.
            return new SResultSet(null, statement.createDataEngine().makeNewMetadataResult(
                id, new ArrayList<String>(Arrays.asList(filterValues)), "\\", "\"", false, order), m_log);
        }
        catch (ErrorException e)
        {
            // Only ErrorException is converted to SQLException here. Any other exception passes
            // through unchanged, and the finally block still closes the statement.
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
        finally
        {
            // The statement is closed on both the success path and the failure path, and stays
            // null if createStatement itself threw.
            if (null != statement)
            {
                statement.close();
            }
        }
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.PROCEDURES, OrderType.DEFAULT, catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
        String columnNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.PROCEDURE_COLUMNS, OrderType.DEFAULT, catalog, schemaPattern,
            procedureNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException
    {
        // The type names reach the data engine as one comma-joined string, so {"TABLE", "VIEW"}
        // becomes "TABLE,VIEW". A null array stays null, and an empty array becomes the empty
        // string, which is a different value from null.
        return getMetadataResult(MetadataSourceID.TABLES, OrderType.DEFAULT, catalog, schemaPattern, tableNamePattern,
            null == types ? null : String.join(",", types));
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // The no-argument form asks for SCHEMA_ONLY and takes no filters. The two-argument form
        // below asks for CATALOG_SCHEMA_ONLY.
        return getMetadataResult(MetadataSourceID.SCHEMA_ONLY, OrderType.DEFAULT);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.CATALOG_SCHEMA_ONLY, OrderType.DEFAULT, catalog, schemaPattern);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        return getMetadataResult(MetadataSourceID.CATALOG_ONLY, OrderType.DEFAULT);
    }

    /**
     * The table types keep the order of the data engine's list.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        // NONE keeps the data engine's row order, while every other metadata call here asks for
        // DEFAULT.
        return getMetadataResult(MetadataSourceID.TABLETYPE_ONLY, OrderType.NONE);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        throws SQLException
    {
        return getMetadataResult(MetadataSourceID.COLUMNS, OrderType.DEFAULT, catalog, schemaPattern, tableNamePattern,
            columnNamePattern);
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.TABLE_PRIVILEGES, OrderType.DEFAULT, catalog, schemaPattern,
            tableNamePattern);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.PRIMARY_KEYS, OrderType.DEFAULT, catalog, schema, table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Imported keys fill only the foreign-table triple and leave the parent triple null, so
        // the rows are the keys this table refers to; the IMPORTED_KEYS order sorts them by the
        // parent table, not by the foreign one.
        return getMetadataResult(MetadataSourceID.FOREIGN_KEYS, OrderType.IMPORTED_KEYS, null, null, null, catalog, schema,
            table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Exported keys are the mirror of imported keys: the given table fills the parent triple
        // and the foreign triple stays null, so the rows are the keys that point at this table.
        return getMetadataResult(MetadataSourceID.FOREIGN_KEYS, OrderType.DEFAULT, catalog, schema, table, null, null, null);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        // The six names go in the same slot order as the two calls above: parent catalog, schema
        // and table first, then the foreign ones.
        return getMetadataResult(MetadataSourceID.FOREIGN_KEYS, OrderType.DEFAULT, parentCatalog, parentSchema,
            parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        return getMetadataResult(MetadataSourceID.TYPE_INFO, OrderType.DEFAULT);
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.FUNCTIONS_JDBC4, OrderType.DEFAULT, catalog, schemaPattern,
            functionNamePattern);
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
        String columnNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.FUNCTION_COLUMNS, OrderType.DEFAULT, catalog, schemaPattern,
            functionNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
        throws SQLException
    {
        return getMetadataResult(MetadataSourceID.COLUMN_PRIVILEGES, OrderType.DEFAULT, catalog, schema, table,
            columnNamePattern);
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException
    {
        // Only the three names reach the data engine, so scope and nullable do not change the
        // rows.
        return getMetadataResult(MetadataSourceID.BEST_ROW_IDENTIFIER, OrderType.DEFAULT, catalog, schema, table);
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.VERSION_COLUMNS, OrderType.DEFAULT, catalog, schema, table);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws SQLException
    {
        // Only the three names reach the data engine, so unique and approximate do not change the
        // rows.
        return getMetadataResult(MetadataSourceID.INDEX_INFO, OrderType.DEFAULT, catalog, schema, table);
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        // The types filter is not passed on, so every matching type name is returned whatever the
        // array holds.
        return getMetadataResult(MetadataSourceID.UDTS, OrderType.DEFAULT, catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.SUPER_TYPES, OrderType.DEFAULT, catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.SUPER_TABLES, OrderType.DEFAULT, catalog, schemaPattern,
            tableNamePattern);
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
        String attributeNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.ATTRIBUTES, OrderType.DEFAULT, catalog, schemaPattern, typeNamePattern,
            attributeNamePattern);
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        return getMetadataResult(MetadataSourceID.CLIENT_INFO_PROPERTIES, OrderType.DEFAULT);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
        String columnNamePattern) throws SQLException
    {
        return getMetadataResult(MetadataSourceID.PSEUDO_COLUMNS, OrderType.DEFAULT, catalog, schemaPattern,
            tableNamePattern, columnNamePattern);
    }

    @Override
    public String getURL() throws SQLException
    {
        // The URL is the one the connection reports; this object keeps no copy of its own.
        return m_connection.getURL();
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // The same SConnection that built this object is returned each time, not a wrapper around
        // it.
        return m_connection;
    }

    // Constants.
    public boolean allProceduresAreCallable() { return true; }
    public boolean allTablesAreSelectable() { return true; }
    public boolean isReadOnly() throws SQLException { return false; }
    /**
     * Of the four null-sorting answers, only "sorted high" is true. Keep them consistent with each
     * other when changing any one.
     */
    public boolean nullsAreSortedHigh() { return true; }
    public boolean nullsAreSortedLow() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public String getDatabaseProductName() throws SQLException { return "PostgreSQL"; }
    public boolean usesLocalFiles() { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    /**
     * Unquoted identifiers are reported as stored in lower case. Quoted ones keep their case,
     * which is why mixed-case support is true only for quoted identifiers.
     */
    public boolean storesLowerCaseIdentifiers() { return true; }
    public boolean storesMixedCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    public String getIdentifierQuoteString() { return "\""; }
    public String getSQLKeywords() { return ""; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public String getSearchStringEscape() { return "\\"; }
    public String getExtraNameCharacters() { return ""; }
    public boolean supportsAlterTableWithAddColumn() { return true; }
    public boolean supportsAlterTableWithDropColumn() { return true; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean nullPlusNonNullIsNull() { return true; }
    public boolean supportsConvert() { return false; }
    public boolean supportsConvert(int fromType, int toType) { return false; }
    public boolean supportsTableCorrelationNames() { return true; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return true; }
    public boolean supportsOrderByUnrelated() { return true; }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsGroupByUnrelated() { return true; }
    public boolean supportsGroupByBeyondSelect() { return true; }
    public boolean supportsLikeEscapeClause() { return true; }
    public boolean supportsMultipleResultSets() { return true; }
    public boolean supportsMultipleTransactions() { return true; }
    public boolean supportsNonNullableColumns() { return true; }
    public boolean supportsMinimumSQLGrammar() { return true; }
    public boolean supportsCoreSQLGrammar() { return false; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsANSI92EntryLevelSQL() { return true; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsIntegrityEnhancementFacility() { return true; }
    public boolean supportsOuterJoins() { return true; }
    public boolean supportsFullOuterJoins() { return true; }
    public boolean supportsLimitedOuterJoins() { return true; }
    public String getSchemaTerm() { return "schema"; }
    public String getProcedureTerm() { return "function"; }
    public String getCatalogTerm() { return "database"; }
    public boolean isCatalogAtStart() { return true; }
    public String getCatalogSeparator() { return "."; }
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsSchemasInProcedureCalls() { return true; }
    public boolean supportsSchemasInTableDefinitions() { return true; }
    public boolean supportsSchemasInIndexDefinitions() { return true; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
    public boolean supportsCatalogsInDataManipulation() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return false; }
    public boolean supportsCatalogsInTableDefinitions() { return false; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }
    public boolean supportsSelectForUpdate() { return true; }
    public boolean supportsStoredProcedures() { return true; }
    public boolean supportsSubqueriesInComparisons() { return true; }
    public boolean supportsSubqueriesInExists() { return true; }
    public boolean supportsSubqueriesInIns() { return true; }
    public boolean supportsSubqueriesInQuantifieds() { return true; }
    public boolean supportsCorrelatedSubqueries() { return true; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }
    public boolean supportsOpenCursorsAcrossCommit() { return false; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return true; }
    public boolean supportsOpenStatementsAcrossRollback() { return true; }
    /**
     * In JDBC a getMax result of 0 means the limit is unknown or there is none. It does not mean
     * that nothing is allowed.
     */
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 63; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 32; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 1600; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 63; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxSchemaNameLength() { return 63; }
    public int getMaxProcedureNameLength() { return 63; }
    public int getMaxCatalogNameLength() { return 63; }
    public int getMaxRowSize() { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 63; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 63; }
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_COMMITTED; }
    public boolean supportsTransactions() { return true; }
    /**
     * Every level except TRANSACTION_NONE is accepted, including an int that is not one of the
     * Connection constants.
     */
    public boolean supportsTransactionIsolationLevel(int level) { return Connection.TRANSACTION_NONE != level; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return true; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    /**
     * Forward-only is the only result-set type accepted. The two methods below accept only the
     * pairing of forward-only with read-only.
     */
    public boolean supportsResultSetType(int type) { return ResultSet.TYPE_FORWARD_ONLY == type; }
    public boolean supportsResultSetConcurrency(int type, int concurrency) { return ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency; }
    public boolean ownUpdatesAreVisible(int type) { return false; }
    public boolean ownDeletesAreVisible(int type) { return false; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return false; }
    public boolean othersDeletesAreVisible(int type) { return false; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean updatesAreDetected(int type) { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean insertsAreDetected(int type) { return false; }
    public boolean supportsBatchUpdates() { return true; }
    /**
     * The value is read from BrandingPreferences on every call, so it follows any change to that
     * field.
     */
    public boolean supportsSavepoints() { return BrandingPreferences.defaultEnableSavepoints; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsGetGeneratedKeys() { return false; }
    /**
     * CLOSE_CURSORS_AT_COMMIT is the only holdability accepted, which agrees with the default
     * returned by getResultSetHoldability.
     */
    public boolean supportsResultSetHoldability(int holdability) { return ResultSet.CLOSE_CURSORS_AT_COMMIT == holdability; }
    public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 1; }
    public int getSQLStateType() { return DatabaseMetaData.sqlStateSQL; }
    public boolean locatorsUpdateCopy() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return true; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public boolean generatedKeyAlwaysReturned() { return false; }
    /**
     * Only this object is checked, so a class counts only if this object is an instance of it; the
     * connection and other objects are not looked through.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // A null iface throws NullPointerException rather than SQLException.
        if (!iface.isInstance(this))
        {
            // The message holds the requested class name so that a failed unwrap can be traced in
            // the log.
            throw new SQLException("Not a wrapper for " + iface.getName());
        }
        return iface.cast(this);
    }
}
