package com.amazon.redshift.core;

import com.amazon.dsi.core.interfaces.IConnection;
import com.amazon.dsi.core.interfaces.IEnvironment;
import com.amazon.support.exceptions.ErrorException;

/**
 * The environment of the DSI driver: it creates the driver's connections.
 */
public class PGJDBCEnvironment implements IEnvironment
{
    private final PGJDBCDriver m_driver;

    /**
     * @param driver The driver that created the environment.
     */
    public PGJDBCEnvironment(PGJDBCDriver driver)
    {
        m_driver = driver;
    }

    /**
     * @return The driver that created the environment.
     */
    public PGJDBCDriver getDriver()
    {
        return m_driver;
    }

    /**
     * Each call makes a new connection tied to this environment, and so to its driver.
     */
    @Override
    public IConnection createConnection() throws ErrorException
    {
        return new PGJDBCConnection(this);
    }
}
