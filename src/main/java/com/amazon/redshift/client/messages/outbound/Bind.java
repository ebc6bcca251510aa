package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Binds parameter values to a prepared statement, making a portal.
 */
public class Bind extends AbstractOutboundMessage
{
    private static final byte TYPE = 'B';

    private final byte[] m_portalName;
    private final byte[] m_statementName;
    private final short[] m_paramFormatCodes;
    private final byte[][] m_paramValues;
    private final short[] m_resultFormatCodes;

    /**
     * @param portalName        The portal to make; null for the unnamed portal.
     * @param statementName     The prepared statement; null for the unnamed statement.
     * @param paramFormatCodes  The format code of each parameter (0 = text); null for none.
     * @param paramValues       The parameter values; a null value is SQL NULL; null for none.
     * @param resultFormatCodes The format codes of the result columns; null for none (all text).
     * @param log               The log the message content is written to.
     */
    public Bind(
        byte[] portalName,
        byte[] statementName,
        short[] paramFormatCodes,
        byte[][] paramValues,
        short[] resultFormatCodes,
        IPGLogger log)
    {
        // A null name becomes empty and is sent as a lone NUL, which names the unnamed portal or
        // statement.
        m_portalName = (null == portalName) ? new byte[0] : portalName;
        m_statementName = (null == statementName) ? new byte[0] : statementName;
        m_paramFormatCodes = (null == paramFormatCodes) ? new short[0] : paramFormatCodes;
        m_paramValues = (null == paramValues) ? new byte[0][] : paramValues;
        m_resultFormatCodes = (null == resultFormatCodes) ? new short[0] : resultFormatCodes;

        // The text, including every parameter value, is built only when external logging is on.
        if (log.isExternalLoggerEnabled())
        {
            StringBuilder s = new StringBuilder("=>FE Bind(portal=")
                .append(new String(m_portalName, StandardCharsets.UTF_8))
                .append(", statement=")
                .append(new String(m_statementName, StandardCharsets.UTF_8));
            for (int i = 0; i < m_paramValues.length; i++)
            {
                // Parameters are numbered from $1, like the statement's placeholders.
                s.append(", $").append(i + 1).append('=')
                    .append(null == m_paramValues[i] ? "NULL" : new String(m_paramValues[i], StandardCharsets.UTF_8));
            }
            log.logDebugExternal(s.append(')').toString());
        }
    }

    /**
     * Must count exactly the bytes serialize writes after the type byte. The length field counts
     * itself but not the type.
     */
    @Override
    public int getSize()
    {
        // Length, two NUL-terminated names, the three counts and their arrays.
        int size = 4 + m_portalName.length + 1 + m_statementName.length + 1
            + 2 + 2 * m_paramFormatCodes.length
            + 2 + 4 * m_paramValues.length
            + 2 + 2 * m_resultFormatCodes.length;
        // Only non-null values add bytes; a NULL is just its 4-byte length. E.g. unnamed portal,
        // statement "s1", one format code, value "42", no result codes: 8 + 4 + 6 + 2 + 2 = 22.
        for (byte[] value : m_paramValues)
        {
            if (null != value)
            {
                size += value.length;
            }
        }
        return size;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(TYPE);
        // The caller supplies the length, which goes right after the type and before the body.
        bb.put(lengthBytes);
        bb.put(m_portalName);
        bb.put(TERMINATOR);
        bb.put(m_statementName);
        bb.put(TERMINATOR);
        // Counts go out as 16-bit values; the cast keeps only the low 16 bits of each array
        // length.
        bb.putShort((short) m_paramFormatCodes.length);
        for (short code : m_paramFormatCodes)
        {
            bb.putShort(code);
        }
        bb.putShort((short) m_paramValues.length);
        for (byte[] value : m_paramValues)
        {
            if (null == value)
            {
                // A length of -1 is SQL NULL, with no bytes after it.
                bb.putInt(-1);
            }
            else
            {
                bb.putInt(value.length);
                bb.put(value);
            }
        }
        bb.putShort((short) m_resultFormatCodes.length);
        for (short code : m_resultFormatCodes)
        {
            bb.putShort(code);
        }
    }
}
