package com.amazon.jdbc.common;

import com.amazon.dsi.core.impl.DSIDriver;
import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.jdbc.jdbc41.JDBC41ObjectFactory;
import com.amazon.redshift.core.BrandingPreferences;
import com.amazon.redshift.core.PGJDBCPropertyKey;
import com.amazon.support.LogLevel;
import com.amazon.support.MessageSource;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionBuilder;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver: it turns a URL and its properties into connection settings, has the DSI
 * driver create and connect a DSI connection, and wraps it with the object factory.
 * <p>
 * URLs: {@code jdbc:<sub-protocol>://<host>:<port>/<database>}, then optional settings after
 * {@code ?} ({@code &}-separated) or {@code ;} ({@code ;}-separated), each {@code key=value}. The
 * sub-protocol is the driver's name in lower case without its trailing "jdbc";
 * {@code jdbc:postgresql:} is accepted too when the setting OpenSourceSubProtocolOverride is true.
 */
public class BaseConnectionFactory implements Driver
{
    /**
     * Builds the errors of the JDBC layer (component 1).
     */
    public static ExceptionBuilder s_Messages = new ExceptionBuilder(MessageSource.JDBC_COMPONENT_ID);

    /**
     * Only a trailing "jdbc" is cut, after lower-casing: a name "AbcJDBC" gives "jdbc:abc:", and a
     * name without the suffix stays whole.
     */
    private static final String SUB_PROTOCOL_PREFIX =
        "jdbc:" + BrandingPreferences.defaultDriverName.toLowerCase(Locale.ROOT).replaceFirst("jdbc$", "") + ":";

    private static final String OPEN_SOURCE_PREFIX = "jdbc:postgresql:";

    private static final Map<String, String> RENAMED_KEYS = PGJDBCPropertyKey.getKeysToBeRenammed();

    private final DSIDriver m_driver;

    private final JDBC41ObjectFactory m_factory;

    /**
     * @param driver  The DSI driver that creates the connections.
     * @param factory The factory that wraps them into java.sql objects.
     */
    protected BaseConnectionFactory(DSIDriver driver, JDBC41ObjectFactory factory)
    {
        m_driver = driver;
        m_factory = factory;
    }

    /**
     * Connects: returns null for a URL of another driver. A missing required setting is refused
     * before any network traffic.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        ConnSettingRequestMap settings = parseURL(url, info);
        if (null == settings)
        {
            return null;
        }
        IConnection connection = null;
        // Set only once the wrapped connection exists. Until then the finally block closes the
        // connection on any failure, runtime exceptions included.
        boolean connected = false;
        try
        {
            connection = m_driver.createEnvironment().createConnection();
            // Log levels come first, so the later steps already log at the requested level. The
            // listener is in place before updateConnectionSettings and connect run.
            setLogLevels(connection, settings);
            connection.registerWarningListener(new SWarningListener());
            connection.updateConnectionSettings(settings);
            connection.connect(settings);
            Connection result = m_factory.newConnection(connection, url);
            connected = true;
            return result;
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e);
        }
        finally
        {
            if (!connected && null != connection)
            {
                connection.close();
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        // No info is passed, so for a jdbc:postgresql: URL only an override in the URL counts;
        // connect may still accept such a URL when info sets it.
        return null != parseURL(url, null);
    }

    /**
     * @return The location settings (Host, Port, ConnSchema) and the required settings, then the
     *         optional ones, each with its value from the URL and info.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        ConnSettingRequestMap settings = parseURL(url, info);
        List<String> keys = new ArrayList<String>(Arrays.asList(
            PGJDBCPropertyKey.HOST_KEY, PGJDBCPropertyKey.PORT_KEY, PGJDBCPropertyKey.SCHEMA_KEY));
        keys.addAll(PGJDBCPropertyKey.getRequiredKeys());
        // Counted after Host, Port and ConnSchema are added, so those are flagged required too:
        // with two required keys, entries 0 to 4 are required.
        int required = keys.size();
        keys.addAll(PGJDBCPropertyKey.getOptionalKeys());
        DriverPropertyInfo[] result = new DriverPropertyInfo[keys.size()];
        for (int i = 0; i < result.length; i++)
        {
            // Values are looked up under driver keys, so a caller's "user" shows under the
            // USERNAME key. For another driver's URL every value is null.
            Variant value = (null == settings) ? null : settings.getProperty(keys.get(i));
            result[i] = new DriverPropertyInfo(keys.get(i), (null == value) ? null : value.getString());
            result[i].required = i < required;
        }
        return result;
    }

    @Override
    public int getMajorVersion()
    {
        // The branding version must be a plain integer string; anything else throws
        // NumberFormatException.
        return Integer.parseInt(BrandingPreferences.defaultDriverMajorVersion);
    }

    @Override
    public int getMinorVersion()
    {
        return Integer.parseInt(BrandingPreferences.defaultDriverMinorVersion);
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException(MessageSource.getDefault().loadMessage(
            MessageSource.JDBC_COMPONENT_ID, JDBCMessageKey.NOT_SUPPORTED.name(), "getParentLogger"));
    }

    /**
     * Applies the LogLevel setting to the connection's log, before the connection reads its
     * settings. A subclass whose connections have more logs applies their settings as well.
     *
     * @param connection The new connection.
     * @param settings   The connection settings.
     */
    protected void setLogLevels(IConnection connection, ConnSettingRequestMap settings)
    {
        LogLevel level = toLogLevel(settings.getProperty("LogLevel"));
        if (null != level)
        {
            connection.getConnectionLog().setLogLevel(level);
        }
    }

    /**
     * @param setting A log level setting: a level's name (OFF ... TRACE) or number (0 ... 6).
     *
     * @return The level, or null when the setting is absent or names no level.
     */
    protected static LogLevel toLogLevel(Variant setting)
    {
        // An absent setting becomes "", which matches no name or ordinal, so the result is null.
        String text = (null == setting || null == setting.getString()) ? "" : setting.getString().trim();
        for (LogLevel level : LogLevel.values())
        {
            // Numbers are ordinals, so reordering LogLevel changes what "3" selects.
            if (level.name().equalsIgnoreCase(text) || String.valueOf(level.ordinal()).equals(text))
            {
                return level;
            }
        }
        return null;
    }

    /**
     * Reads the settings of a URL and then of the info, whose values replace the URL's.
     *
     * @return The settings, or null when the URL is not one this driver accepts.
     */
    private static ConnSettingRequestMap parseURL(String url, Properties info)
    {
        boolean openSource = null != url && url.regionMatches(true, 0, OPEN_SOURCE_PREFIX, 0, OPEN_SOURCE_PREFIX.length());
        if (null == url || !(openSource || url.regionMatches(true, 0, SUB_PROTOCOL_PREFIX, 0, SUB_PROTOCOL_PREFIX.length())))
        {
            return null;
        }
        String rest = url.substring((openSource ? OPEN_SOURCE_PREFIX : SUB_PROTOCOL_PREFIX).length());
        int cut = 0;
        // The location ends at the first '?' or ';', so "//h:5439/db?ssl=true" gives
        // "//h:5439/db".
        while (cut < rest.length() && "?;".indexOf(rest.charAt(cut)) < 0)
        {
            cut++;
        }
        String location = rest.substring(0, cut);
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        if (location.startsWith("//"))
        {
            location = location.substring(2);
            int slash = location.indexOf('/');
            if (slash >= 0)
            {
                put(settings, PGJDBCPropertyKey.SCHEMA_KEY, location.substring(slash + 1));
                location = location.substring(0, slash);
            }
            // The last colon after an IPv6 address in brackets starts the port.
            int colon = location.lastIndexOf(':');
            // "[::1]:5439" gives port 5439 and host ::1, while "[::1]" has no colon after the ']'
            // and so no port. An unbracketed IPv6 address would be split at its last colon.
            if (colon > location.lastIndexOf(']'))
            {
                put(settings, PGJDBCPropertyKey.PORT_KEY, location.substring(colon + 1));
                location = location.substring(0, colon);
            }
            if (location.startsWith("[") && location.endsWith("]"))
            {
                location = location.substring(1, location.length() - 1);
            }
            put(settings, PGJDBCPropertyKey.HOST_KEY, location);
        }
        else if (!location.isEmpty())
        {
            // Without "//", only an empty location, as in "jdbc:...:?key=value", is accepted.
            return null;
        }
        if (cut < rest.length())
        {
            // After '?', pairs split on '&' only, so a ';' stays inside the value; after ';' the
            // reverse holds.
            String separator = ('?' == rest.charAt(cut)) ? "&" : ";";
            for (String pair : rest.substring(cut + 1).split(separator))
            {
                // The first '=' splits the pair, so "k=a=b" sets k to "a=b". Keys are trimmed but
                // values are not, and a pair without '=' gets "".
                int equals = pair.indexOf('=');
                if (!pair.trim().isEmpty())
                {
                    put(settings, (equals < 0) ? pair.trim() : pair.substring(0, equals).trim(),
                        (equals < 0) ? "" : pair.substring(equals + 1));
                }
            }
        }
        // Info comes after the URL, so its values replace the URL's for the same key.
        if (null != info)
        {
            for (String key : info.stringPropertyNames())
            {
                put(settings, key, info.getProperty(key));
            }
        }
        // Read after info, so the override may come from either source; only "true", ignoring
        // case, lets the postgresql prefix through.
        Variant override = settings.getProperty(PGJDBCPropertyKey.OPEN_SOURCE_OVERRIDE);
        if (openSource && (null == override || !Boolean.parseBoolean(override.getString().trim())))
        {
            return null;
        }
        return settings;
    }

    /**
     * Sets a setting under its driver key: user and password become UID and PWD, and the keys
     * the driver renames are renamed (once).
     */
    private static void put(ConnSettingRequestMap settings, String key, String value)
    {
        // The rename uses the caller's key as given, and its result is not looked up again; user
        // and password, matched ignoring case, take precedence over it.
        String name = RENAMED_KEYS.containsKey(key) ? RENAMED_KEYS.get(key) : key;
        if ("user".equalsIgnoreCase(key))
        {
            name = PGJDBCPropertyKey.USERNAME;
        }
        else if ("password".equalsIgnoreCase(key))
        {
            name = PGJDBCPropertyKey.PASSWORD;
        }
        settings.setProperty(name, new Variant(value));
    }
}
