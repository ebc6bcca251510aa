package com.amazon.redshift.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGScalarFunctionParser;
import com.amazon.redshift.core.jdbc41.TestConnections;
import com.amazon.support.exceptions.ErrorException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Callable statements and escapes: the call escape rewritten into a query, the checks on its
 * parameters, the {fn ...} escapes, nativeSQL, and the rewriting of an unload statement.
 */
public class CallableTest
{
    private static Connection s_conn;

    @BeforeClass
    public static void setUp() throws Exception
    {
        s_conn = TestConnections.open();
        try (Statement stmt = s_conn.createStatement())
        {
            stmt.execute("drop function if exists tcall_add(int, int)");
            stmt.execute("drop function if exists tcall_rows(int)");
            stmt.execute("create function tcall_add(a int, b int) returns int language sql as 'select a + b'");
            stmt.execute("create function tcall_rows(n int) returns table(i int, s text) language sql"
                + " as 'select g, ''r'' || g from generate_series(1, n) g'");
        }
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        if (null != s_conn)
        {
            s_conn.close();
        }
    }

    private static void assertRefused(String expected, Action action)
    {
        try
        {
            action.run();
            fail("accepted: " + expected);
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    private interface Action
    {
        void run() throws SQLException;
    }

    @Test
    public void callReturnsValueAndRows() throws Exception
    {
        try (CallableStatement cs = s_conn.prepareCall("{? = call tcall_add(?, ?)}"))
        {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 40);
            cs.setInt(3, 2);
            cs.execute();
            assertEquals(42, cs.getInt(1));
            assertFalse(cs.wasNull());
        }
        try (CallableStatement cs = s_conn.prepareCall("{call tcall_rows(?)}"))
        {
            cs.setInt(1, 2);
            try (ResultSet rs = cs.executeQuery())
            {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertTrue(rs.next());
                assertEquals("r2", rs.getString(2));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void parameterErrors() throws Exception
    {
        final CallableStatement cs = s_conn.prepareCall("{? = call tcall_add(?, ?)}");
        assertRefused("index 4", () -> cs.setInt(4, 1));
        assertRefused("index 0", () -> cs.registerOutParameter(0, Types.INTEGER));
        assertRefused("scale -1", () -> cs.registerOutParameter(1, Types.NUMERIC, -1));
        assertRefused("Parameter 2 is an input", () -> cs.registerOutParameter(2, Types.INTEGER));
        cs.setInt(2, 1);
        cs.setInt(3, 1);
        assertRefused("output parameter", () -> cs.execute());
        cs.registerOutParameter(1, Types.INTEGER);
        cs.execute();
        assertEquals(2, cs.getInt(1));
        cs.setNull(2, Types.INTEGER);
        cs.execute();
        assertEquals(0, cs.getInt(1));
        assertTrue(cs.wasNull());
        cs.close();
    }

    @Test
    public void scalarFunctionEscapes() throws Exception
    {
        try (Statement stmt = s_conn.createStatement();
            ResultSet rs = stmt.executeQuery("select {fn ucase('abc')}, {fn concat('a','b')}, {fn ifnull(null, 2)},"
                + " {fn ucase({fn concat('x', 'y')})}, '{fn ucase(''q'')}'"))
        {
            assertTrue(rs.next());
            assertEquals("ABC", rs.getString(1));
            assertEquals("ab", rs.getString(2));
            assertEquals(2, rs.getInt(3));
            assertEquals("XY", rs.getString(4));
            assertEquals("{fn ucase('q')}", rs.getString(5));
        }
    }

    @Test
    public void nativeSqlAndItsWarning() throws Exception
    {
        s_conn.clearWarnings();
        assertEquals("SELECT * FROM f($1)", s_conn.nativeSQL("{call f(?)}"));
        assertNull(s_conn.getWarnings());
        String bad = "{? = f(1)}";
        assertEquals(bad, s_conn.nativeSQL(bad));
        SQLWarning warning = s_conn.getWarnings();
        assertNotNull(warning);
        assertTrue(warning.getMessage(), warning.getMessage().contains("procedure call"));
        s_conn.clearWarnings();
    }

    @Test
    public void unloadQueryIsRewritten() throws Exception
    {
        String sql = "unload ('select {fn ucase(''a'')} from t where s = ''{x}''') to 's3://b/p' {fn ucase('z')}";
        assertTrue(PGCoreUtils.isUnloadStatement("  UNLOAD ('x') to 'y'"));
        assertFalse(PGCoreUtils.isUnloadStatement("select 'unload'"));
        assertFalse(PGCoreUtils.isUnloadStatement("unloaded"));
        assertEquals("unload ('select upper(''a'') from t where s = ''{x}''') to 's3://b/p' upper('z')",
            PGScalarFunctionParser.scalarFunctionParse(sql, true));
        try
        {
            PGScalarFunctionParser.scalarFunctionParse("unload () to s3", true);
            fail("unload without a query");
        }
        catch (ErrorException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("UNLOAD"));
        }
    }
}
