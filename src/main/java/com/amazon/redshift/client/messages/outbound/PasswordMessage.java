package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Answers the server's password request, with the password in clear text or as "md5" and
 * the hex digest.
 */
public class PasswordMessage extends AbstractOutboundMessage
{
    private static final byte TYPE = 'p';

    private final byte[] m_password;

    /**
     * @param password The password, or its md5 form.
     * @param log      The log the message is written to; the password is never logged.
     */
    public PasswordMessage(String password, IPGLogger log)
    {
        // UTF-8 bytes, so getSize and serialize agree for passwords with non-ASCII characters.
        m_password = password.getBytes(StandardCharsets.UTF_8);

        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE PasswordMessage");
        }
    }

    /**
     * Example: the md5 form, "md5" plus a 32-character hex digest, is 35 bytes, so the size is 4 +
     * 35 + 1 = 40.
     */
    @Override
    public int getSize()
    {
        // Length and NUL-terminated password.
        return 4 + m_password.length + 1;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        // Type 'p' is lower case; upper-case 'P' is Parse.
        bb.put(TYPE);
        bb.put(lengthBytes);
        bb.put(m_password);
        bb.put(TERMINATOR);
    }
}
