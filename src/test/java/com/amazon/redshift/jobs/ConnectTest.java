package com.amazon.redshift.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.jdbc.communications.InboundMessagesThread;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.jdbc41.TestConnections;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Connect and sign in: TCP connect, Startup, the authentication request, the password,
 * ReadyForQuery; close sends Terminate.
 */
public class ConnectTest
{
    private static void assertSignedInAs(String user, String password) throws Exception
    {
        Connection conn = TestConnections.open(user, password, null);
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select current_user"))
        {
            assertTrue(rs.next());
            assertEquals(user, rs.getString(1));
        }
        conn.close();
        assertTrue(conn.isClosed());
        try
        {
            conn.createStatement();
            fail("statement on a closed connection");
        }
        catch (SQLException expected)
        {
        }
    }

    private static SQLException refusal(String user, String password, TestConnections.SettingsChange change) throws Exception
    {
        long start = System.nanoTime();
        try
        {
            TestConnections.open(user, password, change).close();
            fail("connected");
            return null;
        }
        catch (SQLException e)
        {
            assertTrue("took too long", System.nanoTime() - start < 10_000_000_000L);
            return e;
        }
    }

    private static int driverThreads() throws InterruptedException
    {
        Thread.sleep(300);
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t instanceof InboundMessagesThread && t.isAlive())
            {
                count++;
            }
        }
        return count;
    }

    @Test
    public void cleartextAndMd5RolesSignIn() throws Exception
    {
        assertSignedInAs("clearuser", "clearpass");
        assertSignedInAs("md5user", "md5pass");
    }

    @Test
    public void refusalsComeBackQuicklyAndLeaveNoThread() throws Exception
    {
        int before = driverThreads();

        SQLException e = refusal("clearuser", "wrong", null);
        assertEquals("28P01", e.getSQLState());
        assertTrue(e.getMessage(), e.getMessage().contains("password authentication failed"));
        assertEquals("28P01", refusal("md5user", "wrong", null).getSQLState());

        assertTrue(refusal("md5user", null, null).getMessage().contains("Password required"));
        assertTrue(refusal("scramuser", "scrampass", null).getMessage().contains("SASL"));

        e = refusal("clearuser", "clearpass", new TestConnections.SettingsChange()
        {
            @Override
            public void apply(PGJDBCSettings settings)
            {
                settings.m_Schema = "no_such_database";
            }
        });
        assertEquals("3D000", e.getSQLState());

        e = refusal("clearuser", "clearpass", new TestConnections.SettingsChange()
        {
            @Override
            public void apply(PGJDBCSettings settings)
            {
                settings.m_port = 1;
            }
        });
        assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));

        assertFalse("a driver thread is left running", driverThreads() > before);
    }
}
