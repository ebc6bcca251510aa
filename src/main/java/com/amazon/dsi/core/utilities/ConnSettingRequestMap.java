package com.amazon.dsi.core.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of a connection request, by key. Keys compare ignoring case.
 */
public class ConnSettingRequestMap
{
    /**
     * "Uid" and "UID" are one key, and entries iterate in case-insensitive key order. A null key
     * throws NullPointerException.
     */
    private final Map<String, Variant> m_settings = new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param key The setting's key, in any case.
     *
     * @return The setting's value, or null when it is not set.
     */
    public Variant getProperty(String key)
    {
        return m_settings.get(key);
    }

    /**
     * Sets a setting, replacing one whose key differs only in case.
     *
     * @param key   The setting's key.
     * @param value The value.
     */
    public void setProperty(String key, Variant value)
    {
        // TreeMap.put keeps the old key object on a match, so the key is removed first. This way
        // the stored key takes the new spelling, e.g. "uid" then "UID" leaves "UID".
        m_settings.remove(key);
        m_settings.put(key, value);
    }

    /**
     * @return The settings as "{key=value, ...}", with the values of password keys masked, so the
     *         text may be logged.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Variant> entry : m_settings.entrySet())
        {
            String key = entry.getKey();
            // Any key containing "pwd" or "password" in any case is masked, e.g. "ProxyPWD".
            String lower = key.toLowerCase();
            // A length over 1 means an entry already follows the "{".
            if (text.length() > 1)
            {
                text.append(", ");
            }
            text.append(key).append('=').append(
                lower.contains("pwd") || lower.contains("password") ? "****" : entry.getValue());
        }
        return text.append('}').toString();
    }
}
