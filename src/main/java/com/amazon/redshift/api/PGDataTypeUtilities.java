package com.amazon.redshift.api;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * Maps the server's type OIDs to java.sql.Types and converts values between the server's text
 * format and Java objects.
 */
public class PGDataTypeUtilities
{
    /**
     * Indexed by a 4-bit value, 0 to 15, giving lowercase digits.
     */
    private static final char[] s_hexDigits = "0123456789abcdef".toCharArray();

    /**
     * @param oid The type OID.
     * @return The java.sql.Types code of the type; VARCHAR for a type that is not mapped.
     */
    public static int getSqlType(int oid)
    {
        // OID 26 maps to BIGINT because an oid is an unsigned 32-bit value that can exceed int.
        // varchar, text and name fall to VARCHAR by default.
        switch (oid)
        {
            case 16: return Types.BOOLEAN;
            case 21: return Types.SMALLINT;
            case 23: return Types.INTEGER;
            case 20:
            case 26: return Types.BIGINT;
            case 700: return Types.REAL;
            case 701: return Types.DOUBLE;
            case 1700: return Types.NUMERIC;
            case 18:
            case 1042: return Types.CHAR;
            case 17: return Types.VARBINARY;
            case 1082: return Types.DATE;
            case 1083: return Types.TIME;
            case 1114:
            case 1184: return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    /**
     * @param oid The type OID.
     * @return The server's name of the type, or "unknown" for a type that is not mapped.
     */
    public static String getTypeName(int oid)
    {
        // This covers more OIDs than getSqlType; varchar, text and name have names here but no
        // case there.
        switch (oid)
        {
            case 16: return "bool";
            case 21: return "int2";
            case 23: return "int4";
            case 20: return "int8";
            case 26: return "oid";
            case 700: return "float4";
            case 701: return "float8";
            case 1700: return "numeric";
            case 18: return "char";
            case 1042: return "bpchar";
            case 1043: return "varchar";
            case 25: return "text";
            case 19: return "name";
            case 17: return "bytea";
            case 1082: return "date";
            case 1083: return "time";
            case 1114: return "timestamp";
            case 1184: return "timestamptz";
            default: return "unknown";
        }
    }

    /**
     * Builds the type of a column or parameter.
     *
     * @param oid           The type OID.
     * @param typeModifier  The type modifier from the server; -1 when there is none.
     * @param unknownLength The length reported for a character or binary type of unknown length.
     * @return The type, with its precision (or length) and scale.
     */
    public static TypeMetadata getTypeMetadata(int oid, int typeModifier, int unknownLength)
    {
        int precision;
        int scale = 0;
        switch (oid)
        {
            // Precisions are the largest digit or character counts of each type: int8 has 19
            // digits, and a timestamptz is 32 characters.
            case 16: precision = 1; break;
            case 21: precision = 5; break;
            case 23:
            case 26: precision = 10; break;
            case 20: precision = 19; break;
            case 700: precision = 8; break;
            case 701: precision = 17; break;
            case 1700:
                // numeric(p, s) is sent as ((p << 16) | s) + 4.
                precision = (0 > typeModifier) ? 1000 : ((typeModifier - 4) >> 16) & 0xffff;
                scale = (0 > typeModifier) ? 0 : (typeModifier - 4) & 0xffff;
                break;
            case 18: precision = 1; break;
            case 1042:
            // varchar(20) arrives as 24 and gives 20. A modifier below 4 means no declared length.
            case 1043: precision = (4 <= typeModifier) ? typeModifier - 4 : unknownLength; break;
            case 19: precision = 63; break;
            case 1082: precision = 10; break;
            case 1083: precision = 15; break;
            case 1114: precision = 26; break;
            case 1184: precision = 32; break;
            default: precision = unknownLength;
        }
        return new TypeMetadata(getSqlType(oid), getTypeName(oid), precision, scale);
    }

    /**
     * Creates the metadata of an input parameter of a prepared statement.
     *
     * @param oid            The parameter's type OID from the parameter description.
     * @param parameterIndex The parameter's index, 1 for the first.
     * @param context        The context of the prepared statement.
     * @return The parameter's metadata.
     */
    public static PGParameterMetadata createParameter(int oid, int parameterIndex, PGMessagingContext context)
        throws NumericOverflowException
    {
        // The modifier is passed as -1, so numeric parameters report precision 1000 and character
        // parameters report Integer.MAX_VALUE.
        return new PGParameterMetadata(parameterIndex, ParameterType.INPUT, getTypeMetadata(oid, -1, Integer.MAX_VALUE),
            ParameterMetaData.parameterNullableUnknown);
    }

    /**
     * Decodes a value sent in text format into the Java value of its type.
     *
     * @param text The value's bytes (UTF-8 text); null for SQL NULL.
     * @param oid  The value's type OID.
     * @param out  Receives the value and its java.sql.Types code.
     * @throws ErrorException When the text is not a valid value of the type.
     */
    public static void decode(byte[] text, int oid, DataWrapper out) throws ErrorException
    {
        int sqlType = getSqlType(oid);
        if (null == text)
        {
            // The type is still set, so a NULL keeps its column's SQL type.
            out.setNull(sqlType);
            return;
        }
        String value = toUTF8String(text);
        try
        {
            Object result;
            switch (oid)
            {
                // The server sends "t" or "f"; any text other than "t" decodes as false.
                case 16: result = "t".equals(value); break;
                case 21: result = Short.valueOf(value); break;
                case 23: result = Integer.valueOf(value); break;
                case 20:
                case 26: result = Long.valueOf(value); break;
                case 700: result = Float.valueOf(value); break;
                case 701: result = Double.valueOf(value); break;
                case 1700:
                    // BigDecimal cannot hold NaN, so NaN is stored as a double instead of a
                    // NUMERIC value.
                    if ("NaN".equals(value))
                    {
                        out.setDouble(Double.NaN);
                        return;
                    }
                    result = new BigDecimal(value);
                    break;
                case 17: result = decodeBytea(value); break;
                case 1082: result = Date.valueOf(value); break;
                case 1083:
                    LocalTime time = LocalTime.parse(value);
                    // Time.valueOf(LocalTime) drops the fraction, so the milliseconds are added
                    // back. For 12:34:56.789 that is +789 ms; finer digits are lost.
                    result = new Time(Time.valueOf(time).getTime() + time.getNano() / 1000000);
                    break;
                case 1114: result = Timestamp.valueOf(value); break;
                case 1184:
                    // The offset (+hh, +hh:mm or +hh:mm:ss) follows the time of day.
                    int sign = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
                    // The space is replaced with 'T' so the text parses as ISO date-time.
                    LocalDateTime local = LocalDateTime.parse(value.substring(0, sign).replace(' ', 'T'));
                    result = Timestamp.from(local.toInstant(ZoneOffset.of(value.substring(sign))));
                    break;
                default: result = value;
            }
            out.setData(sqlType, result);
        }
        catch (RuntimeException e)
        {
            // Any parse failure becomes a data retrieval error that carries the offending text,
            // with the original exception kept as the cause.
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.PG_QUERY_DATA_RETRIEVE_ERR.name(), value);
            err.initCause(e);
            throw err;
        }
    }

    /**
     * Encodes a parameter value as text.
     *
     * @param value The value.
     * @return The UTF-8 text of the value, or null for SQL NULL.
     */
    public static byte[] encode(DataWrapper value) throws ErrorException
    {
        if (null == value || value.isNull())
        {
            return null;
        }
        Object data = value.getObject();
        String text;
        if (data instanceof Boolean)
        {
            text = ((Boolean) data) ? "true" : "false";
        }
        else if (data instanceof byte[])
        {
            // Uses bytea hex input format: {0x0A, 0xFF} becomes \x0aff.
            text = "\\x" + toUTF8String(toHexString((byte[]) data));
        }
        else if (data instanceof BigDecimal)
        {
            // toPlainString avoids exponent notation: 1E+3 is sent as 1000.
            text = ((BigDecimal) data).toPlainString();
        }
        else
        {
            text = String.valueOf(data);
        }
        return toUTF8ByteArray(text);
    }

    /**
     * @return The UTF-8 bytes of the text, with no terminator.
     */
    public static byte[] toUTF8ByteArray(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return The text of the UTF-8 bytes.
     */
    public static String toUTF8String(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return The ASCII bytes of the lowercase hexadecimal digits of the bytes, two a byte.
     */
    public static byte[] toHexString(byte[] bytes)
    {
        byte[] hex = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The mask undoes sign extension: (byte) 0xFF >> 4 is -1, and & 0xf makes it 15.
            hex[2 * i] = (byte) s_hexDigits[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = (byte) s_hexDigits[bytes[i] & 0xf];
        }
        return hex;
    }

    /**
     * Decodes bytea text: the hex format ("\x" then two digits a byte) or the older escape format
     * (backslash followed by a backslash or by three octal digits).
     */
    private static byte[] decodeBytea(String value)
    {
        if (value.startsWith("\\x"))
        {
            byte[] bytes = new byte[(value.length() - 2) / 2];
            for (int i = 0; i < bytes.length; i++)
            {
                // Each pair of hex digits after \x is one byte; "\x0aff" gives 10 then -1.
                bytes[i] = (byte) Integer.parseInt(value.substring(2 + 2 * i, 4 + 2 * i), 16);
            }
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        byte[] raw = toUTF8ByteArray(value);
        for (int i = 0; i < raw.length; i++)
        {
            // \\ decodes to one backslash and consumes both characters.
            if ('\\' == raw[i] && i + 1 < raw.length && '\\' == raw[i + 1])
            {
                out.write('\\');
                i++;
            }
            else if ('\\' == raw[i] && i + 3 < raw.length)
            {
                // A backslash plus three octal digits is one byte: \001 gives 1 and \377 gives -1.
                out.write(Integer.parseInt(value.substring(i + 1, i + 4), 8));
                i += 3;
            }
            else
            {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }
}
