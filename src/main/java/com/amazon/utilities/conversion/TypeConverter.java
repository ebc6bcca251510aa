package com.amazon.utilities.conversion;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;
import com.amazon.utilities.TypeNames;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Converts the value of a DataWrapper to the Java type a getter asks for, and tells which SQL types
 * convert to which. A SQL NULL gives null, 0 or false; text is parsed.
 */
public final class TypeConverter
{
    /**
     * Each category is its own bit, so the OR in canConvert equals NUMBER | BOOLEAN only for a
     * number/boolean pair; keep them distinct powers of two.
     */
    private static final int OTHER = 0;

    private static final int NUMBER = 1;

    private static final int BOOLEAN = 2;

    private static final int CHARACTER = 4;

    private static final int BINARY = 8;

    private static final int DATETIME = 16;

    private TypeConverter()
    {
    }

    /**
     * Tells whether a value of one SQL type can be read as another, after the getObject/setObject
     * conversion table of JDBC: numbers among themselves and with booleans, character types with
     * every type, date and time types among themselves, binary types among themselves.
     *
     * @param fromSqlType The java.sql.Types code of the value.
     * @param toSqlType   The java.sql.Types code asked for.
     * @return True when the conversion is possible.
     */
    public static boolean canConvert(int fromSqlType, int toSqlType)
    {
        int from = category(fromSqlType);
        int to = category(toSqlType);
        // The same code always converts, even an OTHER one; two different OTHER codes convert only
        // through character types.
        return fromSqlType == toSqlType || CHARACTER == from || CHARACTER == to
            || (from == to && OTHER != from) || (NUMBER | BOOLEAN) == (from | to);
    }

    /**
     * @return The value as text: the server's text form for numbers, dates and times, "\x" and hex
     *         digits for binary values, "true"/"false" for booleans; null for SQL NULL.
     */
    public static String toString(DataWrapper data) throws ErrorException
    {
        Object value = data.getObject();
        if (value instanceof byte[])
        {
            // Two lowercase hex digits per byte: {0x0A, (byte) 0xFF} gives "\x0aff". The & 0xF
            // after the shift drops the sign bits of a negative byte.
            StringBuilder text = new StringBuilder("\\x");
            for (byte b : (byte[]) value)
            {
                text.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return text.toString();
        }
        if (value instanceof BigDecimal)
        {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Float)
        {
            // 1234567f gives "1.234567e+06" (exponent 6, not below 6); 1e-5 gives "1e-05"; 1e-4
            // gives "0.0001".
            return floatingText((Number) value, 6);
        }
        if (value instanceof Double)
        {
            return floatingText((Number) value, 15);
        }
        if (value instanceof Timestamp)
        {
            // Timestamp.toString always writes a fraction; only a bare ".0" is dropped.
            return withoutZeroFraction(value.toString());
        }
        if (value instanceof Time)
        {
            // Time.toString drops milliseconds, so the time is read from a Timestamp's text, which
            // holds it from index 11 on.
            return withoutZeroFraction(new Timestamp(((Time) value).getTime()).toString().substring(11));
        }
        return null == value ? null : value.toString();
    }

    /**
     * @return The value as a boolean: a number is true when not 0; text is true for t, true, y, yes,
     *         on and 1, false for f, false, n, no, off and 0; false for SQL NULL.
     */
    public static boolean toBoolean(DataWrapper data) throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof Boolean)
        {
            // Boolean.TRUE.equals(null) is false, so SQL NULL gives false.
            return Boolean.TRUE.equals(value);
        }
        if (value instanceof Number)
        {
            // NaN is not 0, so it reads as true.
            return 0 != ((Number) value).doubleValue();
        }
        if (value instanceof String)
        {
            switch (((String) value).trim().toLowerCase())
            {
                case "t": case "true": case "y": case "yes": case "on": case "1":
                    return true;
                case "f": case "false": case "n": case "no": case "off": case "0":
                    return false;
                default:
                    throw invalidValue(value, "BOOLEAN");
            }
        }
        throw notSupported(data, "BOOLEAN");
    }

    /**
     * @return The value as a byte; a fraction is cut off.
     */
    public static byte toByte(DataWrapper data) throws ErrorException
    {
        return (byte) toIntegral(data, Byte.MIN_VALUE, Byte.MAX_VALUE, "TINYINT");
    }

    /**
     * @return The value as a short; a fraction is cut off.
     */
    public static short toShort(DataWrapper data) throws ErrorException
    {
        return (short) toIntegral(data, Short.MIN_VALUE, Short.MAX_VALUE, "SMALLINT");
    }

    /**
     * @return The value as an int; a fraction is cut off.
     */
    public static int toInt(DataWrapper data) throws ErrorException
    {
        return (int) toIntegral(data, Integer.MIN_VALUE, Integer.MAX_VALUE, "INTEGER");
    }

    /**
     * @return The value as a long; a fraction is cut off.
     */
    public static long toLong(DataWrapper data) throws ErrorException
    {
        return toIntegral(data, Long.MIN_VALUE, Long.MAX_VALUE, "BIGINT");
    }

    /**
     * @return The value as a float; a finite value out of the float range is an error.
     */
    public static float toFloat(DataWrapper data) throws ErrorException
    {
        double value = toFloating(data, "REAL");
        // Only a finite double beyond the float range is an error; infinities and NaN pass
        // through. 1e39 fails.
        if (Float.isInfinite((float) value) && !Double.isInfinite(value))
        {
            throw invalidValue(data.getObject(), "REAL");
        }
        return (float) value;
    }

    /**
     * @return The value as a double.
     */
    public static double toDouble(DataWrapper data) throws ErrorException
    {
        return toFloating(data, "DOUBLE");
    }

    /**
     * @return The value as a BigDecimal; null for SQL NULL.
     */
    public static BigDecimal toBigDecimal(DataWrapper data) throws ErrorException
    {
        Object value = data.getObject();
        try
        {
            if (null == value || value instanceof BigDecimal)
            {
                return (BigDecimal) value;
            }
            if (value instanceof Float || value instanceof Double)
            {
                // The shortest text of the value, so that a float 0.1 gives 0.1.
                return new BigDecimal(value.toString());
            }
            if (value instanceof Number)
            {
                return BigDecimal.valueOf(((Number) value).longValue());
            }
            if (value instanceof Boolean)
            {
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (value instanceof String)
            {
                // Blanks around the text are allowed; text that does not parse becomes a DATA
                // error below.
                return new BigDecimal(((String) value).trim());
            }
        }
        catch (NumberFormatException e)
        {
            throw invalidValue(value, "DECIMAL");
        }
        // Reached for any other stored type, e.g. byte[] or a date.
        throw notSupported(data, "DECIMAL");
    }

    /**
     * @return The bytes of a binary value, or the UTF-8 bytes of text; null for SQL NULL.
     */
    public static byte[] toBytes(DataWrapper data) throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof byte[])
        {
            return (byte[]) value;
        }
        if (value instanceof String)
        {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        throw notSupported(data, "VARBINARY");
    }

    /**
     * @return The value as a date: a date, the day of a timestamp, or text (yyyy-mm-dd, optionally
     *         followed by a time); null for SQL NULL.
     */
    public static Date toDate(DataWrapper data) throws ErrorException
    {
        if (data.getObject() instanceof Date)
        {
            return (Date) data.getObject();
        }
        // Timestamp extends java.util.Date, not java.sql.Date, so a Timestamp takes this path.
        Timestamp value = timestampOf(data, "DATE");
        // The day is taken in the JVM's default time zone.
        return null == value ? null : Date.valueOf(value.toLocalDateTime().toLocalDate());
    }

    /**
     * @return The value as a time: a time, the time of a timestamp, or text (hh:mm:ss[.f...],
     *         optionally preceded by a date); null for SQL NULL.
     */
    public static Time toTime(DataWrapper data) throws ErrorException
    {
        if (data.getObject() instanceof Time)
        {
            return (Time) data.getObject();
        }
        Timestamp value = timestampOf(data, "TIME");
        return null == value
            ? null
            : new Time(Time.valueOf(value.toLocalDateTime().toLocalTime()).getTime() + value.getNanos() / 1000000);
    }

    /**
     * @return The value as a timestamp: a timestamp, a date at midnight, a time on 1970-01-01, or
     *         text (a date, a time or both); null for SQL NULL.
     */
    public static Timestamp toTimestamp(DataWrapper data) throws ErrorException
    {
        Object value = data.getObject();
        // A Timestamp is neither a java.sql.Date nor a Time, so it goes to timestampOf and is
        // returned as is.
        return value instanceof Date || value instanceof Time
            ? new Timestamp(((java.util.Date) value).getTime())
            : timestampOf(data, "TIMESTAMP");
    }

    /**
     * @return The value as the Java object JDBC maps its type to: as stored, except that a small
     *         integer gives an Integer; null for SQL NULL.
     */
    public static Object toObject(DataWrapper data) throws ErrorException
    {
        Object value = data.getObject();
        // getObject maps TINYINT and SMALLINT to Integer.
        return value instanceof Short || value instanceof Byte ? (Object) ((Number) value).intValue() : value;
    }

    /**
     * Codes not listed are OTHER, which only converts to the same code or through character types.
     */
    private static int category(int sqlType)
    {
        switch (sqlType)
        {
            case Types.BIT: case Types.BOOLEAN:
                return BOOLEAN;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return NUMBER;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return CHARACTER;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return BINARY;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DATETIME;
            default:
                return OTHER;
        }
    }

    private static long toIntegral(DataWrapper data, long min, long max, String toName) throws ErrorException
    {
        Object value = data.getObject();
        // Integer boxes are range-checked exactly before the narrowing cast of the caller.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            long result = ((Number) value).longValue();
            if (min > result || max < result)
            {
                throw invalidValue(value, toName);
            }
            return result;
        }
        if (value instanceof Float || value instanceof Double)
        {
            double result = ((Number) value).doubleValue();
            // Comparisons with NaN are all false, so NaN needs its own check. In range, the cast
            // cuts toward zero: 3.9 gives 3, -3.9 gives -3.
            if (Double.isNaN(result) || min > result || max < result)
            {
                throw invalidValue(value, toName);
            }
            return (long) result;
        }
        // Everything else goes through BigDecimal: booleans give 0 or 1, text is parsed, SQL NULL
        // gives 0.
        BigDecimal result = toBigDecimal(data);
        if (null == result)
        {
            return 0;
        }
        // The check runs on the exact value before longValue cuts the fraction, so "127.9" is out
        // of range for TINYINT.
        if (0 < result.compareTo(BigDecimal.valueOf(max)) || 0 > result.compareTo(BigDecimal.valueOf(min)))
        {
            throw invalidValue(value, toName);
        }
        return result.longValue();
    }

    private static double toFloating(DataWrapper data, String toName) throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof Number)
        {
            // SQL NULL gives 0; a long or BigDecimal may lose digits as a double.
            return null == value ? 0 : ((Number) value).doubleValue();
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String)
        {
            try
            {
                return Double.parseDouble(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                throw invalidValue(value, toName);
            }
        }
        throw notSupported(data, toName);
    }

    /**
     * A timestamp value as is, or text parsed as a date, a time or both.
     */
    private static Timestamp timestampOf(DataWrapper data, String toName) throws ErrorException
    {
        Object value = data.getObject();
        if (null == value || value instanceof Timestamp)
        {
            return (Timestamp) value;
        }
        if (!(value instanceof String))
        {
            throw notSupported(data, toName);
        }
        String text = ((String) value).trim();
        try
        {
            // Without ':' the text is a date and gets midnight; with ':' but no '-' it is a time
            // on 1970-01-01, so "12:30:00" becomes "1970-01-01 12:30:00".
            return Timestamp.valueOf(
                0 > text.indexOf(':') ? text + " 00:00:00" : 0 > text.indexOf('-') ? "1970-01-01 " + text : text);
        }
        catch (IllegalArgumentException e)
        {
            throw invalidValue(value, toName);
        }
    }

    /**
     * Formats a float or double as the server does: the shortest digits, in exponent form when the
     * decimal exponent is below -4 or at least the type's digit count (6 or 15).
     */
    private static String floatingText(Number value, int digits)
    {
        String text = value.toString();
        if (Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue()))
        {
            return text;
        }
        BigDecimal decimal = new BigDecimal(text).stripTrailingZeros();
        // The decimal exponent of the leading digit: 123.45 has precision 5, scale 2, so 2.
        int exponent = decimal.precision() - decimal.scale() - 1;
        if (-4 <= exponent && digits > exponent)
        {
            return decimal.toPlainString();
        }
        String unscaled = decimal.unscaledValue().abs().toString();
        // The exponent always has at least two digits, so 5 is written "e+05".
        return (0 > decimal.signum() ? "-" : "") + unscaled.charAt(0)
            + (1 < unscaled.length() ? "." + unscaled.substring(1) : "")
            + (0 > exponent ? "e-" : "e+") + (10 > Math.abs(exponent) ? "0" : "") + Math.abs(exponent);
    }

    private static String withoutZeroFraction(String text)
    {
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    private static ErrorException notSupported(DataWrapper data, String toName)
    {
        JDBCMessageKey key = JDBCMessageKey.CONVERSION_NOT_SUPPORTED;
        // Names the stored SQL type and stays a plain SQLException.
        return new ErrorException(key.getSQLState(), JDBCMessageKey.COMPONENT_ID, key.name(),
            new String[] {TypeNames.getTypeName(data.getType()), toName}, ExceptionType.DEFAULT);
    }

    private static ErrorException invalidValue(Object value, String toName)
    {
        JDBCMessageKey key = JDBCMessageKey.INVALID_VALUE_CONVERSION;
        // Carries the value's text and becomes a SQLDataException.
        return new ErrorException(key.getSQLState(), JDBCMessageKey.COMPONENT_ID, key.name(),
            new String[] {String.valueOf(value), toName}, ExceptionType.DATA);
    }
}
