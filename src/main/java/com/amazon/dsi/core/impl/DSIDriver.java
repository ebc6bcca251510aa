package com.amazon.dsi.core.impl;

import com.amazon.dsi.core.interfaces.IEnvironment;
import com.amazon.dsi.core.utilities.Variant;
import com.amazon.support.ILogger;
import com.amazon.support.MessageSource;
import com.amazon.support.exceptions.ErrorException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of a DSI driver: it holds the driver's properties by id and creates environments.
 */
public abstract class DSIDriver
{
    /**
     * The process-wide message source; set before a subclass constructor body runs, so the subclass
     * can register its messages with it.
     */
    protected MessageSource m_msgSrc = MessageSource.getDefault();

    /**
     * ConcurrentHashMap holds no null values; a null passed to setProperty removes the entry
     * instead.
     */
    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    /**
     * Sets a driver property.
     *
     * @param propertyId The property's id.
     * @param value      The value; null removes the property.
     */
    public void setProperty(int propertyId, Variant value)
    {
        // Removing on null keeps the map's values non-null, so a null from getProperty always
        // means unset.
        if (null == value)
        {
            m_properties.remove(propertyId);
        }
        else
        {
            m_properties.put(propertyId, value);
        }
    }

    /**
     * @param propertyId The property's id.
     *
     * @return The value of the property, or null when it was never set.
     */
    public Variant getProperty(int propertyId)
    {
        return m_properties.get(propertyId);
    }

    /**
     * Creates a new environment, which creates the connections.
     *
     * @return The environment.
     * @throws ErrorException When the environment cannot be created.
     */
    public abstract IEnvironment createEnvironment() throws ErrorException;

    /**
     * @return The driver's log.
     */
    public abstract ILogger getDriverLog();
}
