/*
 * Static helpers that check and carry statement parameters, and one that checks whether a
 * connection is usable. None of the methods keep state of their own: the parameter lists, the
 * scale map and the metadata all come from the caller. checkValidParameterIndex bounds an index.
 * registerOutParameter validates a registration and records its scale. execute confirms that every
 * parameter is registered and that an output type matches. getOutputParameterValue then reads the
 * first column of a result set into a DataWrapper. registerOutParameter and execute are static
 * synchronized, so they lock the class object and run one at a time across all callers.
 */
package com.amazon.redshift.core;

import com.amazon.dsi.dataengine.utilities.DataWrapper;
import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;
import com.amazon.dsi.dataengine.utilities.TypeUtilities;
import com.amazon.exceptions.ExceptionConverter;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.jdbc.common.BaseConnectionFactory;
import com.amazon.jdbc.common.SWarningListener;
import com.amazon.redshift.client.PGClient;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ExceptionType;
import com.amazon.utilities.TypeNames;
import com.amazon.utilities.conversion.TypeConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PGDSIOverrideHelper
{
    public static void checkValidParameterIndex(int validParameterNumber, int parameterIndex,  PGJDBCStatement statement, SWarningListener listener) throws SQLException {
        if (statement.hasReturnQuestionMark() && statement.isCallableStatement()) {
            // A return-value placeholder on a callable statement counts as one extra slot. For
            // example, 2 declared parameters then accept indexes 1 to 3.
            validParameterNumber++;
        }
    
        // Indexes are 1-based, so zero, negative values and anything above the adjusted count are
        // all rejected.
        if (1 > parameterIndex || validParameterNumber < parameterIndex) {
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_PARAM_INDEX, listener, ExceptionType.DEFAULT,
                    String.valueOf(parameterIndex));
        }
    }

    public static synchronized void registerOutParameter( int parameterIndex, int sqlType, int scale, SWarningListener warningListener, List<ParameterType> parameterTypes, Map<Integer , Integer> parameterScale, int registeredType, ArrayList<ParameterMetadata> parameterMetadata) throws SQLException
    {
        // A negative scale is rejected before the parameter is looked up, and the message reports
        // 0 as the lowest allowed value.
        if (0 > scale)
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_SCALE, warningListener, ExceptionType.DEFAULT, String.valueOf(scale), "0");
        }

        // parameterIndex is 1-based and must already lie within the list, since it is shifted by
        // one to reach the list position. Pure input parameters cannot be registered as output.
        if (ParameterType.INPUT == parameterTypes.get(parameterIndex-1))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_REGISTER_TYPE, warningListener, ExceptionType.NON_TRANSIENT, String.valueOf(parameterIndex));
        }

        ParameterMetadata paramMeta = parameterMetadata.get(parameterIndex-1);

        int paramType = paramMeta.getTypeMetadata().getType();

        // Check if conversion is possible
        if(!TypeConverter.canConvert(paramType , sqlType))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_PARAM_TYPE, warningListener, ExceptionType.DATA, String.valueOf(parameterIndex), TypeNames.getTypeName(sqlType));
        }

        // Scale is stored only for exact numeric types, and registering the same index again
        // overwrites the earlier scale. Other types leave the map untouched.
        if (TypeUtilities.isExactNumericType(sqlType))
        {
            parameterScale.put(parameterIndex, scale);
        }       
    }

    public static DataWrapper getOutputParameterValue(int parameterIndex , ResultSet resultSet, int registeredType, ArrayList<ParameterMetadata> parameterMetadata, int notRegistered) throws SQLException
    {
        // Only parameter 1 is supported. Any other index, or a null result set, yields null rather
        // than an error.
        if(parameterIndex != 1 )
            return null;

        if(null == resultSet)
        {
            return null;
        }
        // Moves the cursor onto the first row before column 1 is read. The boolean result of
        // next() is not checked.
        resultSet.next();
        ParameterMetadata meta = parameterMetadata.get(0);

        DataWrapper dataWrapper = new DataWrapper();
        TypeMetadata tmeta = meta.getTypeMetadata();
        int sqlType  = tmeta.getType();
        
        // A registered type that differs from the metadata type takes precedence.
        if ( notRegistered != registeredType && registeredType != sqlType )
        {
            // notRegistered is the caller's marker for no registration. For example, a registered
            // INTEGER against VARCHAR metadata makes the switch read getInt.
            sqlType  = registeredType;
        }

        // DECIMAL is read and stored as a double. Types without a case fall back to the string
        // value as VARCHAR.
        switch(sqlType)
        {
            case Types.BIGINT: dataWrapper.setBigInt(resultSet.getLong(1));break;
            case Types.CHAR: dataWrapper.setChar(resultSet.getString(1));break;
            case Types.DATE: dataWrapper.setDate(resultSet.getDate(1));break;
            case Types.DECIMAL:  dataWrapper.setDouble(resultSet.getDouble(1));break;
            case Types.DOUBLE: dataWrapper.setDouble(resultSet.getDouble(1));break;
            case Types.INTEGER:  dataWrapper.setInteger(resultSet.getInt(1));break;
            case Types.REAL: dataWrapper.setReal(resultSet.getFloat(1));break;
            case Types.SMALLINT: dataWrapper.setSmallInt(resultSet.getShort(1));break;
            case Types.BOOLEAN : dataWrapper.setBoolean(resultSet.getBoolean(1));break;
            case Types.TIMESTAMP : dataWrapper.setTimestamp(resultSet.getTimestamp(1));break;
            case Types.VARCHAR : dataWrapper.setVarChar(resultSet.getString(1));break;
            default: dataWrapper.setVarChar(resultSet.getString(1));break;
        }
        return dataWrapper;
    }

    public static synchronized void execute(ArrayList<ParameterMetadata> parameterMetadata, List<Boolean> parameterRegistered , ILogger logger, SWarningListener warningListener, ParameterMetadata output, int registeredType) throws SQLException
    {
        LogUtilities.logFunctionEntrance(logger);

        // Check if all output parameters are registered.
        if( parameterRegistered.contains(Boolean.FALSE) )
        {
            SQLException exception = ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.NOT_OUTPUT_REGISTERED, warningListener, ExceptionType.NON_TRANSIENT);

            LogUtilities.logError(exception, logger);
            throw exception; 
        }
        
        // The registered type of an output parameter must match its declared type.
        if(ParameterType.OUTPUT == output.getParameterType())
        {
            // registeredType is narrowed to short before it is compared with the declared type.
            // Only OUTPUT parameters are checked here.
            if(output.getTypeMetadata().getType() != (short)registeredType)
            {
                SQLException exception = ExceptionConverter.getInstance().toSQLException(
                "INCONSISTENT TYPE REGISTERED",
                "EXPECTED java.sql.type=" + output.getTypeMetadata().getType() + " HOWEVER java.sql.type=" + registeredType + " REGISTERED",
                0, ExceptionType.NON_TRANSIENT);

                LogUtilities.logError(exception, logger);
                throw exception;
            }
        }
    }

    public static boolean checkIsValidQuery(PGJDBCConnection conn)
    {
        PGClient pgClient = conn.getPostgresqlClient();
        // When m_disableIsValid is set, the client is never asked and the connection counts as
        // valid.
        if (!conn.getConnectionSettings().m_disableIsValid)
        {
            try
            {
                return pgClient.isValid();
            }
            catch(Exception e)
            {
                BaseConnectionFactory.s_Messages.createGeneralException(e.getMessage(), e.getCause());
                return false;
            }
        }
        else
            return true;
    }

}
