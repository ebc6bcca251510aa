package com.amazon.redshift.core;

import com.amazon.dsi.utilities.DSIPropertyKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class represents the property keys which are supported by the driver
 */
public class PGJDBCPropertyKey extends DSIPropertyKey
{
    /**
     * UID and PWD are the only keys returned by getRequiredKeys.
     */
    public static final String USERNAME = "UID";
    public static final String PASSWORD = "PWD";
    public static final String LANGUAGE = "Language";
    public static final String MODE = "Mode";
    public static final String HOST_KEY = "Host";
    public static final String PORT_KEY = "Port";
    public static final String SCHEMA_KEY = "ConnSchema";
    public static final String DEFAULT_STRING_LENGTH_KEY = "DefaultStringColumnLength";

    public static final String AUTH_MECH_KEY = "AuthMech";
    public static final String KRB_REALM_KEY = "KrbRealm";
    public static final String KRB_HOST_FQDN_KEY = "KrbHostFQDN";
    public static final String KRB_SERVICE_NAME_KEY = "KrbServiceName";
    public static final String SSL_KEYSTORE_KEY = "SSLKeyStore";
    public static final String SSL_KEYSTORE_PWD_KEY = "SSLKeyStorePwd";
    public static final String DELEGATION_UID_KEY = "DelegationUID";

    public static final String LOGIN_TIMEOUT_KEY = "loginTimeout";
    public static final String ROWS_FETCHED_PER_BLOCK_KEY = "RowsFetchedPerBlock";
    public static final String BLOCKING_ROWS_MODE = "BlockingRowsMode";
    public static final String TCP_KEEPALIVE_MINUTES = "TCPKeepAliveMinutes";
    public static final String FILTER_LEVEL = "FilterLevel";
    public static final String TCP_KEEP_ALIVE = "tcpKeepAlive";
    public static final String SSL_FACTORY = "sslfactory";
    public static final String SSL_MODE = "sslmode";
    /**
     * These two are values for the sslmode key, not key names.
     */
    public static final String SSL_MODE_VERIFY_FULL = "verify-full";
    public static final String SSL_MODE_VERIFY_CA = "verify-ca";
    public static final String SSL = "ssl";
    public static final String SSL_KEY = "sslkey";
    public static final String SSL_CERT = "sslcert";

    public static final String SSL_ROOT_CERT = "sslrootcert";
    public static final String SSL_PASSWORD = "sslpassword";
    public static final String SOCKET_TIMEOUT = "socketTimeout";
    
    /**
     * The following keys are used for logging.
     */
    public static final String DSI_LOG_LEVEL = "DSILogLevel";
    /**
     * "loglevel" is renamed to DriverLogLevel by getKeysToBeRenammed, and only DriverLogLevel
     * appears among the optional keys.
     */
    public static final String DRIVER_LOG_LEVEL = "loglevel";
    public static final String INTERNAL_LOG_LEVEL = "DriverLogLevel";

    /**
     * Allows a different sub-protocol to be used in the connection string.
     */
    public static final String OPEN_SOURCE_OVERRIDE = "OpenSourceSubProtocolOverride";

    /**
     * Specifies whether the column length in the result set metadata should be reported as unknown.
     */
    public static final String UNKNOWN_LENGTH_KEY = "unknownLength";

    /*
     * Disables the validation query sent when checking whether a connection is valid.
     */
    public static final String DISABLE_IS_VALID_QUERY = "DisableIsValidQuery";

    /**
     * Gets the list of optional keys for the regular Redshift JDBC driver
     * 
     * @return the list of optional keys for the regular Redshift JDBC driver
     */
    public static List<String> getOptionalKeys()
    {
        // A new mutable list is built on every call, so a caller may change it without affecting
        // others.
        final List<String> result = new ArrayList<String>();
        result.add(BLOCKING_ROWS_MODE);
        result.add(TCP_KEEPALIVE_MINUTES);
        result.add(AUTH_MECH_KEY);
        result.add(LOGIN_TIMEOUT_KEY);
        result.add(LANGUAGE);
        result.add(FILTER_LEVEL);
        result.add(SOCKET_TIMEOUT);
        result.add(TCP_KEEP_ALIVE);
        result.add(SSL);
        result.add(SSL_FACTORY);
        result.add(INTERNAL_LOG_LEVEL);
        result.add(OPEN_SOURCE_OVERRIDE);
        result.add(UNKNOWN_LENGTH_KEY);
        result.add(SSL_KEY);
        result.add(SSL_CERT);
        result.add(SSL_ROOT_CERT);
        result.add(SSL_PASSWORD);
        result.add(DISABLE_IS_VALID_QUERY);

        return result;
    }

    /**
     * Gets the list of required keys for the regular Redshift JDBC driver.
     * 
     * @return the list of required keys for the regular Redshift JDBC driver
     */
    public static List<String> getRequiredKeys()
    {
        final List<String> result = new ArrayList<String>();

        // Only these two keys are required; every other key here is optional or absent from both
        // lists.
        result.add(USERNAME);
        result.add(PASSWORD);

        return result;
    }

    /**
     * Gets a map of keys to be renamed for the regular Redshift JDBC driver. 
     * NOTE: The resultant map is case-insensitive
     * 
     * @return the map of keys to be renamed for the regular Redshift JDBC driver
     */
    public static Map<String, String> getKeysToBeRenammed()
    {
       // Keys compare ignoring case, so "LOGLEVEL" and "loglevel" both match. The target
       // "LogLevel" equals "loglevel" ignoring case, so looking a renamed name up in this map
       // again would map it on to DriverLogLevel.
       Map<String, String> result =  new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
       result.put(DSI_LOG_LEVEL, "LogLevel");
       result.put(DRIVER_LOG_LEVEL, INTERNAL_LOG_LEVEL);
       return result;
    }
}
