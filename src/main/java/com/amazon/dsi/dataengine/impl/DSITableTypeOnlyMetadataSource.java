package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.support.ILogger;

import java.util.List;

/**
 * The table types of a data source, one row a type.
 */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    private final List<String> m_tableTypes;

    /**
     * -1 is before the first row; getData is valid only after moveToNextRow has returned true.
     */
    private int m_current = -1;

    /**
     * @param log        The log.
     * @param tableTypes The table types, in the order of the rows.
     */
    public DSITableTypeOnlyMetadataSource(ILogger log, List<String> tableTypes)
    {
        m_tableTypes = tableTypes;
    }

    @Override
    public boolean moveToNextRow()
    {
        // Stopping at size keeps calls after the end returning false without the index growing
        // further.
        if (m_current < m_tableTypes.size())
        {
            m_current++;
        }
        return m_current < m_tableTypes.size();
    }

    @Override
    public String getData(int column)
    {
        return m_tableTypes.get(m_current);
    }

    @Override
    public void close()
    {
    }
}
