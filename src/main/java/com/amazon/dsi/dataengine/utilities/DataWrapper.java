package com.amazon.dsi.dataengine.utilities;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A value with its SQL type (a java.sql.Types code). A null value is SQL NULL.
 */
public class DataWrapper
{
    /**
     * A new wrapper holds SQL NULL of type Types.NULL until a setter is called.
     */
    private int m_type = Types.NULL;

    private Object m_value;

    public int getType()
    {
        return m_type;
    }

    /**
     * @return The value: Boolean, Short, Integer, Long, Float, Double, BigDecimal, String, byte[],
     *         Date, Time or Timestamp; null for SQL NULL.
     */
    public Object getObject()
    {
        return m_value;
    }

    public boolean isNull()
    {
        return null == m_value;
    }

    /**
     * Sets a value of the given type.
     */
    public void setData(int type, Object value)
    {
        m_type = type;
        // Type and value are not checked against each other; getObject returns whatever was
        // stored.
        m_value = value;
    }

    public void setNull(int type)
    {
        // Keeps the type, so a typed NULL, say VARCHAR, differs from an untyped one only by
        // getType.
        setData(type, null);
    }

    public void setBigInt(long value)
    {
        setData(Types.BIGINT, value);
    }

    public void setBoolean(boolean value)
    {
        setData(Types.BOOLEAN, value);
    }

    public void setChar(String value)
    {
        setData(Types.CHAR, value);
    }

    public void setDate(Date value)
    {
        setData(Types.DATE, value);
    }

    public void setDecimal(BigDecimal value)
    {
        setData(Types.DECIMAL, value);
    }

    public void setDouble(double value)
    {
        setData(Types.DOUBLE, value);
    }

    public void setInteger(int value)
    {
        setData(Types.INTEGER, value);
    }

    public void setReal(float value)
    {
        setData(Types.REAL, value);
    }

    public void setSmallInt(short value)
    {
        setData(Types.SMALLINT, value);
    }

    public void setTime(Time value)
    {
        setData(Types.TIME, value);
    }

    public void setTimestamp(Timestamp value)
    {
        setData(Types.TIMESTAMP, value);
    }

    public void setVarChar(String value)
    {
        setData(Types.VARCHAR, value);
    }

    public void setBinary(byte[] value)
    {
        // The array is stored as given, not copied, so changing it afterwards changes this value.
        setData(Types.VARBINARY, value);
    }
}
