/*
 * Builds the protocol 3.0 startup message the client sends to open a connection: a length, a
 * version, then user, database and extra_float_digits=2 as null-terminated name/value pairs,
 * closed by one more terminator. getSize must equal exactly the bytes serialize writes, because
 * the inherited serialize(ByteBuffer) turns getSize() into the four-byte length prefix.
 */
package com.amazon.redshift.client.messages.outbound;

import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.jdbc.utils.DataTypeUtilities;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.PGConstants;
import com.amazon.redshift.core.IPGLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Message with which frontend (client) initiates a connection to the backend (server).
 */
public class Startup extends AbstractOutboundMessage implements PGConstants
{
    private static final byte PROTOCOL_MAJOR_VERSION_3 = 3;
    private static final byte PROTOCOL_MINOR_VERSION_0 = 0;

    private static final byte[] FIELD_USER = PGDataTypeUtilities.toUTF8ByteArray("user");

    private static final byte[] FIELD_DATABASE = PGDataTypeUtilities.toUTF8ByteArray("database");
    private final byte[] user;
    private final byte[] database;

	// extra_float_digits=2
	private static final byte[] FIELD_EXTRA_FLOAT_DIGITS = PGDataTypeUtilities.toUTF8ByteArray("extra_float_digits");
	private static final byte[] FIELD_EXTRA_FLOAT_DIGITS_DEFAULT_VALUE = PGDataTypeUtilities.toUTF8ByteArray("2");

    /**
     * Only include the fields that are required.
     */
    public Startup(String userName, String databaseName, IPGLogger log)
    {
        // Names are kept as UTF-8 bytes, so getSize counts bytes rather than characters for
        // multibyte names.
        user = DataTypeUtilities.toUTF8ByteArray(userName);
        database = DataTypeUtilities.toUTF8ByteArray(databaseName);

        if (log.isExternalLoggerEnabled())
        {
            logMessageContent(log);
        }
    }

    @Override
    public void serialize(ByteBuffer bb, byte[] lengthBytes)
    {
        // The version is two 16-bit big-endian halves: major 3, then minor 0.
        byte[] version = new byte[] {0, PROTOCOL_MAJOR_VERSION_3, 0, PROTOCOL_MINOR_VERSION_0};
        // The length prefix comes first and counts itself.
        bb.put(lengthBytes);
        bb.put(version);
        addField(bb, FIELD_USER, user);
        addField(bb, FIELD_DATABASE, database);
		addField(bb, FIELD_EXTRA_FLOAT_DIGITS, FIELD_EXTRA_FLOAT_DIGITS_DEFAULT_VALUE);
        // This extra zero byte ends the parameter list.
        bb.put(TERMINATOR);
    }

    @Override
    public int getSize()
    {
        // Example: user "bob" and database "dev" give 8 + (4+1+3+1) + (8+1+3+1) + (18+1+1+1) + 1 =
        // 52 bytes.
        return 4 + 4 // The length field (4 bytes) followed by the protocol version (4 bytes).
                + FIELD_USER.length + 1 + user.length + 1 + FIELD_DATABASE.length + 1 + database.length + 1
				+ FIELD_EXTRA_FLOAT_DIGITS.length + 1 + FIELD_EXTRA_FLOAT_DIGITS_DEFAULT_VALUE.length + 1 // extra_float_digits=2
                + 1; // Final terminator.
    }

    public void logMessageContent(
            IPGLogger log)
    {
        String s = 
                "=>FE StartupMessage(user=" 
                + (null == this.user ? "null" : new String(this.user, StandardCharsets.UTF_8))
                + ", database=" 
                + (null == this.database ? "null" : new String(this.database, StandardCharsets.UTF_8)) + ')';

        // Only the user and database names are logged; the fixed extra_float_digits field is not
        // shown.
        log.logDebugExternal(s);
    }
}
