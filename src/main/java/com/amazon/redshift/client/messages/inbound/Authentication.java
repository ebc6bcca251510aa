package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;

import java.nio.ByteBuffer;

/**
 * An authentication request or result of the server (Authentication).
 */
public class Authentication extends AbstractInboundMessage
{
    /**
     * Request codes of the protocol; each equals its index in NAMES.
     */
    private static final int OK = 0;

    private static final int CLEARTEXT_PASSWORD = 3;

    private static final int MD5_PASSWORD = 5;

    /**
     * The message names by request code; an empty name is a code the protocol does not define.
     */
    private static final String[] NAMES = { "Ok", "", "KerberosV5", "CleartextPassword", "", "MD5Password", "SCMCredential",
        "GSS", "GSSContinue", "SSPI", "SASL", "SASLContinue", "SASLFinal" };

    private final int m_code;

    private byte[] m_salt;

    /**
     * @param buf The message body.
     */
    public Authentication(ByteBuffer buf)
    {
        m_code = buf.getInt();
        // Only an MD5 request has data read here: 4 bytes of salt after the code. For every other
        // code m_salt stays null.
        if (MD5_PASSWORD == m_code)
        {
            m_salt = new byte[4];
            buf.get(m_salt);
        }
    }

    public boolean isAuthenticationOK()
    {
        return OK == m_code;
    }

    public boolean isClearTextPasswordRequired()
    {
        return CLEARTEXT_PASSWORD == m_code;
    }

    public boolean isMD5PasswordRequired()
    {
        return MD5_PASSWORD == m_code;
    }

    /**
     * @return The 4 bytes of salt of an MD5 password request; null for other requests.
     */
    public byte[] getMD5SaltKey()
    {
        return m_salt;
    }

    /**
     * @return The message name with its request code, e.g. "AuthenticationSASL (10)".
     */
    @Override
    public String toString()
    {
        // A negative code or one past the table has no name, e.g. "Authentication (20)". Code 7
        // gives "AuthenticationGSS (7)".
        return "Authentication" + ((0 <= m_code && m_code < NAMES.length) ? NAMES[m_code] : "") + " (" + m_code + ")";
    }
}
