package com.amazon.redshift.core;

import com.amazon.dsi.core.impl.DSIDriver;
import com.amazon.dsi.core.impl.DSILogger;
import com.amazon.dsi.core.interfaces.IEnvironment;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.jdbc.common.ProductInfoHandlerContext;
import com.amazon.jdbc.communications.InboundMessagesThread;
import com.amazon.jdbc.communications.exceptions.MessagesFrameworkMessageKey;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.sqlengine.SQLEngineGenericContext;
import com.amazon.support.ILogger;
import com.amazon.support.channels.AbstractSocketChannel;
import com.amazon.support.channels.SocketChannelMessageKey;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionBuilder;
import com.amazon.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;

/**
 * The PostgreSQL JDBC implementation of the DSI Driver. This is the entry point to the Connector's
 * functionality.
 */
public class PGJDBCDriver extends DSIDriver
{
	// The properties that hold the driver version.
    public final static int DRIVER_MAJOR_VERSION = Integer.valueOf("1");
    /**
     * With these values the version string built below reads "01.02.01.1001"; each part must stay
     * an integer because the string is rebuilt from them with number patterns.
     */
    public final static int DRIVER_MINOR_VERSION = Integer.valueOf("2");
    public final static int DRIVER_HOT_FIX_VERSION = Integer.valueOf("1");
    public final static int DRIVER_BUILD_NUMBER = Integer.valueOf("1001");

    /**
     * The name of the messages archive for the PostgreSQL JDBC Components.
     */
    public static final String RESOURCE_NAME = "messages";

    /**
     * The ExceptionBuilder holds all the message formats for our PostgreSQL messages, and is the
     * object by which clients can generate Driver Exception.
     */
    public static ExceptionBuilder s_PostgreSQLMessages = new ExceptionBuilder(101);

    /**
     * The name of the logger to be used.
     */
    private final String POSTGRESSQL_LOG_NAME = "RedshiftJDBC_driver";

    /**
     * The name of the specific driver component.
     */
    private String m_componentName;

    /**
     * Null until the first call to getDriverLog, which creates it.
     */
    private DSILogger m_log;

    /**
     * Creates the driver and registers its message sources.
     * 
     * @throws ErrorException
     *             Thrown if a fatal error occurred when initializing the driver.
     */
    public PGJDBCDriver() throws ErrorException
    {
        // Build the properties that store the driver information.
        this.setDefaultProperties();

        // Register our driver messages with the message source.
        StringBuilder messagesFileName = new StringBuilder(ExceptionUtilities.getPackageName(this.getClass()));
        // The messages file name is the package of the runtime class plus ".messages", so a
        // subclass in another package looks up its own file.
        messagesFileName.append(".");
        messagesFileName.append(RESOURCE_NAME);
        // 101 is the same value passed to the ExceptionBuilder of s_PostgreSQLMessages.
        m_msgSrc.registerMessages(messagesFileName.toString(), 101, m_componentName);
        // The SQL engine, and below the product info handler, share this message source, so their
        // errors resolve against the files registered here.
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);

        // Register the DSI messages with the message source.
        m_msgSrc.setVendorName(BrandingPreferences.defaultVendorName);        
        messagesFileName = new StringBuilder(ExceptionUtilities.getPackageName(MessagesFrameworkMessageKey.class));
        messagesFileName.append(".");
        messagesFileName.append(RESOURCE_NAME);
        m_msgSrc.registerMessages(messagesFileName.toString(), InboundMessagesThread.LOG_COMPONENT_ID, m_componentName);        
        messagesFileName = new StringBuilder(ExceptionUtilities.getPackageName(SocketChannelMessageKey.class));
        messagesFileName.append(".");
        messagesFileName.append(RESOURCE_NAME);
        m_msgSrc.registerMessages(messagesFileName.toString(), AbstractSocketChannel.COMPONENT_ID, m_componentName);
        ProductInfoHandlerContext.setDefaultMsgSource(m_msgSrc, m_componentName);
    }

    @Override
    public IEnvironment createEnvironment() throws ErrorException
    {
        // Each call builds a new environment bound to this driver.
        return new PGJDBCEnvironment(this);
    }

    @Override
    public ILogger getDriverLog()
    {
        // Created lazily, so getDriverLog never returns null.
        if (null == m_log)
        {
            m_log = new DSILogger(POSTGRESSQL_LOG_NAME);
        }
        return m_log;
    }

    /**
     * Sets the driver's default properties.
     * 
     * @throws ErrorException
     *             Thrown if a fatal error occurred when setting the properties.
     */
    private void setDefaultProperties() throws ErrorException
    {
        // Any Throwable, including runtime errors, is wrapped into an ErrorException with the
        // original kept as its cause, so the constructor fails here only with ErrorException.
        try
        {
            setProperty(3, new Variant(Variant.TYPE_STRING, BrandingPreferences.defaultDriverName));

            // Format the version string from the version constants.
            String driverVer = MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
            		DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION, DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);
            // Zero-padded parts: a minor version of 12 would give "01.12.01.1001", a build of 7
            // would give "0007".
            setProperty(5, new Variant(Variant.TYPE_STRING, driverVer));

            setProperty(1000, new Variant(Variant.TYPE_SHORT, Short.valueOf((short) 1)));

            setProperty(10, new Variant(Variant.TYPE_INT, Integer.valueOf(1)));

            setProperty(22, new Variant(Variant.TYPE_LONG, Long.valueOf(0L)));

        } catch (Throwable ex)
        {
            ErrorException err = s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name(),
                    "Driver property set error");
            err.initCause(ex);
            throw err;
        }
    }
}
