package com.amazon.redshift.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.jdbc41.TestConnections;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatabaseMetaData: the catalog result sets on a schema made here (filtered, ordered and laid out
 * as java.sql.DatabaseMetaData says), and the driver's and server's names and versions.
 */
public class MetadataTest
{
    private static Connection s_conn;

    private static DatabaseMetaData s_md;

    @BeforeClass
    public static void setUp() throws Exception
    {
        s_conn = TestConnections.open();
        try (Statement stmt = s_conn.createStatement())
        {
            for (String sql : new String[] {"drop schema if exists tm_s cascade", "create schema tm_s",
                "create table tm_s.tm_parent (k2 int, k1 int, name varchar(20) not null, note text, primary key (k2, k1))",
                "create table tm_s.tmxparent (id int)",
                "create table tm_s.tm_child (id int, pk2 int, pk1 int, foreign key (pk2, pk1)"
                    + " references tm_s.tm_parent (k2, k1) on delete cascade)",
                "create view tm_s.tm_view as select k1 from tm_s.tm_parent",
                "create function tm_s.tm_fn(a int, b text) returns int language sql as 'select $1'",
                "grant select, update on tm_s.tm_parent to otherrole"})
            {
                stmt.execute(sql);
            }
        }
        s_md = s_conn.getMetaData();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        s_conn.close();
    }

    private static String rows(ResultSet rs, String columns) throws SQLException
    {
        List<String> rows = new ArrayList<String>();
        while (rs.next())
        {
            List<String> row = new ArrayList<String>();
            for (String column : columns.split(" "))
            {
                row.add(rs.getString(column));
            }
            rows.add(String.join("|", row));
        }
        rs.close();
        return rows.toString();
    }

    private static ResultSet labels(ResultSet rs, String expected) throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> labels = new ArrayList<String>();
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
            labels.add(meta.getColumnLabel(i));
        }
        assertEquals(expected, String.join(" ", labels));
        return rs;
    }

    @Test
    public void tablesColumnsAndKeys() throws Exception
    {
        assertEquals("[jdbctest]", rows(s_md.getCatalogs(), "TABLE_CAT"));
        String schemas = rows(s_md.getSchemas(), "TABLE_SCHEM");
        assertTrue(schemas, schemas.matches("\\[information_schema, pg_catalog, (\\w+, )*public, (\\w+, )*tm_s.*")
            && !schemas.contains("pg_toast"));
        assertEquals("[tm_s|jdbctest]", rows(s_md.getSchemas("jdbctest", "tm\\_%"), "TABLE_SCHEM TABLE_CATALOG"));
        assertEquals("[]", rows(s_md.getSchemas("other", null), "TABLE_SCHEM"));

        assertEquals("[tm_parent_pkey|INDEX, tm_child|TABLE, tm_parent|TABLE, tmxparent|TABLE, tm_view|VIEW]",
            rows(s_md.getTables(null, "tm_s", "tm%", null), "TABLE_NAME TABLE_TYPE"));
        assertEquals("[tm_parent|TABLE, tmxparent|TABLE]", rows(s_md.getTables(null, "tm_s", "tm_p%", new String[] {"TABLE"}),
            "TABLE_NAME TABLE_TYPE"));
        assertEquals("[jdbctest|tm_s|tm_parent]", rows(s_md.getTables(null, "tm_s", "tm\\_p%", new String[] {"VIEW", "TABLE"}),
            "TABLE_CAT TABLE_SCHEM TABLE_NAME"));

        String cols = "COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE NULLABLE IS_NULLABLE ORDINAL_POSITION";
        assertEquals("[k2|4|int4|10|0|NO|1, k1|4|int4|10|0|NO|2, name|12|varchar|20|0|NO|3, note|12|text|2147483647|1|YES|4,"
            + " id|4|int4|10|1|YES|1]",
            rows(labels(s_md.getColumns(null, "tm_s", "tm_parent", null), "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME"
                + " DATA_TYPE TYPE_NAME COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS NUM_PREC_RADIX NULLABLE REMARKS COLUMN_DEF"
                + " SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA"
                + " SCOPE_TABLE SOURCE_DATA_TYPE IS_AUTOINCREMENT IS_GENERATEDCOLUMN"), cols));
        assertEquals("[tm_parent|k2|1, tm_parent|k1|2, tm_view|k1|1]",
            rows(s_md.getColumns(null, "tm_s", "tm\\_%", "k%"), "TABLE_NAME COLUMN_NAME ORDINAL_POSITION"));

        assertEquals("[k1|2|tm_parent_pkey, k2|1|tm_parent_pkey]",
            rows(s_md.getPrimaryKeys(null, "tm_s", "tm_parent"), "COLUMN_NAME KEY_SEQ PK_NAME"));
        String fk = "PKTABLE_NAME PKCOLUMN_NAME FKTABLE_NAME FKCOLUMN_NAME KEY_SEQ UPDATE_RULE DELETE_RULE FK_NAME PK_NAME"
            + " DEFERRABILITY";
        String keys = "[tm_parent|k2|tm_child|pk2|1|3|0|tm_child_pk2_pk1_fkey|tm_parent_pkey|7,"
            + " tm_parent|k1|tm_child|pk1|2|3|0|tm_child_pk2_pk1_fkey|tm_parent_pkey|7]";
        assertEquals(keys, rows(s_md.getImportedKeys(null, "tm_s", "tm_child"), fk));
        assertEquals(keys, rows(s_md.getExportedKeys(null, "tm_s", "tm_parent"), fk));
        assertEquals(keys, rows(s_md.getCrossReference(null, "tm_s", "tm_parent", null, "tm_s", "tm_child"), fk));
        assertEquals("[]", rows(s_md.getCrossReference(null, "tm_s", "tm_child", null, "tm_s", "tm_parent"), fk));
    }

    @Test
    public void privilegesProceduresAndFunctions() throws Exception
    {
        assertEquals("[clearuser|DELETE|YES, clearuser|INSERT|YES, clearuser|REFERENCES|YES, clearuser|SELECT|YES,"
            + " otherrole|SELECT|NO, clearuser|TRIGGER|YES, clearuser|TRUNCATE|YES, clearuser|UPDATE|YES, otherrole|UPDATE|NO]",
            rows(s_md.getTablePrivileges(null, "tm_s", "tm\\_parent"), "GRANTEE PRIVILEGE IS_GRANTABLE GRANTOR")
                .replaceAll("\\|clearuser([,\\]])", "$1"));

        assertEquals("[jdbctest|tm_s|tm_fn|2]",
            rows(s_md.getProcedures(null, "tm_s", "tm\\_fn"), "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME PROCEDURE_TYPE"));
        String pc = "COLUMN_NAME COLUMN_TYPE DATA_TYPE TYPE_NAME ORDINAL_POSITION";
        String saved = PGCoreUtils.SERVER_VERSION;
        try
        {
            for (String version : new String[] {saved, "8.0"})
            {
                PGCoreUtils.SERVER_VERSION = version;
                assertEquals(version, "[returnValue|5|4|int4|0, a|1|4|int4|1, b|1|12|text|2]",
                    rows(s_md.getProcedureColumns(null, "tm_s", "tm_fn", null), pc));
                assertEquals(version, "[b|1|12|text|2]", rows(s_md.getProcedureColumns("jdbctest", "tm%", "tm\\_fn", "b"), pc));
            }
        }
        finally
        {
            PGCoreUtils.SERVER_VERSION = saved;
        }

        assertEquals("[jdbctest|tm_s|tm_fn|1]",
            rows(s_md.getFunctions(null, "tm_s", "tm%"), "FUNCTION_CAT FUNCTION_SCHEM FUNCTION_NAME FUNCTION_TYPE"));
    }

    @Test
    public void kindsWithoutRowsAreEmpty() throws Exception
    {
        ResultSet[] results = {s_md.getColumnPrivileges(null, "tm_s", "tm_parent", null),
            s_md.getBestRowIdentifier(null, "tm_s", "tm_parent", DatabaseMetaData.bestRowSession, true),
            s_md.getVersionColumns(null, "tm_s", "tm_parent"), s_md.getIndexInfo(null, "tm_s", "tm_parent", false, false),
            s_md.getUDTs(null, null, null, null), s_md.getSuperTypes(null, null, null),
            s_md.getSuperTables(null, null, null), s_md.getAttributes(null, null, null, null),
            s_md.getClientInfoProperties(), s_md.getPseudoColumns(null, "tm_s", "tm_parent", null)};
        String layouts = "8 TABLE_CAT, 8 SCOPE, 8 SCOPE, 13 TABLE_CAT, 7 TYPE_CAT, 6 TYPE_CAT, 4 TABLE_CAT, 21 TYPE_CAT,"
            + " 4 NAME, 12 TABLE_CAT";
        List<String> found = new ArrayList<String>();
        for (ResultSet rs : results)
        {
            ResultSetMetaData meta = rs.getMetaData();
            found.add(meta.getColumnCount() + " " + meta.getColumnLabel(1) + (rs.next() ? " rows" : ""));
        }
        assertEquals(layouts, String.join(", ", found));
    }

    @Test
    public void typeInfoTableTypesAndNames() throws Exception
    {
        ResultSet rs = labels(s_md.getTypeInfo(), "TYPE_NAME DATA_TYPE PRECISION LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS"
            + " NULLABLE CASE_SENSITIVE SEARCHABLE UNSIGNED_ATTRIBUTE FIXED_PREC_SCALE AUTO_INCREMENT LOCAL_TYPE_NAME"
            + " MINIMUM_SCALE MAXIMUM_SCALE SQL_DATA_TYPE SQL_DATETIME_SUB NUM_PREC_RADIX");
        List<String> types = new ArrayList<String>();
        for (int last = Integer.MIN_VALUE; rs.next(); last = rs.getInt(2))
        {
            assertTrue(rs.getString(1), rs.getInt("DATA_TYPE") >= last);
            types.add(rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getShort("NULLABLE"));
        }
        assertTrue(types.toString(), types.contains("int4|4|1") && types.contains("varchar|12|1") && types.size() == 17);

        assertEquals("[TABLE, VIEW, SEQUENCE, INDEX, SYSTEM TABLE, SYSTEM TOAST TABLE, TEMPORARY TABLE, SYSTEM VIEW,"
            + " TEMPORARY VIEW, SYSTEM INDEX, SYSTEM TOAST INDEX, TEMPORARY INDEX, TEMPORARY SEQUENCE, TYPE]",
            rows(s_md.getTableTypes(), "TABLE_TYPE"));

        assertEquals(new PGJDBCDriver().getProperty(3).getString(), s_md.getDriverName());
        assertEquals("01.02.01.1001", s_md.getDriverVersion());
        assertEquals(1, s_md.getDriverMajorVersion());
        assertEquals(2, s_md.getDriverMinorVersion());
        assertEquals(TestConnections.url(), s_md.getURL());
        assertEquals("clearuser", s_md.getUserName());
        ResultSet v = s_conn.createStatement().executeQuery("select current_setting('server_version')");
        assertTrue(v.next());
        String version = s_md.getDatabaseProductVersion();
        assertTrue(version, version.matches("\\d+\\.\\d+") && v.getString(1).startsWith(version));
    }
}
