package com.amazon.redshift.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.PGLogger;
import com.amazon.redshift.core.jdbc41.TestConnections;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Direct execution: values of every mapped type, result metadata, update counts, several
 * results, server errors, max rows and streamed rows.
 */
public class QueryTest
{
    /**
     * Row mode is passed through as given; the tests use 0 and 20. An unbounded varchar has no
     * length of its own, so a precision of 777 on column 11 can only come from this setting.
     */
    private static Connection open(final int rowMode) throws Exception
    {
        return TestConnections.open(TestConnections.USER, TestConnections.PASSWORD, new TestConnections.SettingsChange()
        {
            @Override
            public void apply(PGJDBCSettings settings)
            {
                settings.m_unknownLength = 777;
                settings.m_nRowMode = rowMode;
            }
        });
    }

    /**
     * Checks that rows 1..n arrive in order and that exactly expected of them come back. Expected
     * is below count when max rows cuts the result. Also serves as a probe that the connection
     * still answers.
     */
    private static void assertSeries(Statement stmt, int count, int expected) throws SQLException
    {
        try (ResultSet rs = stmt.executeQuery("select g from generate_series(1, " + count + ") g"))
        {
            int n = 0;
            while (rs.next())
            {
                assertEquals(++n, rs.getInt(1));
            }
            assertEquals(expected, n);
        }
    }

    @Test
    public void everyTypeComesBackWithItsMetadata() throws Exception
    {
        try (Connection conn = open(0); Statement stmt = conn.createStatement())
        {
            stmt.execute("drop table if exists q_types");
            stmt.execute("create table q_types (bo bool not null, i2 int2, i4 int4 not null, i8 int8, o oid, f4 float4,"
                + " f8 float8, nu numeric(10,3), ch char(3), vc varchar(10), vu varchar, tx text, nm name, ba bytea,"
                + " da date, ti time, ts timestamp, tz timestamptz)");
            stmt.execute("insert into q_types values (true, -2, 4, 8000000000, 4000000000, 1.5, -2.25, 12.345, 'ab',"
                + " 'vc', 'vu', 'tx', 'nm', '\\x00ff10', '2024-01-02', '03:04:05', '2024-01-02 03:04:05.5',"
                + " '2024-01-02 03:04:05+00'), (false, null, 5, null, null, null, null, null, null, null, null, null,"
                + " null, null, null, null, null, null)");
            // A UTC-3:30 session zone: timestamptz must still give the stored instant, and plain
            // timestamp its wall-clock value unchanged.
            stmt.execute("set timezone to 'America/St_Johns'");
            try (ResultSet rs = stmt.executeQuery("select *, i4 + 1 as calc from q_types order by i4"))
            {
                ResultSetMetaData md = rs.getMetaData();
                // 18 table columns plus calc.
                assertEquals(19, md.getColumnCount());
                // oid is unsigned 32-bit, so it maps to BIGINT: 4000000000 exceeds
                // Integer.MAX_VALUE 2147483647. timestamptz reports TIMESTAMP like timestamp.
                int[] types = {Types.BOOLEAN, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.REAL,
                    Types.DOUBLE, Types.NUMERIC, Types.CHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                    Types.VARCHAR, Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP};
                // char(n) is reported by its server name bpchar.
                String[] names = {"bool", "int2", "int4", "int8", "oid", "float4", "float8", "numeric", "bpchar",
                    "varchar", "varchar", "text", "name", "bytea", "date", "time", "timestamp", "timestamptz"};
                for (int i = 0; i < names.length; i++)
                {
                    assertEquals(md.getColumnName(i + 1), types[i], md.getColumnType(i + 1));
                    assertEquals(names[i], md.getColumnTypeName(i + 1));
                }
                assertEquals("calc", md.getColumnLabel(19));
                // Nullability follows the table: i4 is not null, i2 is nullable, and a computed
                // column is unknown.
                assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(3));
                assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
                assertEquals(ResultSetMetaData.columnNullableUnknown, md.isNullable(19));
                assertEquals(10, md.getPrecision(10));
                assertEquals(777, md.getPrecision(11));
                assertEquals(777, md.getColumnDisplaySize(11));

                assertTrue(rs.next());
                assertTrue(rs.getBoolean("bo"));
                assertEquals(-2, rs.getShort(2));
                assertEquals(Integer.valueOf(4), rs.getObject(3));
                assertEquals(8000000000L, rs.getLong(4));
                assertEquals(4000000000L, rs.getLong(5));
                assertEquals(1.5f, rs.getFloat(6), 0f);
                assertEquals(-2.25, rs.getDouble(7), 0);
                assertEquals(new BigDecimal("12.345"), rs.getObject(8));
                assertEquals("12.345", rs.getString(8));
                // char(3) pads 'ab' with one space.
                assertEquals("ab ", rs.getString(9));
                assertEquals("vc", rs.getString(10));
                assertEquals("vu", rs.getObject(11));
                assertEquals("tx", rs.getString(12));
                assertEquals("nm", rs.getString(13));
                // Hex bytea 00 ff 10 gives 0, -1 (signed byte) and 16.
                assertArrayEquals(new byte[] {0, -1, 16}, rs.getBytes(14));
                assertEquals(Date.valueOf("2024-01-02"), rs.getDate(15));
                assertEquals(Time.valueOf("03:04:05"), rs.getTime(16));
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(17));
                // 2024-01-02 03:04:05 UTC is 1704067200 (2024-01-01) + 86400 + 11045 = 1704164645
                // s, whatever the session zone.
                assertEquals(1704164645000L, rs.getTimestamp(18).getTime());
                assertEquals(5, rs.getInt("calc"));
                assertFalse(rs.wasNull());

                assertTrue(rs.next());
                assertFalse(rs.getBoolean(1));
                // A null smallint reads as 0; only wasNull tells it from a real 0.
                assertEquals(0, rs.getShort(2));
                assertTrue(rs.wasNull());
                assertEquals(5, rs.getInt(3));
                assertFalse(rs.wasNull());
                // Every column from i8 on is null in the second row; getObject and getString must
                // both give null.
                for (int i = 4; i <= 18; i++)
                {
                    assertNull(md.getColumnName(i), rs.getObject(i));
                    assertTrue(rs.wasNull());
                    assertNull(rs.getString(i));
                }
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void updateCountsAndSeveralResults() throws Exception
    {
        try (Connection conn = open(0); Statement stmt = conn.createStatement())
        {
            // DDL reports an update count of 0.
            assertEquals(0, stmt.executeUpdate("drop table if exists q_rows"));
            assertEquals(0, stmt.executeUpdate("create table q_rows (n int)"));
            assertEquals(3, stmt.executeUpdate("insert into q_rows values (1), (2), (3)"));
            // 2 and 3 become 20 and 30. The delete leaves 20 and 30, which the later update counts
            // as 2.
            assertEquals(2, stmt.executeUpdate("update q_rows set n = n * 10 where n > 1"));
            assertEquals(1, stmt.executeUpdate("delete from q_rows where n = 1"));
            // The semicolons inside the literal and the comment must not split the text. It is two
            // selects and one update, and execute is true because the first result is rows.
            assertTrue(stmt.execute("select 1 where ';' <> ''; select 2 /* ; */; update q_rows set n = n + 1"));
            for (int i = 1; i <= 2; i++)
            {
                ResultSet rs = stmt.getResultSet();
                assertTrue(rs.next() && i == rs.getInt(1) && !rs.next());
                // After the first select the next result is rows (true); after the second it is
                // the update count (false).
                assertEquals(2 == i, !stmt.getMoreResults());
            }
            assertEquals(2, stmt.getUpdateCount());
            assertFalse(stmt.getMoreResults());
            // End of results: no further result and an update count of -1.
            assertEquals(-1, stmt.getUpdateCount());
            assertSeries(stmt, 1, 1);
        }
    }

    /**
     * Expects sql to fail with the given SQL state. Rows are drained because the error may come
     * only after some rows or from a later statement. Then checks that the connection still runs a
     * query, and returns the server message.
     */
    private static String failure(Statement stmt, String sql, String state) throws SQLException
    {
        try
        {
            if (stmt.execute(sql))
            {
                for (ResultSet rs = stmt.getResultSet(); rs.next();)
                {
                }
            }
            // fail throws AssertionError, which the catch below does not take.
            fail(sql);
        }
        catch (SQLException e)
        {
            assertEquals(e.getMessage(), state, e.getSQLState());
            assertSeries(stmt, 1, 1);
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void serverErrorsKeepTheirStateAndTheConnectionGoesOn() throws Exception
    {
        try (Connection conn = open(0); Statement stmt = conn.createStatement())
        {
            String message = failure(stmt, "select 1 from from", "42601");
            // Position is 1-based: "select 1 from " is 14 characters, so the second from starts at
            // 15.
            assertTrue(message, message.contains("syntax error at or near \"from\"") && message.contains("Position: 15"));
            // The first statement succeeds; the error comes from the second.
            failure(stmt, "select 1; select * from q_no_such_table", "42P01");
            // Rows for g = 1 to 4 come before the division by zero at g = 5.
            failure(stmt, "select 10 / (5 - g) from generate_series(1, 10) g", "22012");
        }
    }

    @Test
    public void serverMessagesKeepTheirFieldsWhateverTheSeverity()
    {
        // As PostgreSQL 15 sends a debug notice: the severity, its untranslated twin V, code, text.
        ErrorResponse debug = response("SDEBUG", "VDEBUG", "C00000", "Mdone");
        assertEquals(ErrorResponse.Severity.DEBUG, debug.getTranslateSeverity());
        assertNull(debug.getDetail());
        // A server that speaks German.
        ErrorResponse german = response("SFEHLER", "VERROR", "C42601", "MSyntaxfehler");
        // FEHLER matches no English severity name; the state and text must still be read from C
        // and M.
        assertEquals("42601", german.toErrorException().getSQLState());
        assertEquals("Syntaxfehler", german.getMessage());
    }

    /**
     * Each field is a type letter, its text and a NUL, and one more NUL ends the list. 256 bytes
     * hold the fields used here.
     */
    private static ErrorResponse response(String... fields)
    {
        ByteBuffer body = ByteBuffer.allocate(256);
        for (String field : fields)
        {
            body.put(field.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        }
        body.put((byte) 0).flip();
        // The length counts the body plus the 4-byte length word itself, as the wire protocol's
        // length field does.
        return new ErrorResponse(body, body.limit() + 4, new PGLogger("QueryTest_", 0));
    }

    @Test(timeout = 30000)
    public void maxRowsAndStreamedRows() throws Exception
    {
        try (Connection conn = open(0); Statement stmt = conn.createStatement())
        {
            // Max rows 3 cuts a 10-row result to 3.
            stmt.setMaxRows(3);
            assertSeries(stmt, 10, 3);
            // 0 removes the limit. With fetch size 50, 2000 rows come in 40 batches.
            stmt.setMaxRows(0);
            stmt.setFetchSize(50);
            assertSeries(stmt, 2000, 2000);
            // Closed after one row: the rest must be discarded so the next query on the connection
            // answers. The timeout catches a hang there.
            ResultSet rs = stmt.executeQuery("select g from generate_series(1, 2000) g");
            assertTrue(rs.next());
            rs.close();
            assertSeries(conn.createStatement(), 1, 1);
        }
        try (Connection conn = open(20); Statement stmt = conn.createStatement())
        {
            assertSeries(stmt, 2000, 2000);
            ResultSet rs = stmt.executeQuery("select g from generate_series(1, 2000) g");
            assertTrue(rs.next() && rs.next());
            rs.close();
            assertSeries(conn.createStatement(), 1, 1);
            // The result set is left open. Under JDBC, re-executing the statement closes it, and
            // the next series must still be complete.
            assertTrue(stmt.executeQuery("select g from generate_series(1, 2000) g").next());
            assertSeries(stmt, 2000, 2000);
        }
    }

    @Test(timeout = 30000)
    public void secondStatementRunsWhileRowsAreStreamed() throws Exception
    {
        try (Connection conn = open(0); Statement s1 = conn.createStatement(); Statement s2 = conn.createStatement())
        {
            // With fetch size 5, most of the 300 rows are still unread when s2 runs after row 3. A
            // count of 300, in order, shows that no row was lost or repeated.
            s1.setFetchSize(5);
            try (ResultSet rs = s1.executeQuery("select g from generate_series(1, 300) g"))
            {
                int n = 0;
                while (n < 3 && rs.next())
                {
                    assertEquals(++n, rs.getInt(1));
                }
                assertSeries(s2, 1, 1);
                while (rs.next())
                {
                    assertEquals(++n, rs.getInt(1));
                }
                assertEquals(300, n);
            }
        }
    }
}
