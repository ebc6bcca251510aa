package com.amazon.dsi.core.impl;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.interfaces.IEnvironment;
import com.amazon.dsi.core.interfaces.ITransactionStateListener;
import com.amazon.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.dsi.core.utilities.ConnSettingResponseMap;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.dsi.exceptions.BadAttrValException;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.IWarningListener;
import com.amazon.support.MessageSource;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of a DSI connection: it keeps the environment, the connection properties by id, the
 * warning listener and the locale, and reads the settings of a connection request.
 */
public abstract class DSIConnection implements IConnection
{
    /**
     * Listens to the connection's transaction state; null when nothing listens.
     */
    protected ITransactionStateListener m_transactionListener;

    private final IEnvironment m_environment;

    /**
     * ConcurrentHashMap holds no null values, so setProperty removes the entry for a null value
     * instead of storing it.
     */
    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    /**
     * Read once when the connection is built; a later change of the default locale does not reach
     * this connection.
     */
    private final Locale m_locale = Locale.getDefault();

    /**
     * Volatile, so a listener registered on one thread is seen by threads that read it later.
     */
    private volatile IWarningListener m_warningListener;

    /**
     * @param environment The environment that created the connection.
     */
    protected DSIConnection(IEnvironment environment)
    {
        m_environment = environment;
    }

    /**
     * @return The environment that created the connection.
     */
    public IEnvironment getEnvironment()
    {
        return m_environment;
    }

    /**
     * @return The locale the connection's messages are written in (the default locale).
     */
    public Locale getLocale()
    {
        return m_locale;
    }

    /**
     * Stores a connection property; a subclass that acts on a property calls this too.
     *
     * @param propertyId The property's id.
     * @param value      The value; null removes the property.
     */
    @Override
    public void setProperty(int propertyId, Variant value) throws BadAttrValException, ErrorException
    {
        // A removed property and one never set look the same: getProperty returns null for both.
        if (null == value)
        {
            m_properties.remove(propertyId);
        }
        else
        {
            m_properties.put(propertyId, value);
        }
    }

    @Override
    public Variant getProperty(int propertyId)
    {
        return m_properties.get(propertyId);
    }

    @Override
    public void registerWarningListener(IWarningListener listener)
    {
        m_warningListener = listener;
    }

    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * Resets the connection to its state right after connecting.
     *
     * @throws ErrorException When the reset fails.
     */
    protected abstract void doReset() throws ErrorException;

    /**
     * @param key      The setting's key.
     * @param settings The settings of the request.
     *
     * @return The setting's value.
     * @throws ErrorException When the setting is missing (REQUIRED_SETTING_MISSING, naming the key).
     */
    protected Variant getRequiredSetting(String key, ConnSettingRequestMap settings) throws ErrorException
    {
        // The request map compares keys ignoring case, so "UID" finds a setting stored as "uid".
        Variant value = settings.getProperty(key);
        if (null == value)
        {
            throw new ErrorException(
                DiagState.DIAG_GENERAL_ERROR,
                MessageSource.JDBC_COMPONENT_ID,
                JDBCMessageKey.REQUIRED_SETTING_MISSING.name(),
                new String[] { key });
        }
        return value;
    }

    /**
     * @param key      The setting's key.
     * @param settings The settings of the request.
     *
     * @return The setting's value, or null when it is not set.
     */
    protected Variant getOptionalSetting(String key, ConnSettingRequestMap settings)
    {
        return settings.getProperty(key);
    }

    /**
     * Copies a required setting into the response.
     *
     * @param key      The setting's key.
     * @param request  The settings of the request.
     * @param response The settings the connection accepts.
     *
     * @throws ErrorException When the setting is missing (REQUIRED_SETTING_MISSING, naming the key).
     */
    protected void verifyRequiredSetting(String key, ConnSettingRequestMap request, ConnSettingResponseMap response)
        throws ErrorException
    {
        // When the setting is missing, getRequiredSetting throws before anything is written, so
        // the response is left unchanged.
        response.setProperty(key, getRequiredSetting(key, request));
    }

    /**
     * Copies an optional setting into the response when it is set.
     *
     * @param key      The setting's key.
     * @param request  The settings of the request.
     * @param response The settings the connection accepts.
     */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap request, ConnSettingResponseMap response)
    {
        Variant value = request.getProperty(key);
        // A missing optional setting leaves the key out of the response rather than storing null.
        if (null != value)
        {
            response.setProperty(key, value);
        }
    }
}
