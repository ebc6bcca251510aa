package com.amazon.jdbc.common;

import com.amazon.support.IWarningListener;
import com.amazon.support.Warning;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the warnings posted to a connection or a statement, in the order they were posted, and
 * gives them to getWarnings() as a java.sql.SQLWarning chain.
 */
public class SWarningListener implements IWarningListener
{
    /**
     * Synchronized so that posting and clearing from another thread cannot corrupt the list.
     */
    private final List<Warning> m_warnings = Collections.synchronizedList(new ArrayList<Warning>());

    @Override
    public void postWarning(Warning warning)
    {
        m_warnings.add(warning);
    }

    @Override
    public List<Warning> getWarnings()
    {
        // This is the live list, not a copy. Anyone iterating it must hold its lock, as
        // getSQLWarnings does.
        return m_warnings;
    }

    /**
     * @return The posted warnings as a chain, oldest first, each with its message and SQLSTATE;
     *         null when there is none.
     */
    public SQLWarning getSQLWarnings()
    {
        SQLWarning first = null;
        SQLWarning last = null;
        // A synchronized list still needs a manual lock for iteration; otherwise a concurrent
        // postWarning can break the loop with ConcurrentModificationException.
        synchronized (m_warnings)
        {
            for (Warning warning : m_warnings)
            {
                // Each call builds new SQLWarning objects, so the returned chain does not change
                // when warnings are posted later.
                SQLWarning next = new SQLWarning(warning.getMessage(), warning.getSQLState());
                if (null == first)
                {
                    first = next;
                }
                else
                {
                    last.setNextWarning(next);
                }
                last = next;
            }
        }
        return first;
    }

    /**
     * Removes every posted warning.
     */
    public void clear()
    {
        m_warnings.clear();
    }
}
