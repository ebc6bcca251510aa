package com.amazon.jdbc.common;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.exceptions.ExceptionType;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * A java.sql.ParameterMetaData over the parameters of a prepared query.
 */
public class SParameterMetaData implements ParameterMetaData
{
    /**
     * The list is kept as given, not copied, so its order sets the parameter numbers.
     */
    private final List<ParameterMetadata> m_parameters;

    /**
     * @param parameters The parameters, index 0 holding parameter 1.
     */
    public SParameterMetaData(List<ParameterMetadata> parameters)
    {
        m_parameters = parameters;
    }

    @Override
    public int getParameterCount() throws SQLException
    {
        return m_parameters.size();
    }

    @Override
    public int isNullable(int param) throws SQLException
    {
        return get(param).getNullable();
    }

    @Override
    public boolean isSigned(int param) throws SQLException
    {
        // Only the numeric JDBC types count as signed. Character, binary, date, time and boolean
        // types, and any code not listed, give false.
        switch (getParameterType(param))
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getPrecision(int param) throws SQLException
    {
        return get(param).getTypeMetadata().getPrecision();
    }

    @Override
    public int getScale(int param) throws SQLException
    {
        return get(param).getTypeMetadata().getScale();
    }

    @Override
    public int getParameterType(int param) throws SQLException
    {
        return get(param).getTypeMetadata().getType();
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException
    {
        return get(param).getTypeMetadata().getTypeName();
    }

    /**
     * @return The name of the Java class of the parameter's values.
     */
    @Override
    public String getParameterClassName(int param) throws SQLException
    {
        return SResultSetMetaData.getClassName(getParameterType(param));
    }

    @Override
    public int getParameterMode(int param) throws SQLException
    {
        ParameterType type = get(param).getParameterType();
        if (ParameterType.INPUT == type)
        {
            return parameterModeIn;
        }
        if (ParameterType.OUTPUT == type)
        {
            return parameterModeOut;
        }
        // Any other parameter type, null included, reports parameterModeUnknown.
        return (ParameterType.INPUT_OUTPUT == type) ? parameterModeInOut : parameterModeUnknown;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        // Any interface this object does not implement is reported as not supported.
        throw SConnection.notSupported("unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    private ParameterMetadata get(int param) throws SQLException
    {
        // Parameter numbers are 1-based: 0, negatives and anything past the list size throw
        // INVALID_PARAM_INDEX, so an empty list rejects every number. For example, with 3
        // parameters, numbers 1 to 3 read entries 0 to 2.
        if (1 > param || m_parameters.size() < param)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_PARAM_INDEX, null, ExceptionType.DEFAULT, String.valueOf(param));
        }
        return m_parameters.get(param - 1);
    }
}
