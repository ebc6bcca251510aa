package com.amazon.redshift.core;

import com.amazon.dsi.core.impl.DSIConnection;
import com.amazon.dsi.core.impl.DSILogger;
import com.amazon.dsi.core.interfaces.IEnvironment;
import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.core.interfaces.ITransactionStateListener;
import com.amazon.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.dsi.core.utilities.ConnSettingResponseMap;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.exceptions.BadAttrValException;
import com.amazon.dsi.exceptions.BadAuthException;
import com.amazon.dsi.exceptions.IncorrectTypeException;
import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.jdbc.common.CommonCoreUtils;
import com.amazon.jdbc.common.ProductInfoHandler;
import com.amazon.redshift.AuthMech;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGConstants;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.redshift.ssl.NonValidatingFactory;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.Warning;
import com.amazon.support.WarningCode;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PGJDBCConnection extends DSIConnection
{
    /**
     * Connection ID that increments for each new PGJDBCConnection.
     */
    private static int s_connectionID=0;

    /**
     * The PGClient processes data exchanged with the server.
     */
    private PGClient m_postgresqlClient;

    /**
     * This holds the log for the connection.
     */
    protected ILogger m_log;

    
    protected  IPGLogger m_driverlog;

    /**
     * Utility for dealing with the connection settings.
     */
    private PGJDBCSettings m_settings;

    /**
     * Product information handler for managing product licensing information and version information.
     */
    private ProductInfoHandler m_productInfoHandler;

    /**
     * The lock used to serialize transactional requests.
     */
    private final Lock m_txLock = new ReentrantLock();

    /**
     * The prefix used when creating the connection logs.
     */
    private static final String  POSTGRESQL_LOG_NAME_PREFIX = "RedshiftJDBC_connection_";

    /**
     * The default login timeout, in milliseconds (0 means no timeout).
     */
    private static final int     MIN_LOGIN_TIMEOUT = 0;

    /**
     * The default socket timeout, in milliseconds (0 means no timeout).
     */
    private static final int     DEFAULT_SOCKET_TIMEOUT = 0;

    /**
     * Min value for metadata option "unknownLength".
     */
    private static final int     MIN_UNKNOWN_LENGTH = Integer.MIN_VALUE;

    /**
     * Max value for metadata option "unknownLength".
     */
    private static final int     MAX_UNKNOWN_LENGTH = Integer.MAX_VALUE;

    /**
     * The constructor for PGJDBCConnection.
     *
     * @param env         The PGJDBCEnvironment that created this connection.
     * @throws ErrorException Thrown if setting the property resulted in an error.
     */
    public PGJDBCConnection(IEnvironment env) throws ErrorException
    {
        // Pass our PGJDBCEnvironment to our parent DSIConnection.
        super(env);

        // Log debug info for function entrance.
        LogUtilities.logFunctionEntrance( getConnectionLog() );

        // Initialize product information handler to handle licensing information and product and driver versions.
        String version = 
        			 PGJDBCDriver.DRIVER_MAJOR_VERSION + "." +
        			 PGJDBCDriver.DRIVER_MINOR_VERSION;
        
        m_productInfoHandler =
                new ProductInfoHandler(
                    "SimbaAmazonRedshiftJDBCDriver.lic",
                    "Simba Amazon Redshift JDBC Driver",
                    version,
                    PGJDBCDriver.class);

        try
        {
            // Initialize connection properties.
            setProperty( 136,  new Variant( Variant.TYPE_CHAR, Character.valueOf('\u0002') ));
            setProperty( 1000, new Variant( Variant.TYPE_SHORT, Short.valueOf((short)0)     ));
            setProperty( 137,  new Variant( Variant.TYPE_LONG, Long.valueOf(11L)           ));
            setProperty( 40,   new Variant( "N"                            ));
        }
        catch ( NumericOverflowException e )
        {
            // An unlikely exception occurred.
            LogUtilities.logError( e, m_log );
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException( PGJDBCMessageKey.CONN_SESSION_ERR.name(), e );
        }
        catch ( IncorrectTypeException e )
            // An unlikely exception occurred.
        {
            LogUtilities.logError( e, m_log );
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException( PGJDBCMessageKey.CONN_SESSION_ERR.name(), e );
        }
    }

    // Overridden from parent classes.

    /**
     * Close the connection and free any resources it holds onto.
     */
    @Override
    public void close()
    {
        // Log debug info for function entrance.
        LogUtilities.logFunctionEntrance( getConnectionLog() );

        // Close our session, if one was opened.
        if ( null != m_postgresqlClient )
        {
            m_postgresqlClient.closeSession();
        }
    }
    
    public PGClient getPostgresqlClient() {
        return m_postgresqlClient;
    }
    
    public PGJDBCSettings getConnectionSettings() {
    	return m_settings;
    }

    @Override
    public void connect( ConnSettingRequestMap connSettingRequestMap ) throws ErrorException
    {
        // Log debug info for function entrance.
        CommonCoreUtils.logConnectionFunctionEntrance(
            getConnectionLog(),
            connSettingRequestMap,
            String.valueOf( PGJDBCDriver.DRIVER_MAJOR_VERSION ),
            String.valueOf( PGJDBCDriver.DRIVER_MINOR_VERSION ),
            String.valueOf( PGJDBCDriver.DRIVER_HOT_FIX_VERSION ),
            String.valueOf( PGJDBCDriver.DRIVER_BUILD_NUMBER ));

        // Validate the setup of the product before connecting.
        m_productInfoHandler.validateLicense();

        // Extract the required settings from the connection settings variable and attempt to
        // establish a connection parameter set.
        m_settings = new PGJDBCSettings();

        // Applications must pass the required connection properties (host name, port number, any
        // username/password). In this mandatory connection settings object, retrieve such mandatory
        // properties.
        m_settings.m_host         = getRequiredSetting( "Host", connSettingRequestMap ).getString();
        Variant portProperty = getRequiredSetting( "Port", connSettingRequestMap );
        m_settings.m_Schema = getRequiredSetting("ConnSchema", connSettingRequestMap).getString();
        m_settings.m_username     = getRequiredSetting( "UID", connSettingRequestMap ).getString();
        m_settings.m_password     = getRequiredSetting( "PWD", connSettingRequestMap ).getString();

        m_settings.m_loginTimeoutMS = MIN_LOGIN_TIMEOUT;
        m_settings.m_rowsFetchedPerBlock = 10000;
        m_settings.m_authMech = BrandingPreferences.defaultSslOption;
        m_settings.m_newTCPConnectionKeepAliveMinutes = 0;
        m_settings.m_disableIsValid = false;
        m_settings.m_nRowMode = 0;
        m_settings.m_socketTimeoutMS = DEFAULT_SOCKET_TIMEOUT;

        // Try to convert the port property value to integer.
        try
        {
            m_settings.m_port = portProperty.getInt();
        }
        catch ( Exception e )
        {
            ErrorException ex =  PGJDBCDriver.s_PostgreSQLMessages.createGeneralException( PGJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name(), e.getMessage() );
            ex.initCause( e );
            throw ex;
        }

        /*
         * Row quantity to be placed in a memory block and returned from a query.
         */
        Variant nRowMode = getOptionalSetting( "BlockingRowsMode", connSettingRequestMap );
        if( null != nRowMode )
		{
			try
			{
				m_settings.m_nRowMode = nRowMode.getInt();
				if( m_settings.m_nRowMode < 0)
				{
					// Use default if it is less than 0
					m_settings.m_nRowMode = 0;
					getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
							"BlockingRowsMode"));
				}
				else if( 0 < m_settings.m_nRowMode && m_settings.m_nRowMode < PGConstants.MIN_BLOCKING_ROWS_MODE)
				{
					// Use 5 as min
					m_settings.m_nRowMode = PGConstants.MIN_BLOCKING_ROWS_MODE;
					// Post warning
					String[] format = new String[2];
					StringBuilder str = new StringBuilder();
					str.append("The given value is too small. Falling back to the default value ");
					format[0] = "BlockingRowsMode";
					format[1] = str.toString();
					Warning warn = new Warning(
							WarningCode.GENERAL_WARNING,
							101,
							PGJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(),
							format);
					getWarningListener().postWarning(warn);
				}
			}
			catch( Exception ex )
			{
				m_settings.m_nRowMode = 0;
				getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
						"BlockingRowsMode"));
			}
		}
        
        // Filter Level information
		Variant filterLevel = getOptionalSetting("FilterLevel", connSettingRequestMap);
		if (null != filterLevel) {
			m_settings.m_filterLevel = filterLevel.getString();
		} else {
			m_settings.m_filterLevel = "NOTICE";
		}
		
		/*
		 * If TCP keep alive option is turned on and TCPKeepAliveMinutes is not set,
		 * make m_newTCPConnectionKeepAliveMinutes take default value.
		 */
		Boolean isTcpKeepAliveOn = null;
        Variant tcpKeepAlive = getOptionalSetting( "tcpKeepAlive", connSettingRequestMap );
        if ( null != tcpKeepAlive )
        {
        	if ( 0 != tcpKeepAlive.getString().length() && !Boolean.parseBoolean(tcpKeepAlive.getString()))
        	{
        		isTcpKeepAliveOn = false;
        	}
        	else
        	{
        		isTcpKeepAliveOn = true;
        		m_settings.m_newTCPConnectionKeepAliveMinutes = 5;
        	}
        }
        else
        {
    		isTcpKeepAliveOn = true;
    		m_settings.m_newTCPConnectionKeepAliveMinutes = 5;
        }

        tcpKeepAlive = getOptionalSetting( "TCPKeepAliveMinutes", connSettingRequestMap );
        if ( null != tcpKeepAlive )
        {
        	try
        	{
        		m_settings.m_newTCPConnectionKeepAliveMinutes = tcpKeepAlive.getInt();
        	}
        	catch ( Exception e )
        	{
				// Use default value fall back if this option is not a number
				m_settings.m_newTCPConnectionKeepAliveMinutes = 5;
        		getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
						"TCPKeepAliveMinutes"));
        	}

    		// If user turns on TCP keep alive but sets keep alive minutes to zero or
    		// turn off TCP keep alive but set keep alive minutes a positive number, throw exception.
    		
    		if ( null != isTcpKeepAliveOn 
    				&& ((true == isTcpKeepAliveOn 
    					&& 0 == m_settings.m_newTCPConnectionKeepAliveMinutes) 
    					|| (false == isTcpKeepAliveOn 
    						&& 0 != m_settings.m_newTCPConnectionKeepAliveMinutes)))
    		{
		        ErrorException ex =  PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
	                    PGJDBCMessageKey.CONN_PROPERTY_CONFLICT_ERR.name(),
	                    new String[] { "tcpKeepAlive",
	                    			   "TCPKeepAliveMinutes" });
		            
		        LogUtilities.logError( ex, m_log );
		        throw ex;
    		}

    		if (m_settings.m_newTCPConnectionKeepAliveMinutes < 0)
    		{
    			// Use default value fall back if this option is invalid
                m_settings.m_newTCPConnectionKeepAliveMinutes = 5;
        		getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
						"TCPKeepAliveMinutes"));
        	}        	
        }

        // Socket timeout property
		Variant socketTimeout = getOptionalSetting("socketTimeout", connSettingRequestMap);
		if (null != socketTimeout) {
			try
			{
				int tempSocketTimeout = socketTimeout.getInt();
				// if -ve/0 , use default
				if (tempSocketTimeout > 0)
					m_settings.m_socketTimeoutMS = tempSocketTimeout*1000;
				else
					getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
												"socketTimeout"));
			} 
			catch (Exception e) {
				getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
											"socketTimeout"));
			}
		}
		
		// Use the DriverManager login timeout if one is set
		if (DriverManager.getLoginTimeout() > 0)
			m_settings.m_loginTimeoutMS = DriverManager.getLoginTimeout()*1000;
		
		// Login Timeout property
		Variant loginTimeOut = getOptionalSetting("loginTimeout", connSettingRequestMap);
		if (null != loginTimeOut) {
			try {
				int tempTimeOutValue = loginTimeOut.getInt();
				// if -ve/0 , use default
				if (tempTimeOutValue > 0)
					m_settings.m_loginTimeoutMS = tempTimeOutValue*1000;
				else
					getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
												"loginTimeout"));
			} catch (Exception e) {
				// Fall back to use the default value
				getWarningListener().postWarning(buildWarningForIncorrectIntPropertyValue(
									"loginTimeout"));
			}
		}

		/*
		 * Length reported for columns whose length is unknown.
		 */
		Variant unknownLength = getOptionalSetting("unknownLength", connSettingRequestMap);
        if (null != unknownLength)
        {
			// Flipped to true if the value can't be parsed or is out of range.
			boolean isInvalidValue =false;
			try {
				int tempUnknownLengthValue = unknownLength.getInt();
				// Ensure the value is within range.
				if (tempUnknownLengthValue >= MIN_UNKNOWN_LENGTH
						&& tempUnknownLengthValue <= MAX_UNKNOWN_LENGTH) {
					m_settings.m_unknownLength = tempUnknownLengthValue;
				} else {
					isInvalidValue = true;
				}
			} catch (Exception e) {
				LogUtilities.logDebug(e, m_log);
				isInvalidValue = true;
			}
			
			if (isInvalidValue) {
				ErrorException ex =
				PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
						PGJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE_TYPE_OR_RANGE.name(),
						new String[] { "unknownLength", unknownLength.getString(),
								String.valueOf(MIN_UNKNOWN_LENGTH),
								String.valueOf(MAX_UNKNOWN_LENGTH) });
				LogUtilities.logError(ex,m_log);
				throw ex;
			}
		}

		// Set auth mech
		setAuthMech(connSettingRequestMap);
        
		Variant sslRootCert = getOptionalSetting("sslrootcert", connSettingRequestMap);
		if (null != sslRootCert) {
			m_settings.m_sslRootCert = sslRootCert.getString();
		}
		
		Variant sslPassword = getOptionalSetting("sslpassword", connSettingRequestMap);
		if (null != sslPassword) {
			m_settings.m_sslPassword = sslPassword.getString();
		}
		Variant sslCert = getOptionalSetting("sslcert", connSettingRequestMap);
		Variant sslKey = getOptionalSetting("sslkey", connSettingRequestMap);
        if (null != sslCert) {
            m_settings.m_sslCert = sslCert.getString();            
            if (null == sslKey) {
                ErrorException ex =
                PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                        PGJDBCMessageKey.CONN_MISSING_PROPERTY_ERROR.name(),
                        "sslkey");
                LogUtilities.logError(ex,m_log);
                throw ex;
            }
            m_settings.m_sslKey = sslKey.getString();
        } else if (null != sslKey) {
            ErrorException ex =
            PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                    PGJDBCMessageKey.CONN_MISSING_PROPERTY_ERROR.name(),
                    "sslcert");
            LogUtilities.logError(ex,m_log);
            throw ex;
        }
        
		Variant disableIsValid = getOptionalSetting("DisableIsValidQuery", connSettingRequestMap);
		if (null != disableIsValid) {
			m_settings.m_disableIsValid =  Boolean.parseBoolean(disableIsValid.getString());
		}
		
		m_postgresqlClient = new PGClient(m_settings, getDriverConnectionLog(), getWarningListener());
		
		// Increment the connection ID for the next connection instance.
        incrementConnectionID();
    }

    /* (non-Javadoc)
     * @see com.amazon.dsi.core.impl.DSIConnection#createStatement()
     */
    @Override
    public IStatement createStatement() throws ErrorException
    {
        // Log debug info for function entrance.
        LogUtilities.logFunctionEntrance(getConnectionLog());
        return new PGJDBCStatement(this, m_postgresqlClient, m_settings.m_socketTimeoutMS);
    }

    /**
     * Creates a new statement on this connection.
     */
    public IStatement prepareStatement() throws ErrorException
    {
        // Log debug info for function entrance.
        LogUtilities.logFunctionEntrance(getConnectionLog());
        return new PGJDBCStatement(this, m_postgresqlClient, m_settings.m_socketTimeoutMS);
    }

    @Override
    public void disconnect() throws ErrorException
    {
        // We may not have a client at this point, for example if the user
        // disconnects before having attempted to connect.
        if ( null != m_postgresqlClient )
        {
            m_postgresqlClient.closeSession();
        }
    }

    /**
     * Reset the connection.
     *
     * @throws ErrorException
     */
    @Override
    protected void doReset() throws ErrorException
    {
        // Does nothing.
    }

    /**
     * Returns the connection log, creating it on first use.
     *
     * @return The log for this connection.
     */
    @Override
    public ILogger getConnectionLog()
    {
        if ( null == m_log )
        {
            m_log = new DSILogger( POSTGRESQL_LOG_NAME_PREFIX + Integer.toString( s_connectionID ));
            m_log.setLocale( getLocale() );
        }

        return m_log;
    }

    public IPGLogger getDriverConnectionLog()
    {
        if ( null == m_driverlog )
        {
            m_driverlog = new PGLogger( POSTGRESQL_LOG_NAME_PREFIX,s_connectionID);
            m_driverlog.setLocale( getLocale() );
        }

        return m_driverlog;
    }

    @Override
    public String toNativeSQL( String sql )
    {
        // Log debug information for function entrance.
        LogUtilities.logFunctionEntrance(getConnectionLog(), sql);

        String nativeSQL = null;
        
        try
        {
            // Translate the non-native SQL to native SQL. If parsing fails, a general
            // warning is posted and the input SQL is returned unchanged.
            nativeSQL = PGCoreUtils.parseStoredProcedure(sql, this);
        }
        catch (NullPointerException ex)
        {
            getWarningListener().postWarning(new Warning(
                WarningCode.GENERAL_WARNING,
                101,
                PGJDBCMessageKey.PG_PROCEDURE_CALL_FORMAT_ERROR.name()));
            
            nativeSQL = sql;
        }
    	
        return nativeSQL;
    }

    @Override
    public ConnSettingResponseMap updateConnectionSettings( ConnSettingRequestMap requestMap )
        throws BadAuthException, ErrorException
    {
        // Declare response map object.
        ConnSettingResponseMap responseMap;

        // Log debug information for function entrance.
        LogUtilities.logFunctionEntrance(getConnectionLog(), requestMap);

        responseMap = new ConnSettingResponseMap();

        // Verify the values for the required settings.
        for ( String keyName : PGJDBCPropertyKey.getRequiredKeys() )
        {
            verifyRequiredSetting( keyName, requestMap, responseMap );
        }

        // Verify the values for the optional settings.
        for ( String keyName : PGJDBCPropertyKey.getOptionalKeys() )
        {
            verifyOptionalSetting( keyName, requestMap, responseMap );
        }

        return responseMap;
    }

    @Override
    public void setProperty( int property, Variant value ) throws BadAttrValException, ErrorException
    {
        // Log debug info for function entrance.
        LogUtilities.logFunctionEntrance( getConnectionLog());

        switch ( property )
        {
            // If the transaction isolation level was requested, change the setting
            case 26:
                try
                {
                    if ( Connection.TRANSACTION_READ_UNCOMMITTED == value.getLong() )
                    {
                        m_postgresqlClient.directExecuteImmediately("SET default_transaction_isolation='read uncommitted'",null);
                    }
                    else if ( Connection.TRANSACTION_READ_COMMITTED == value.getLong() )
                    {
                        m_postgresqlClient.directExecuteImmediately("SET default_transaction_isolation='read committed'",null);
                    }
                    else if ( Connection.TRANSACTION_REPEATABLE_READ == value.getLong() )
                    {
                        m_postgresqlClient.directExecuteImmediately("SET default_transaction_isolation='repeatable read'",null );
                    }
                    else if ( Connection.TRANSACTION_SERIALIZABLE == value.getLong() )
                    {
                        m_postgresqlClient.directExecuteImmediately("SET default_transaction_isolation='serializable'", null);
                    }
                }
                catch ( NumericOverflowException e )
                {
                    LogUtilities.logError( e, m_log );
                    ErrorException exception = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                            PGJDBCMessageKey.CONN_SESSION_ERR.name(), e.getMessage() );
                    exception.initCause( e );
                    throw exception;
                }
                catch ( IncorrectTypeException e )
                {
                    LogUtilities.logError( e, m_log );
                    ErrorException exception = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                            PGJDBCMessageKey.CONN_SESSION_ERR.name(), e.getMessage() );
                    exception.initCause( e );
                    throw exception;
                }
                break;
        }

        super.setProperty( property, value );
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.dsi.core.impl.DSIConnection#beginTransaction()
     */
    @Override
    public void beginTransaction() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        
        // Send BEGIN to the backend in order to start a new transaction.
        m_postgresqlClient.directExecuteImmediately("BEGIN;", null);
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.dsi.core.impl.DSIConnection#commit()
     */
    @Override
    public void commit() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        
        // Send COMMIT to the backend in order to commit the current transaction.
        m_postgresqlClient.directExecuteImmediately("COMMIT;", null);
    }
	
    @Override
    public void registerWarningListener( IWarningListener listener )
    {
       super.registerWarningListener( listener );
       if ( null != m_postgresqlClient )
       {
           m_postgresqlClient.registerWarningListener( listener );
       }
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.dsi.core.impl.DSIConnection#rollback()
     */
    @Override
    public void rollback() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        
        // Send ROLLBACK to the backend in order to undo/abort the current transaction.
        m_postgresqlClient.directExecuteImmediately("ROLLBACK;", null);
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.dsi.core.interfaces.IConnection#executeSavepointCommand(String, String)
     */
    @Override
    public void executeSavepointCommand(String command, String name) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), command, name);
        m_postgresqlClient.directExecuteImmediately(command + " \"" + name.replace("\"", "\"\"") + "\";", null);
    }

    final Lock getTransactionLock() {
    	return m_txLock;
    }

    final ITransactionStateListener getTransactionStateListener()
    {
    	return m_transactionListener;
    }
    
    private void setAuthMech(ConnSettingRequestMap requestMap) throws ErrorException {

        boolean sslExplicitlyEnabled = false;
        boolean sslExplicitlyDisabled = false;
    	Variant ssl = getOptionalSetting("ssl", requestMap);
        if (null != ssl) {
        	if (Boolean.parseBoolean(ssl.getString()) || ssl.getString().equals("")) {
        		sslExplicitlyEnabled = true;
        		// The default value if SSL is explicitly enabled is verify-ca, not verify-full.
        		// The valid values for sslmode are not the same as AuthMech but the semantics are same between
        		// verify-ca, verify-full with verify-ca and verify-full respectively.
        		m_settings.m_authMech = AuthMech.VERIFY_CA;
        	} else if (!Boolean.parseBoolean(ssl.getString())) {        		
        		sslExplicitlyDisabled = true;
        	}
        }

        Variant nAuthMech = getOptionalSetting( "AuthMech", requestMap);
        AuthMech explicitAuthMech = null;
        if (null != nAuthMech)
        {
        	try {
               explicitAuthMech = AuthMech.valueOf(nAuthMech.getString().toUpperCase().trim());
        	} catch (IllegalArgumentException e) {
            	StringBuffer str = new StringBuffer();
                for (int i = 0; i < AuthMech.values().length; i++) { 
                   if (i > 0)
                      str.append(", ");
                   str.append(AuthMech.values()[i]); 
                }
        		ErrorException ex = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
        			PGJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(),
                    new String[] { "AuthMech", str.toString()});
            
        		LogUtilities.logError( ex, m_log );
        		throw ex;
            } 
        }

        boolean authMechSetExplicitly = null != explicitAuthMech;

        // Check if the AuthMech and ssl properties contradict each other.
        // This if block will be passed, in case any conflicting property is found and
        // the expectedAuthMech(derived from SSL property) AND specifiedAuthMech(derived
        // from AuthMech property) contradict each other. Without the null != m_settings.m_authMech
        // check the code will throw conflicting properties exception even if
        // one of property is explicitly set by user in properties dialogue and other property
        // is in its default setting.
        if (((sslExplicitlyEnabled && AuthMech.DISABLE == explicitAuthMech) ||
                (sslExplicitlyEnabled && AuthMech.ALLOW == explicitAuthMech) ||
                (sslExplicitlyEnabled && AuthMech.PREFER == explicitAuthMech) ||
                (sslExplicitlyDisabled && AuthMech.REQUIRE == explicitAuthMech) ||
                (sslExplicitlyDisabled && AuthMech.ALLOW == explicitAuthMech) ||
                (sslExplicitlyDisabled && AuthMech.PREFER == explicitAuthMech))
        		&& null != m_settings.m_authMech
        		&& m_settings.m_authMech != explicitAuthMech){
        	throwConflictingPropertyException(new String [] {"AuthMech",
            		"ssl"});
        }

        if (authMechSetExplicitly)
        	m_settings.m_authMech = explicitAuthMech;

        // When the non-validating sslfactory is provided, certificate validation is
        // disabled, so the AuthMech is forced to REQUIRE.
        Variant sslFactory = getOptionalSetting("sslfactory", requestMap);
        boolean sslFactorySet = false;        
        if (null != sslFactory && isNonValidationFactory(sslFactory.getString()))
        {
			// If the AuthMech is explicitly set by the user, then it should be
			// REQUIRE for NonValidatingFactory
			if (authMechSetExplicitly && m_settings.m_authMech != AuthMech.REQUIRE)
				throwConflictingPropertyException(new String[] { "AuthMech",
						"sslfactory" });
			
			sslFactorySet = true;
			m_settings.m_authMech = AuthMech.REQUIRE;
        }
        
        Variant sslMode = getOptionalSetting("sslmode", requestMap);
        boolean sslModeSet = null != sslMode;
        
        // Throw if sslmode contradicts AuthMech, ssl or sslfactory.
        if (sslModeSet)
        {        	
            // Error if sslmode and AuthMech are both explicitly set to contradicting values
            if (authMechSetExplicitly && AuthMech.REQUIRE != explicitAuthMech)
            {
            	throwConflictingPropertyException(new String [] {"sslmode",
                		"AuthMech"});
            }
            // Error if sslmode is set and SSL was not enabled.
            if (!sslExplicitlyEnabled && !(authMechSetExplicitly && AuthMech.REQUIRE == explicitAuthMech))
            {
            	throwConflictingPropertyException(new String [] {"sslmode",
                		"ssl"});
            }

            // Error if sslmode is set and sslfactory specifies to "REQUIRE"
            if (sslFactorySet)
            {
            	throwConflictingPropertyException(new String [] {"sslmode",
                		"sslfactory"});
            }
        	
        	if(sslMode.getString().equals("verify-full"))
        	{
        		m_settings.m_authMech = AuthMech.VERIFY_FULL;
        	}
        	else if(sslMode.getString().equals("verify-ca"))
        	{
        		m_settings.m_authMech = AuthMech.VERIFY_CA;
        	}
        	else
        	{
        		StringBuilder str = new StringBuilder();
        		str.append("verify-full");
        		str.append(", ");
        		str.append("verify-ca");
        		ErrorException ex = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(),
                new String[] { "sslmode", str.toString()});
 
        		LogUtilities.logError( ex, m_log );
        		throw ex;
        	}
        }
    }

    private void throwConflictingPropertyException(String [] names) throws ErrorException {
        ErrorException ex = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(
                PGJDBCMessageKey.CONN_PROPERTY_CONFLICT_ERR.name(),
                names);
        LogUtilities.logError( ex, m_log );
        throw ex;
    }
    
    private boolean isNonValidationFactory(String factory)
    {
    	return factory.equals(PGCoreUtils.NON_VALIDATING_SSL_FACTORY) || factory.equals(NonValidatingFactory.class.getName());
    }

    private Warning buildWarningForIncorrectIntPropertyValue(String propertyName){
		String[] msgParameters = new String[2];
		StringBuilder str = new StringBuilder();
		str.append("Numbers between ");
		str.append(0);
		str.append(" and ");
		str.append(Integer.MAX_VALUE);
		str.append(". The value is either negative, too large or not a number. ");
		str.append("Falling back to the default value");
		msgParameters[0] = propertyName;
		msgParameters[1] = str.toString();
		return new Warning(
				WarningCode.GENERAL_WARNING,
				101,
				PGJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(),
				msgParameters);
    }
    /**
     * Increment the number of connections.
     */
    private void incrementConnectionID()
    {
        synchronized( PGJDBCConnection.class )
        {
            s_connectionID++;
        }
    }
}
