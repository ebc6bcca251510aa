package com.amazon.redshift.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.core.jdbc41.TestConnections;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Prepared statements: Parse/Describe once, Bind/Execute per execution with text parameters,
 * parameter-set batches, Statement batches, and their errors.
 */
public class PreparedTest
{
    private Connection m_conn;

    @Before
    public void setUp() throws Exception
    {
        m_conn = TestConnections.open();
        try (Statement stmt = m_conn.createStatement())
        {
            stmt.execute("drop table if exists p_t");
            stmt.execute("create table p_t (i int4 primary key, l int8, s varchar(20), n numeric(10,2), b bool, d date,"
                + " ts timestamp, z int4)");
        }
    }

    @After
    public void tearDown() throws Exception
    {
        try (Statement stmt = m_conn.createStatement())
        {
            stmt.execute("drop table if exists p_t");
        }
        m_conn.close();
    }

    private void insert(PreparedStatement ps, int i, String s, String n, boolean b, String d, String ts) throws SQLException
    {
        ps.setInt(1, i);
        ps.setLong(2, 10_000_000_000L + i);
        ps.setString(3, s);
        ps.setBigDecimal(4, new BigDecimal(n));
        ps.setBoolean(5, b);
        ps.setDate(6, Date.valueOf(d));
        ps.setTimestamp(7, Timestamp.valueOf(ts));
    }

    private String rows(String sql) throws SQLException
    {
        StringBuilder out = new StringBuilder();
        try (Statement stmt = m_conn.createStatement(); ResultSet rs = stmt.executeQuery(sql))
        {
            while (rs.next())
            {
                out.append(rs.getString(1)).append(';');
            }
        }
        return out.toString();
    }

    @Test
    public void parametersBindEachExecution() throws Exception
    {
        try (PreparedStatement ins = m_conn.prepareStatement("insert into p_t values (?, ?, ?, ?, ?, ?, ?, null)"))
        {
            insert(ins, 1, "it's \u00e9", "12.50", true, "2024-02-29", "2024-02-29 13:14:15.123456");
            assertEquals(1, ins.executeUpdate());
            insert(ins, 2, "two", "-0.01", false, "1999-12-31", "2000-01-01 00:00:00");
            assertEquals(1, ins.executeUpdate());
        }
        String sql = "select i, s, n, d, ts from p_t where i = ? and l = ? and s = ? and n = ? and b = ? and d = ? and ts = ?"
            + " and z is not distinct from ?";
        try (PreparedStatement ps = m_conn.prepareStatement(sql))
        {
            ParameterMetaData meta = ps.getParameterMetaData();
            assertEquals(8, meta.getParameterCount());
            int[] types = {Types.INTEGER, Types.BIGINT, Types.VARCHAR, Types.NUMERIC, Types.BOOLEAN, Types.DATE,
                Types.TIMESTAMP, Types.INTEGER};
            for (int p = 1; p <= 8; p++)
            {
                assertEquals("parameter " + p, types[p - 1], meta.getParameterType(p));
            }
            assertEquals("int8", meta.getParameterTypeName(2));

            insert(ps, 1, "it's \u00e9", "12.5", true, "2024-02-29", "2024-02-29 13:14:15.123456");
            ps.setNull(8, Types.INTEGER);
            try (ResultSet rs = ps.executeQuery())
            {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("it's \u00e9", rs.getString(2));
                assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(4));
                assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp(5));
                assertFalse(rs.next());
            }
            insert(ps, 2, "two", "-0.01", false, "1999-12-31", "2000-01-01 00:00:00");
            try (ResultSet rs = ps.executeQuery())
            {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
            ps.setInt(8, 0);
            try (ResultSet rs = ps.executeQuery())
            {
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void metadataIsKnownBeforeExecution() throws Exception
    {
        try (PreparedStatement ps = m_conn.prepareStatement("select i, s from p_t where i = ?"))
        {
            ResultSetMetaData meta = ps.getMetaData();
            assertEquals(2, meta.getColumnCount());
            assertEquals("i", meta.getColumnName(1));
            assertEquals(Types.INTEGER, meta.getColumnType(1));
            assertEquals(ResultSetMetaData.columnNoNulls, meta.isNullable(1));
            assertEquals("s", meta.getColumnName(2));
            assertEquals(Types.VARCHAR, meta.getColumnType(2));
            assertEquals(ResultSetMetaData.columnNullable, meta.isNullable(2));
        }
        try (PreparedStatement ps = m_conn.prepareStatement("insert into p_t (i) values (?)"))
        {
            assertNull(ps.getMetaData());
        }
    }

    @Test
    public void batchesReturnACountPerEntry() throws Exception
    {
        try (PreparedStatement ps = m_conn.prepareStatement("insert into p_t (i, s) values (?, ?)"))
        {
            for (int i = 1; i <= 3; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, "b" + i);
                ps.addBatch();
            }
            assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
        }
        assertEquals("1:b1;2:b2;3:b3;", rows("select i || ':' || s from p_t order by i"));

        try (Statement stmt = m_conn.createStatement())
        {
            stmt.addBatch("insert into p_t (i, s) values (4, 'b4')");
            stmt.addBatch("update p_t set s = 'u' where i >= 3");
            stmt.addBatch("delete from p_t where i < 3");
            assertArrayEquals(new int[] {1, 2, 2}, stmt.executeBatch());
        }
        assertEquals("3:u;4:u;", rows("select i || ':' || s from p_t order by i"));
    }

    @Test
    public void batchErrorsCarryTheServerState() throws Exception
    {
        try (PreparedStatement ps = m_conn.prepareStatement("insert into p_t (i) values (?)"))
        {
            for (int i : new int[] {1, 1, 2})
            {
                ps.setInt(1, i);
                ps.addBatch();
            }
            ps.executeBatch();
            fail("duplicate key in a parameter batch");
        }
        catch (BatchUpdateException e)
        {
            assertEquals("23505", e.getSQLState());
        }
        try (Statement stmt = m_conn.createStatement())
        {
            stmt.addBatch("insert into p_t (i) values (5)");
            stmt.addBatch("insert into p_t (i) values (null)");
            stmt.addBatch("insert into p_t (i) values (6)");
            stmt.executeBatch();
            fail("null key in a statement batch");
        }
        catch (BatchUpdateException e)
        {
            assertEquals("23502", e.getSQLState());
        }
        assertEquals("0;", rows("select count(*) from p_t where i in (2, 6)"));
    }

    @Test
    public void badParameterIndexFailsInTheDriver() throws Exception
    {
        try (PreparedStatement ps = m_conn.prepareStatement("insert into p_t (i, s) values (?, ?)"))
        {
            for (int index : new int[] {0, 3})
            {
                try
                {
                    ps.setInt(index, 7);
                    fail("index " + index);
                }
                catch (SQLException e)
                {
                    assertEquals("07009", e.getSQLState());
                }
            }
            try
            {
                ps.getParameterMetaData().getParameterType(3);
                fail("metadata index 3");
            }
            catch (SQLException e)
            {
                assertEquals("07009", e.getSQLState());
            }
            ps.setInt(1, 7);
            ps.setString(2, "ok");
            assertEquals(1, ps.executeUpdate());
        }
        assertEquals("7:ok;", rows("select i || ':' || s from p_t"));
    }
}
