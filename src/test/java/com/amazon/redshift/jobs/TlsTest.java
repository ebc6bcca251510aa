package com.amazon.redshift.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.AuthMech;
import com.amazon.redshift.core.jdbc41.TestConnections;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * TLS by AuthMech: the SSL request, trust of the server certificate (none, the root certificate,
 * the JDK's trust store), the host name check, client certificates and query cancel over TLS.
 */
public class TlsTest
{
    /**
     * Paths from system properties; null when unset.
     */
    private static final String ROOT = System.getProperty("pg.sslrootcert");
    private static final String CERT = System.getProperty("pg.sslcert");

    private static TestConnections.SettingsChange tls(AuthMech mech, String host, String rootCert)
    {
        return s -> {
            s.m_authMech = mech;
            s.m_host = host;
            s.m_sslRootCert = rootCert;
        };
    }

    private static TestConnections.SettingsChange clientCert(String key, String password)
    {
        return s -> {
            s.m_authMech = AuthMech.REQUIRE;
            s.m_sslCert = CERT;
            s.m_sslKey = key;
            s.m_sslPassword = password;
        };
    }

    /**
     * certuser signs in by client certificate, so it gets no password.
     */
    private static String password(String user)
    {
        return "certuser".equals(user) ? null : TestConnections.PASSWORD;
    }

    /**
     * pg_stat_ssl for this backend tells whether the session uses TLS; current_user tells which
     * role signed in.
     */
    private static void assertSsl(boolean expected, String user, TestConnections.SettingsChange change) throws Exception
    {
        try (Connection conn = TestConnections.open(user, password(user), change))
        {
            try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select ssl, current_user from pg_stat_ssl where pid = pg_backend_pid()"))
            {
                assertTrue(rs.next());
                assertEquals(expected, rs.getBoolean(1));
                assertEquals(user, rs.getString(2));
            }
        }
    }

    private static void assertSsl(boolean expected, TestConnections.SettingsChange change) throws Exception
    {
        assertSsl(expected, TestConnections.USER, change);
    }

    /**
     * Returns the message of a refused connection. fail's AssertionError passes through the catch.
     */
    private static String refusal(String user, TestConnections.SettingsChange change) throws Exception
    {
        try
        {
            TestConnections.open(user, password(user), change).close();
            fail("connected");
            return null;
        }
        catch (SQLException e)
        {
            return e.getMessage();
        }
    }

    @Test
    public void modesChooseTls() throws Exception
    {
        assertSsl(true, tls(AuthMech.REQUIRE, TestConnections.HOST, null));
        assertSsl(true, tls(AuthMech.PREFER, TestConnections.HOST, null));
        // ALLOW and DISABLE stay plain while the server accepts plain connections.
        assertSsl(false, tls(AuthMech.ALLOW, TestConnections.HOST, null));
        assertSsl(false, tls(AuthMech.DISABLE, TestConnections.HOST, null));
    }

    @Test
    public void verifyModesCheckTheServer() throws Exception
    {
        // VERIFY_CA checks the chain and not the host, so an IP address passes. Without the root
        // certificate, the JDK trust store is used and the handshake fails.
        assertSsl(true, tls(AuthMech.VERIFY_CA, "127.0.0.1", ROOT));
        String msg = refusal(TestConnections.USER, tls(AuthMech.VERIFY_CA, "127.0.0.1", null));
        assertTrue(msg, msg.contains("handshake"));

        assertSsl(true, tls(AuthMech.VERIFY_FULL, "localhost", ROOT));
        // VERIFY_FULL also checks the host: the certificate serves localhost, not 127.0.0.1.
        msg = refusal(TestConnections.USER, tls(AuthMech.VERIFY_FULL, "127.0.0.1", ROOT));
        assertTrue(msg, msg.contains("not issued for the host 127.0.0.1"));
    }

    @Test
    public void certificateRoleSignsIn() throws Exception
    {
        assertSsl(true, "certuser", clientCert(System.getProperty("pg.sslkey"), null));
        // The encrypted key needs its password.
        assertSsl(true, "certuser", clientCert(System.getProperty("pg.sslkeyencrypted"), "keypass"));

        // A key file that does not exist: the message must name its path.
        String missing = new File(System.getProperty("java.io.tmpdir"), "ttls-no-such.pk8").getAbsolutePath();
        String msg = refusal("certuser", clientCert(missing, null));
        assertTrue(msg, msg.contains("was not found") && msg.contains(missing));
    }

    /**
     * Switches TLS of the server by the given statement and waits until a new session sees it.
     */
    private static void switchSsl(Statement stmt, String alter, String expected) throws Exception
    {
        stmt.execute(alter);
        // The reload is asynchronous, so new sessions are polled up to 50 times, 100 ms apart.
        stmt.execute("select pg_reload_conf()");
        for (int i = 0; i < 50; i++)
        {
            try (Connection conn = TestConnections.open(); Statement show = conn.createStatement();
                ResultSet rs = show.executeQuery("show ssl"))
            {
                if (rs.next() && expected.equals(rs.getString(1)))
                {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("ssl is not " + expected);
    }

    @Test
    public void fallBackWhereTheServerOrTheRoleAsks() throws Exception
    {
        // The test script's pg_hba.conf rejects the database postgres without TLS.
        assertSsl(true, s -> {
            // ALLOW first tries without TLS; the server's refusal makes it retry with TLS.
            // m_Schema names the database here.
            s.m_authMech = AuthMech.ALLOW;
            s.m_Schema = "postgres";
        });
        try (Connection admin = TestConnections.open(); Statement stmt = admin.createStatement())
        {
            switchSsl(stmt, "alter system set ssl = off", "off");
            try
            {
                // With ssl off, PREFER falls back to plain and REQUIRE is refused.
                assertSsl(false, tls(AuthMech.PREFER, TestConnections.HOST, null));
                String msg = refusal(TestConnections.USER, tls(AuthMech.REQUIRE, TestConnections.HOST, null));
                assertTrue(msg, msg.contains("refused SSL"));
            }
            finally
            {
                // Reset in finally so later tests find TLS on.
                switchSsl(stmt, "alter system reset ssl", "on");
            }
        }
    }

    @Test
    public void cancelWorksOverTls() throws Exception
    {
        try (Connection conn = TestConnections.open(TestConnections.USER, TestConnections.PASSWORD,
            tls(AuthMech.REQUIRE, TestConnections.HOST, null)); Statement stmt = conn.createStatement())
        {
            Thread canceller = new Thread(() -> {
                try
                {
                    Thread.sleep(1000);
                    stmt.cancel();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            long start = System.nanoTime();
            canceller.start();
            try
            {
                stmt.executeQuery("select pg_sleep(30)");
                fail("not cancelled");
            }
            catch (SQLException e)
            {
                assertEquals(e.getMessage(), "57014", e.getSQLState());
            }
            // Joined so the canceller has finished before timing. 10 s is well under the 30 s
            // sleep.
            canceller.join();
            assertTrue("took too long", System.nanoTime() - start < 10_000_000_000L);
            try (ResultSet rs = stmt.executeQuery("select 1"))
            {
                assertTrue(rs.next());
            }
        }
    }
}
