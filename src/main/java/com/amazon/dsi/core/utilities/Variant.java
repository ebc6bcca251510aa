package com.amazon.dsi.core.utilities;

import com.amazon.dsi.exceptions.IncorrectTypeException;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.MessageSource;

import java.math.BigInteger;

/**
 * A value of a property or setting, with a type code that tells its Java type.
 */
public class Variant
{
    /** A String. */
    public static final int TYPE_STRING = 0;

    /** A Character. */
    public static final int TYPE_CHAR = 2;

    /** A Short. */
    public static final int TYPE_SHORT = 5;

    /** An Integer. */
    public static final int TYPE_INT = 6;

    /** A Long. */
    public static final int TYPE_LONG = 7;

    /**
     * The codes are not contiguous (0, 2, 5, 6, 7); javaType rejects any other code.
     */
    private final int m_type;

    private final Object m_value;

    /**
     * @param type  The type code.
     * @param value The value, of the Java type of the code; may be null.
     *
     * @throws IncorrectTypeException When the code is unknown or the value has another Java type.
     */
    public Variant(int type, Object value) throws IncorrectTypeException
    {
        Class<?> expected = javaType(type);
        // A null value is accepted for any known code. An unknown code is rejected even with a
        // null value.
        if (null == expected || (null != value && !expected.isInstance(value)))
        {
            throw new IncorrectTypeException(
                MessageSource.JDBC_COMPONENT_ID,
                JDBCMessageKey.CONVERSION_NOT_SUPPORTED.name(),
                (null == value) ? "null" : value.getClass().getSimpleName(),
                "type " + type);
        }
        m_type = type;
        m_value = value;
    }

    /**
     * @param value A string value; may be null.
     */
    public Variant(String value)
    {
        // The code is fixed to TYPE_STRING here, so this constructor needs no type check and never
        // throws.
        m_type = TYPE_STRING;
        m_value = value;
    }

    /**
     * @return The type code.
     */
    public int getType()
    {
        return m_type;
    }

    /**
     * @return The value as text, or null for a null value.
     */
    public String getString()
    {
        // A Character gives one-character text; numbers give their decimal text.
        return (null == m_value) ? null : m_value.toString();
    }

    /**
     * @return The value as a long; a string is parsed.
     * @throws IncorrectTypeException    When the value is null, a character, or a string that is not a
     *                                   whole number.
     * @throws NumericOverflowException  When a string holds a number out of the long range.
     */
    public long getLong() throws IncorrectTypeException, NumericOverflowException
    {
        return toLong(Long.MIN_VALUE, Long.MAX_VALUE, "BIGINT");
    }

    /**
     * @return The value as an int; a string is parsed.
     * @throws IncorrectTypeException    See {@link #getLong()}.
     * @throws NumericOverflowException  When the value is out of the int range.
     */
    public int getInt() throws IncorrectTypeException, NumericOverflowException
    {
        // toLong has already checked the int range, so the cast keeps the value unchanged.
        return (int) toLong(Integer.MIN_VALUE, Integer.MAX_VALUE, "INTEGER");
    }

    /**
     * @return The value as a short; a string is parsed.
     * @throws IncorrectTypeException    See {@link #getLong()}.
     * @throws NumericOverflowException  When the value is out of the short range.
     */
    public short getShort() throws IncorrectTypeException, NumericOverflowException
    {
        // toLong has already checked the short range, so the cast keeps the value unchanged. For
        // example, "40000" fails the check against 32767 rather than wrapping.
        return (short) toLong(Short.MIN_VALUE, Short.MAX_VALUE, "SMALLINT");
    }

    @Override
    public String toString()
    {
        return getString();
    }

    /**
     * @return The value as a whole number within [min, max].
     */
    private long toLong(long min, long max, String typeName) throws IncorrectTypeException, NumericOverflowException
    {
        BigInteger number;
        if (m_value instanceof Number)
        {
            // The held Number is a Short, Integer or Long, so longValue is exact. A Long of
            // 3000000000 still fails the range check of getInt.
            number = BigInteger.valueOf(((Number) m_value).longValue());
        }
        else
        {
            try
            {
                // A null value, a Character that fails the String cast, and text that is not a
                // whole number all raise a RuntimeException caught below. Surrounding spaces are
                // allowed, e.g. " 42 ". BigInteger lets "99999999999999999999" report an overflow
                // rather than a parse error.
                number = new BigInteger(((String) m_value).trim());
            }
            catch (RuntimeException e)
            {
                // Null, a character, or a string that is not a whole number.
                IncorrectTypeException err = new IncorrectTypeException(
                    MessageSource.JDBC_COMPONENT_ID,
                    JDBCMessageKey.INVALID_VALUE_CONVERSION.name(),
                    getString(),
                    typeName);
                err.initCause(e);
                throw err;
            }
        }
        // Bounds are inclusive: for getShort, 32767 passes and 32768 throws
        // NumericOverflowException.
        if (number.compareTo(BigInteger.valueOf(min)) < 0 || number.compareTo(BigInteger.valueOf(max)) > 0)
        {
            throw new NumericOverflowException(
                MessageSource.JDBC_COMPONENT_ID,
                JDBCMessageKey.INVALID_VALUE_CONVERSION.name(),
                getString(),
                typeName);
        }
        // The number is within [min, max], which lies within the long range, so longValue is
        // exact.
        return number.longValue();
    }

    /**
     * @return The Java type of a type code, or null for an unknown code.
     */
    private static Class<?> javaType(int type)
    {
        switch (type)
        {
            case TYPE_STRING:
                return String.class;
            case TYPE_CHAR:
                return Character.class;
            case TYPE_SHORT:
                return Short.class;
            case TYPE_INT:
                return Integer.class;
            case TYPE_LONG:
                return Long.class;
            default:
                return null;
        }
    }
}
