package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.support.ILogger;

/**
 * A metadata source without rows.
 */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    public DSIEmptyMetadataSource(ILogger log)
    {
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }

    /**
     * moveToNextRow is always false, so a caller that checks it never reads a row here.
     */
    @Override
    public String getData(int column)
    {
        return null;
    }

    @Override
    public void close()
    {
    }
}
