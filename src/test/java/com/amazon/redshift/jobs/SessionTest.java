package com.amazon.redshift.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.core.NotifiedConnection;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.jdbc41.TestConnections;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The session: transactions, isolation, isValid, cancel, socket timeout, server notices, logging.
 */
public class SessionTest
{
    private static Connection open(TestConnections.SettingsChange change) throws Exception
    {
        return TestConnections.open(TestConnections.USER, TestConnections.PASSWORD, change);
    }

    /**
     * Returns column 1 of the first row as text; fails if there is no row.
     */
    private static String one(Connection conn, String sql) throws SQLException
    {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql))
        {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    private static void exec(Connection conn, String sql) throws SQLException
    {
        try (Statement stmt = conn.createStatement())
        {
            stmt.execute(sql);
        }
    }

    @Test
    public void rollbackDropsAndCommitKeepsRows() throws Exception
    {
        try (Connection conn = TestConnections.open(); Connection other = TestConnections.open())
        {
            exec(conn, "drop table if exists tsess_t");
            exec(conn, "create table tsess_t (v int)");
            conn.setAutoCommit(false);
            exec(conn, "insert into tsess_t values (1)");
            conn.rollback();
            // other sees only committed rows.
            assertEquals("0", one(other, "select count(*) from tsess_t"));
            exec(conn, "insert into tsess_t values (2)");
            assertEquals("0", one(other, "select count(*) from tsess_t"));
            conn.commit();
            // string_agg gives "2": only the row committed after the rollback.
            assertEquals("2", one(other, "select string_agg(v::text, ',') from tsess_t"));
            conn.setAutoCommit(true);
            exec(conn, "insert into tsess_t values (3)");
            // Here "2" is a count: rows 2 and 3, with 3 committed at once by auto-commit.
            assertEquals("2", one(other, "select count(*) from tsess_t"));
        }
    }

    @Test
    public void isolationLevelReachesServer() throws Exception
    {
        try (Connection conn = TestConnections.open())
        {
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            // Checked on the server through default_transaction_isolation.
            assertEquals("serializable", one(conn, "show default_transaction_isolation"));
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            assertEquals("read committed", one(conn, "show default_transaction_isolation"));
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, conn.getTransactionIsolation());
        }
    }

    @Test
    public void isValidSeesATerminatedBackend() throws Exception
    {
        try (Connection killer = TestConnections.open(); Connection conn = TestConnections.open();
            Connection unchecked = open(s -> s.m_disableIsValid = true))
        {
            assertTrue(conn.isValid(5));
            for (Connection c : new Connection[] {conn, unchecked})
            {
                // Both backends are ended from a third session.
                one(killer, "select pg_terminate_backend(" + one(c, "select pg_backend_pid()") + ")");
            }
            // The pause gives the server time to close their sockets before isValid checks.
            Thread.sleep(500);
            assertFalse(conn.isValid(5));
            // With m_disableIsValid set, isValid returns true although its backend is gone.
            assertTrue(unchecked.isValid(5));
        }
        // A server that takes the query but never answers.
        try (Connection conn = open(s -> s.m_socketTimeoutMS = 1000))
        {
            String pid = one(conn, "select pg_backend_pid()");
            // SIGSTOP freezes the backend. It must run on this machine for its pid to reach it.
            // The 1000 ms socket timeout makes isValid give up rather than wait.
            assertEquals(0, new ProcessBuilder("kill", "-STOP", pid).start().waitFor());
            try
            {
                assertFalse(conn.isValid(5));
            }
            finally
            {
                // SIGCONT in finally, so the backend is not left stopped when the assertion fails.
                new ProcessBuilder("kill", "-CONT", pid).start().waitFor();
            }
        }
    }

    @Test
    public void cancelAndSocketTimeoutStopLongQueries() throws Exception
    {
        try (Connection conn = TestConnections.open(); Statement stmt = conn.createStatement())
        {
            // Cancels from another thread after 1 s, while the query sleeps.
            new Thread(() -> {
                try
                {
                    Thread.sleep(1000);
                    stmt.cancel();
                }
                catch (Exception e)
                {
                }
            }).start();
            long start = System.nanoTime();
            try
            {
                stmt.executeQuery("select pg_sleep(30)");
                fail("not cancelled");
            }
            catch (SQLException e)
            {
                // 57014 is the state of a cancelled query.
                assertEquals("57014", e.getSQLState());
            }
            // Well under the 30 s sleep, so the cancel stopped it and not the query's end; the
            // session then still works.
            assertTrue(System.nanoTime() - start < 10_000_000_000L);
            assertEquals("1", one(conn, "select 1"));
        }
        // Timed from before the connect, since the catch also takes a failing connect. A 2 s
        // timeout against a 10 s sleep must end within 6 s.
        long start = System.nanoTime();
        try (Connection conn = open(s -> s.m_socketTimeoutMS = 2000))
        {
            one(conn, "select pg_sleep(10)");
            fail("no timeout");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().matches(".*(timed out|timeout).*"));
            assertTrue(System.nanoTime() - start < 6_000_000_000L);
        }
    }

    @Test
    public void cancelsLeaveNoFilesOpen() throws Exception
    {
        // The open descriptors of this JVM on Linux; elsewhere the count check is skipped.
        File fds = new File("/proc/self/fd");
        try (Connection conn = TestConnections.open(); Statement stmt = conn.createStatement())
        {
            stmt.execute("select 1");
            // The first cancel runs before counting, so any one-time setup is not counted. 20 more
            // cancels must add fewer than 5 descriptors.
            stmt.cancel();
            int before = fds.isDirectory() ? fds.list().length : 0;
            for (int i = 0; i < 20; i++)
            {
                stmt.cancel();
            }
            if (fds.isDirectory())
            {
                assertTrue(before + " -> " + fds.list().length, fds.list().length < before + 5);
            }
        }
    }

    @Test
    public void aCancelThatCannotConnectLeavesTheSessionOpen() throws Exception
    {
        PGJDBCSettings[] settings = new PGJDBCSettings[1];
        try (Connection conn = open(s -> settings[0] = s); Statement stmt = conn.createStatement();
            ServerSocket closed = new ServerSocket(0))
        {
            stmt.execute("select 1");
            // The settings captured at connect get a port that was bound and then closed, so
            // nothing listens there. The cancel must fail while the session's own socket stays
            // open.
            settings[0].m_port = closed.getLocalPort();
            closed.close();
            try
            {
                stmt.cancel();
                fail("the cancel connected");
            }
            catch (SQLException expected)
            {
            }
            assertEquals("1", one(conn, "select 1"));
        }
    }

    @Test
    public void noticesBecomeWarningsAndNotifications() throws Exception
    {
        String notice = "DO $$ BEGIN RAISE NOTICE 'hello'; END $$";
        try (Connection conn = TestConnections.open(); Statement stmt = conn.createStatement())
        {
            stmt.execute(notice);
            // A RAISE NOTICE reaches the statement's warnings, the connection's warnings and one
            // notification.
            assertTrue(stmt.getWarnings().getMessage().contains("hello"));
            assertTrue(conn.getWarnings().getMessage().contains("hello"));
            NotifiedConnection notified = (NotifiedConnection) conn;
            assertEquals(1, notified.getNotifications().size());
            assertTrue(notified.getNotifications().get(0).getMessage().contains("hello"));
            notified.clearNotifications();
            assertTrue(notified.getNotifications().isEmpty());
        }
        // With filter level WARNING, a NOTICE is dropped everywhere.
        try (Connection conn = open(s -> s.m_filterLevel = "WARNING"); Statement stmt = conn.createStatement())
        {
            stmt.execute(notice);
            assertNull(stmt.getWarnings());
            assertNull(conn.getWarnings());
            assertTrue(((NotifiedConnection) conn).getNotifications().isEmpty());
        }
    }

    @Test
    public void startAndExternalLogsAreWritten() throws Exception
    {
        // Synchronized because log records may be published from other threads.
        List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        try
        {
            // These credentials are expected to be refused over the license. The start log line
            // must still name the user, mask the password and not hold it.
            DriverManager.getConnection(TestConnections.url() + "?LogLevel=DEBUG", "clearuser", "clearpass").close();
            fail("no licence error");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("license"));
        }
        finally
        {
            // Removed in finally so later connections do not feed this list.
            root.removeHandler(handler);
        }
        String entrance = lines.stream().filter(l -> l.contains("Driver version 1.2.1.1001")).findFirst().orElse(null);
        assertNotNull(lines.toString(), entrance);
        assertTrue(entrance, entrance.contains("UID=clearuser") && entrance.contains("PWD=****") && !entrance.contains("clearpass"));

        StringWriter out = new StringWriter();
        // The driver's protocol trace is read from the DriverManager log writer, which is reset to
        // null afterwards.
        DriverManager.setLogWriter(new PrintWriter(out));
        try
        {
            TestConnections.open().close();
        }
        finally
        {
            DriverManager.setLogWriter(null);
        }
        assertTrue(out.toString(), out.toString().contains("Trying to establish a protocol version 3 connection"));
        assertTrue(out.toString(), out.toString().contains("StartupMessage"));
    }

    @Test
    public void savepointsRollBackPartOfATransaction() throws Exception
    {
        try (Connection conn = TestConnections.open())
        {
            assertTrue(conn.getMetaData().supportsSavepoints());
            exec(conn, "drop table if exists tsess_sp");
            exec(conn, "create table tsess_sp (v int)");
            try
            {
                // A savepoint needs a transaction, so with auto-commit on it must throw.
                conn.setSavepoint("s1");
                fail("savepoint with auto-commit on");
            }
            catch (SQLException e)
            {
            }
            conn.setAutoCommit(false);
            exec(conn, "insert into tsess_sp values (1)");
            Savepoint s1 = conn.setSavepoint("s1");
            exec(conn, "insert into tsess_sp values (2)");
            conn.rollback(s1);
            Savepoint unnamed = conn.setSavepoint();
            exec(conn, "insert into tsess_sp values (3)");
            conn.rollback(unnamed);
            // A name holding a double quote must be quoted to reach the server.
            Savepoint quoted = conn.setSavepoint("a\"b");
            exec(conn, "insert into tsess_sp values (4)");
            conn.releaseSavepoint(quoted);
            conn.commit();
            // 2 and 3 were rolled back; releasing a savepoint keeps 4.
            assertEquals("1,4", one(conn, "select string_agg(v::text, ',' order by v) from tsess_sp"));
        }
    }
}
