package com.amazon.redshift.core.jdbc41;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.redshift.core.BrandingPreferences;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

/**
 * The start: DriverManager finds the driver, which parses the URL and settings, refuses a missing
 * user before any traffic, and stops at the licence check.
 */
public class StartTest
{
    private static void assertRefused(String url, String user, String expectedText)
    {
        try
        {
            DriverManager.getConnection(url, user, TestConnections.PASSWORD);
            fail("connected without a licence");
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(expectedText));
        }
    }

    @Test
    public void driverManagerConnectionEndsInTheLicenceError()
    {
        assertRefused(TestConnections.url(), TestConnections.USER, BrandingPreferences.defaultDriverLicenseFileName);
    }

    @Test
    public void missingUserIsRefusedBeforeTheLicenceCheck()
    {
        // Port 1 has no listener: the refusal must come before any connection attempt.
        String url = TestConnections.url().replace(":" + TestConnections.PORT + "/", ":1/");
        assertRefused(url, null, "UID");
    }

    @Test
    public void otherSubProtocolsAreNotAccepted() throws SQLException
    {
        PGJDBC41Driver driver = new PGJDBC41Driver();
        Properties info = new Properties();
        info.setProperty("user", TestConnections.USER);
        String rest = "//" + TestConnections.HOST + ":" + TestConnections.PORT + "/" + TestConnections.DATABASE;
        assertNull(driver.connect("jdbc:other:" + rest, info));
        assertNull(driver.connect("jdbc:postgresql:" + rest, info));
        assertRefused("jdbc:postgresql:" + rest + ";OpenSourceSubProtocolOverride=true", TestConnections.USER,
            BrandingPreferences.defaultDriverLicenseFileName);
    }
}
