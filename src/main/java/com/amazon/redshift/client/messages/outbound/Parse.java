package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Prepares a statement on the server.
 */
public class Parse extends AbstractOutboundMessage
{
    private static final byte TYPE = 'P';

    private final byte[] m_statementName;
    private final byte[] m_query;
    private final int[] m_parameterOids;

    /**
     * @param statementName The statement to make; null for the unnamed statement.
     * @param query         The SQL text.
     * @param parameterOids The type OIDs of the parameters (0 or null leaves a type to the
     *                      server); null sends no types.
     * @param log           The log the message content is written to.
     */
    public Parse(byte[] statementName, String query, List<Integer> parameterOids, IPGLogger log)
    {
        m_statementName = (null == statementName) ? new byte[0] : statementName;
        // Sizes are UTF-8 byte counts, not string lengths: one two-byte character in the query
        // adds 2, not 1.
        m_query = query.getBytes(StandardCharsets.UTF_8);
        int count = (null == parameterOids) ? 0 : parameterOids.size();
        m_parameterOids = new int[count];
        for (int i = 0; i < count; i++)
        {
            Integer oid = parameterOids.get(i);
            // A null entry sends 0, the same as leaving the type to the server.
            m_parameterOids[i] = (null == oid) ? 0 : oid;
        }

        if (log.isExternalLoggerEnabled())
        {
            log.logDebugExternal("=>FE Parse(statement=" + new String(m_statementName, StandardCharsets.UTF_8) + ", query=\""
                + query + "\", oids=" + Arrays.toString(m_parameterOids) + ')');
        }
    }

    /**
     * Example: name "s1", query "SELECT $1" (9 bytes) and one OID give 4 + 2 + 1 + 9 + 1 + 2 + 4 =
     * 23.
     */
    @Override
    public int getSize()
    {
        // Length, NUL-terminated name and query, type count and types.
        return 4 + m_statementName.length + 1 + m_query.length + 1 + 2 + 4 * m_parameterOids.length;
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        bb.put(TYPE);
        bb.put(lengthBytes);
        bb.put(m_statementName);
        bb.put(TERMINATOR);
        bb.put(m_query);
        bb.put(TERMINATOR);
        // The count goes as a two-byte field, followed by one four-byte OID for each parameter.
        bb.putShort((short) m_parameterOids.length);
        for (int oid : m_parameterOids)
        {
            bb.putInt(oid);
        }
    }
}
