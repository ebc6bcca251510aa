package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Builds the catalog queries behind the metadata sources. A query reads the catalog of the whole
 * database and holds no value of a request: the DSI layer filters and sorts the rows. Unless a
 * method says otherwise, the columns are those the java.sql.DatabaseMetaData Javadoc gives, in
 * its order, except that a DATA_TYPE column holds the type OID and COLUMN_SIZE of getColumns the
 * type modifier; the metadata source turns them into JDBC values.
 */
public class PGCatalogQueryBuilder
{
    /**
     * Ends with "n.oid = "; the caller appends the namespace column, as in "c.relnamespace".
     */
    private static final String NAMESPACE = " JOIN pg_catalog.pg_namespace n ON n.oid = ";

    /**
     * Appended after "CASE <column>". It maps the pg_constraint action codes to the
     * DatabaseMetaData rule constants: cascade 0, restrict 1, set null 2, set default 4, and no
     * action ('a') 3. It ends in ", " so the next column follows.
     */
    private static final String RULE = " WHEN 'c' THEN 0 WHEN 'r' THEN 1 WHEN 'n' THEN 2 WHEN 'd' THEN 4 ELSE 3 END, ";

    /**
     * Matches both pg_temp_N and pg_toast_temp_N schemas.
     */
    private static final String TEMP_SCHEMA = "n.nspname ~ '^pg_(toast_)?temp_'";

    /**
     * Builds the catalog query of a kind of metadata. For TABLE_PRIVILEGES the columns are
     * TABLE_CAT, TABLE_SCHEM, TABLE_NAME, the owner and the ACL of each table.
     *
     * @param metadataSourceId The kind of metadata.
     * @param restrictions     The request's filter values; the DSI layer applies them.
     * @param settings         The connection's settings.
     * @return The query.
     * @throws ErrorException When the kind has no catalog query.
     */
    public static String BuildCatalogQuery(
        MetadataSourceID metadataSourceId,
        Map<MetadataSourceColumnTag, String> restrictions,
        PGJDBCSettings settings) throws ErrorException
    {
        switch (metadataSourceId)
        {
            case CATALOG_ONLY:
                return "SELECT pg_catalog.current_database()";

            case CATALOG_SCHEMA_ONLY:
            case SCHEMA_ONLY:
                // The pattern drops pg_toast, pg_temp_N and pg_toast_temp_N. The columns are
                // TABLE_SCHEM then TABLE_CATALOG, as getSchemas gives them.
                return "SELECT n.nspname, pg_catalog.current_database() FROM pg_catalog.pg_namespace n"
                    + " WHERE n.nspname !~ '^pg_(toast|temp_)'";

            case TABLES:
                // TABLE_TYPE is a prefix plus a kind, for example "TEMPORARY TABLE" for pg_temp_3
                // and "SYSTEM VIEW" for pg_catalog. The temporary and toast tests must come before
                // '^pg_', which matches those schemas too. Sequences and composite types get no
                // prefix. The five NULLs fill TYPE_CAT through REF_GENERATION.
                return "SELECT pg_catalog.current_database(), n.nspname, c.relname, CASE WHEN c.relkind = 'c' THEN ''"
                    + " WHEN " + TEMP_SCHEMA + " THEN 'TEMPORARY ' WHEN c.relkind = 'S' THEN ''"
                    + " WHEN n.nspname = 'pg_toast' OR c.relkind = 't' THEN 'SYSTEM TOAST '"
                    + " WHEN n.nspname ~ '^pg_' OR n.nspname = 'information_schema' THEN 'SYSTEM ' ELSE '' END"
                    + " || CASE WHEN c.relkind IN ('v', 'm') THEN 'VIEW' WHEN c.relkind IN ('i', 'I') THEN 'INDEX'"
                    + " WHEN c.relkind = 'S' THEN 'SEQUENCE' WHEN c.relkind = 'c' THEN 'TYPE' ELSE 'TABLE' END,"
                    + " pg_catalog.obj_description(c.oid, 'pg_class'), NULL, NULL, NULL, NULL, NULL"
                    + " FROM pg_catalog.pg_class c" + NAMESPACE + "c.relnamespace";

            case COLUMNS:
                // attnum > 0 skips system columns and attisdropped skips dropped ones. The LEFT
                // JOIN keeps columns without a default, whose COLUMN_DEF is NULL. NULLABLE 0/1 are
                // columnNoNulls and columnNullable. A default starting with nextval( counts as
                // autoincrement.
                return "SELECT pg_catalog.current_database(), n.nspname, c.relname, a.attname, a.atttypid, t.typname,"
                    + " a.atttypmod, NULL, NULL, NULL, CASE WHEN a.attnotnull THEN 0 ELSE 1 END,"
                    + " pg_catalog.col_description(c.oid, a.attnum), pg_catalog.pg_get_expr(d.adbin, d.adrelid), NULL, NULL,"
                    + " NULL, a.attnum, CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END, NULL, NULL, NULL, NULL,"
                    + " CASE WHEN pg_catalog.pg_get_expr(d.adbin, d.adrelid) LIKE 'nextval(%' THEN 'YES' ELSE 'NO' END, ''"
                    + " FROM pg_catalog.pg_class c" + NAMESPACE + "c.relnamespace"
                    + " JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid JOIN pg_catalog.pg_type t ON t.oid = a.atttypid"
                    + " LEFT JOIN pg_catalog.pg_attrdef d ON d.adrelid = c.oid AND d.adnum = a.attnum"
                    + " WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind IN ('r', 'v', 'm', 'f', 'p')";

            case FOREIGN_KEYS:
                // generate_series gives one row per key column, and k.i (KEY_SEQ, from 1) pairs
                // conkey[i] with confkey[i]. The PK side is the referenced table (confrelid).
                // PK_NAME is a primary or unique constraint of that table with the same key
                // columns. Deferrability 5, 6 and 7 are initially deferred, initially immediate
                // and not deferrable.
                return "SELECT pg_catalog.current_database(), pn.nspname, pc.relname, pa.attname,"
                    + " pg_catalog.current_database(), n.nspname, fc.relname, fa.attname, k.i,"
                    + " CASE k.confupdtype" + RULE + "CASE k.confdeltype" + RULE + "k.conname,"
                    + " (SELECT p.conname FROM pg_catalog.pg_constraint p WHERE p.conrelid = k.confrelid"
                    + " AND p.contype IN ('p', 'u') AND p.conkey = k.confkey LIMIT 1),"
                    + " CASE WHEN k.condeferrable THEN CASE WHEN k.condeferred THEN 5 ELSE 6 END ELSE 7 END"
                    + " FROM (SELECT conname, conrelid, confrelid, conkey, confkey, confupdtype, confdeltype, condeferrable,"
                    + " condeferred, pg_catalog.generate_series(1, pg_catalog.array_upper(conkey, 1)) AS i"
                    + " FROM pg_catalog.pg_constraint WHERE contype = 'f') k"
                    + " JOIN pg_catalog.pg_class fc ON fc.oid = k.conrelid" + NAMESPACE + "fc.relnamespace"
                    + " JOIN pg_catalog.pg_attribute fa ON fa.attrelid = k.conrelid AND fa.attnum = k.conkey[k.i]"
                    + " JOIN pg_catalog.pg_class pc ON pc.oid = k.confrelid"
                    + " JOIN pg_catalog.pg_namespace pn ON pn.oid = pc.relnamespace"
                    + " JOIN pg_catalog.pg_attribute pa ON pa.attrelid = k.confrelid AND pa.attnum = k.confkey[k.i]";

            case PRIMARY_KEYS:
                // The rows keep this order: by table, then by column name, as the Javadoc says.
                return "SELECT pg_catalog.current_database(), n.nspname, c.relname, a.attname, k.i, k.conname"
                    + " FROM (SELECT conname, conrelid, conkey, pg_catalog.generate_series(1, pg_catalog.array_upper(conkey, 1)) AS i"
                    + " FROM pg_catalog.pg_constraint WHERE contype = 'p') k"
                    + " JOIN pg_catalog.pg_class c ON c.oid = k.conrelid" + NAMESPACE + "c.relnamespace"
                    + " JOIN pg_catalog.pg_attribute a ON a.attrelid = k.conrelid AND a.attnum = k.conkey[k.i]"
                    + " ORDER BY 2, 3, 4";

            case TABLE_PRIVILEGES:
                // One row per table, not per privilege; the ACL array is returned as stored.
                return "SELECT pg_catalog.current_database(), n.nspname, c.relname, pg_catalog.pg_get_userbyid(c.relowner),"
                    + " c.relacl FROM pg_catalog.pg_class c" + NAMESPACE + "c.relnamespace"
                    + " WHERE c.relkind IN ('r', 'v', 'm', 'f', 'p')";

            case PROCEDURES:
                // PROCEDURE_TYPE is 1 (procedureNoResult) for a void function, otherwise 2
                // (procedureReturnsResult). SPECIFIC_NAME joins name and OID, such as "f_16384",
                // so overloads stay distinct.
                return "SELECT pg_catalog.current_database(), n.nspname, p.proname, NULL, NULL, NULL,"
                    + " pg_catalog.obj_description(p.oid, 'pg_proc'),"
                    + " CASE WHEN p.prorettype = 'pg_catalog.void'::pg_catalog.regtype THEN 1 ELSE 2 END,"
                    + " p.proname || '_' || CAST(p.oid AS text) FROM pg_catalog.pg_proc p" + NAMESPACE + "p.pronamespace";

            case PROCEDURE_COLUMNS:
                // One row for the return value (unless the function has result columns), then one an
                // argument; DATA_TYPE holds the type OID.
                return "SELECT pg_catalog.current_database(), n.nspname, p.proname, x.name, x.mode, x.typ, t.typname,"
                    + " NULL, NULL, NULL, NULL, 2, NULL, NULL, NULL, NULL, NULL, x.pos, '',"
                    + " p.proname || '_' || CAST(p.oid AS text)"
                    + " FROM (SELECT oid AS fid, 'returnValue' AS name, 5 AS mode, prorettype AS typ, 0 AS pos"
                    + " FROM pg_catalog.pg_proc WHERE prorettype <> 'pg_catalog.void'::pg_catalog.regtype"
                    + " AND NOT coalesce(proargmodes && ARRAY['o', 'b', 't']::\"char\"[], false)"
                    + " UNION ALL SELECT fid, coalesce(names[i], ''),"
                    + " CASE coalesce(modes[i], 'i') WHEN 'o' THEN 4 WHEN 'b' THEN 2 WHEN 't' THEN 3 ELSE 1 END,"
                    + " coalesce(alltypes[i], types[i - 1]), i FROM (SELECT oid AS fid, proargnames AS names,"
                    + " proargmodes AS modes, proallargtypes AS alltypes, proargtypes AS types,"
                    + " pg_catalog.generate_series(1, coalesce(pg_catalog.array_upper(proallargtypes, 1), pronargs)) AS i"
                    + " FROM pg_catalog.pg_proc) a) x"
                    + " JOIN pg_catalog.pg_proc p ON p.oid = x.fid" + NAMESPACE + "p.pronamespace"
                    + " JOIN pg_catalog.pg_type t ON t.oid = x.typ ORDER BY x.fid, x.pos";

            case FUNCTIONS_JDBC4:
                // FUNCTION_TYPE 2 is functionReturnsTable, for set-returning functions; 1 is
                // functionNoTable.
                return "SELECT pg_catalog.current_database(), n.nspname, p.proname, pg_catalog.obj_description(p.oid, 'pg_proc'),"
                    + " CASE WHEN p.proretset THEN 2 ELSE 1 END, p.proname || '_' || CAST(p.oid AS text)"
                    + " FROM pg_catalog.pg_proc p" + NAMESPACE + "p.pronamespace";

            default:
                // Any other kind is reported as not supported, naming the kind.
                throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, 1, JDBCMessageKey.NOT_SUPPORTED.name(),
                    new String[] {metadataSourceId.name()});
        }
    }

    /**
     * Builds the procedure columns query for servers older than 8.4: one row a function, with the
     * columns PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME, the return type's OID
     * and name, the argument type OIDs (separated by spaces) and the argument names (an array).
     *
     * @param restrictions The request's filter values; the DSI layer applies them.
     * @return The query.
     */
    public static String buildProcedureColumnsQueryForOldPostgres(Map<MetadataSourceColumnTag, String> restrictions)
    {
        // The argument type OIDs come as one oidvector value; proargnames is NULL when no argument
        // is named.
        return "SELECT pg_catalog.current_database(), n.nspname, p.proname, p.proname || '_' || CAST(p.oid AS text),"
            + " p.prorettype, t.typname, p.proargtypes, p.proargnames FROM pg_catalog.pg_proc p"
            + NAMESPACE + "p.pronamespace JOIN pg_catalog.pg_type t ON t.oid = p.prorettype";
    }

    /**
     * Builds the query of the not-null flags of the table columns, with the columns attrelid,
     * attnum and attnotnull. It reads every table column; the reader picks the ones it needs.
     *
     * @param tableOIDs     The OIDs of the tables of the columns asked about.
     * @param columnNumbers The numbers of the columns asked about.
     * @return The query.
     */
    public static String PGAttNotNullBuilder(List<String> tableOIDs, List<String> columnNumbers)
    {
        // attnum > 0 skips system columns; dropped columns are left out.
        return "SELECT attrelid, attnum, attnotnull FROM pg_catalog.pg_attribute WHERE attnum > 0 AND NOT attisdropped";
    }
}
