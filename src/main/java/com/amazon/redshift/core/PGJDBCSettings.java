package com.amazon.redshift.core;

import com.amazon.redshift.AuthMech;

/**
 * The settings of one connection, filled by the connection from its connection settings and read
 * by the client and the data engine.
 */
public class PGJDBCSettings
{
    /** The server's host name or address. */
    public String m_host;

    /** The server's port. */
    public int m_port;

    /** The database to connect to. */
    public String m_Schema;

    /** The user name. */
    public String m_username;

    /** The password; null when none is given. */
    public String m_password;

    /** How long to wait for the connection and the sign-in, in milliseconds; 0 means no limit. */
    public int m_loginTimeoutMS;

    /** The number of rows fetched a block. */
    public int m_rowsFetchedPerBlock;

    /** The SSL mode. */
    public AuthMech m_authMech;

    /** Idle minutes after which a new TCP connection keeps the link alive; 0 means never. */
    public int m_newTCPConnectionKeepAliveMinutes;

    /** True when Connection.isValid reports true without asking the server. */
    public boolean m_disableIsValid;

    /** The number of rows a result holds at a time; 0 means all rows. */
    public int m_nRowMode;

    /** How long to wait for the server during an operation, in milliseconds; 0 means no limit. */
    public int m_socketTimeoutMS;

    /** The lowest severity of the server notices that are kept as warnings. */
    public String m_filterLevel;

    /** The length reported for columns whose length is unknown. */
    public int m_unknownLength = Integer.MAX_VALUE;

    /** The file of the certificate authority that signed the server's certificate. */
    public String m_sslRootCert;

    /** The password of the client's private key. */
    public String m_sslPassword;

    /** The file of the client's certificate. */
    public String m_sslCert;

    /** The file of the client's private key. */
    public String m_sslKey;
}
