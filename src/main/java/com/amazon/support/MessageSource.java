package com.amazon.support;

import com.amazon.redshift.core.BrandingPreferences;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps component ids to message files and turns a component id, a message key and its parameters
 * into the text shown to users: "[vendor](component id) text".
 * <p>
 * Each message file is a .properties resource bundle keyed by message-key names whose values are
 * MessageFormat patterns ({0}, {1}, ... are the parameters). One instance is the process-wide
 * default, through which errors and warnings resolve their text; it knows component 1 (the JDBC
 * layer's messages) from the start.
 */
public class MessageSource
{
    /**
     * The id of the JDBC layer's messages, registered by every message source.
     */
    public static final int JDBC_COMPONENT_ID = 1;

    /**
     * This is created when the class loads, so component 1 is known before any error or warning
     * asks for text.
     */
    private static final MessageSource s_default = new MessageSource();

    /**
     * Base names of the message files, by component id.
     */
    private final Map<Integer, String> m_baseNames = new ConcurrentHashMap<Integer, String>();

    private volatile String m_vendorName = BrandingPreferences.defaultVendorName;

    /**
     * Creates a message source that knows the JDBC layer's messages (component 1).
     */
    public MessageSource()
    {
        // Every instance starts with component 1. A later registerMessages for id 1 replaces this
        // file.
        registerMessages("com.amazon.exceptions.messages", JDBC_COMPONENT_ID, null);
    }

    /**
     * @return The process-wide message source that errors and warnings resolve their text through.
     */
    public static MessageSource getDefault()
    {
        return s_default;
    }

    /**
     * Registers the message file of a component. A later call for the same id replaces the file.
     *
     * @param baseName      The resource bundle base name, e.g. "com.example.messages".
     * @param componentId   The component id that errors and warnings name.
     * @param componentName The name of the component; may be null, not used for lookups.
     */
    public void registerMessages(String baseName, int componentId, String componentName)
    {
        m_baseNames.put(componentId, baseName);
    }

    /**
     * Sets the vendor name written at the start of each message.
     *
     * @param vendorName The vendor name; null keeps the current one.
     */
    public void setVendorName(String vendorName)
    {
        if (null != vendorName)
        {
            m_vendorName = vendorName;
        }
    }

    /**
     * Builds the text of a message: "[vendor](component id) text", where text is the registered
     * pattern of the key with the parameters filled in. Missing parameters leave their place empty.
     * When no text is registered for the key, the text is the key followed by its parameters.
     *
     * @param componentId The component the key belongs to.
     * @param key         The message key.
     * @param params      The parameters; may be empty.
     *
     * @return The message.
     */
    public String loadMessage(int componentId, String key, Object... params)
    {
        // A null varargs array is treated as no parameters.
        Object[] args = (null == params) ? new Object[0] : params;
        String pattern = findPattern(componentId, key);
        String text;
        if (null == pattern)
        {
            // For example, key "K" with parameters a and b gives "K [a, b]"; with no parameters,
            // just "K".
            text = (0 == args.length) ? key : key + " " + Arrays.toString(args);
        }
        else
        {
            // Locale.ROOT makes numbers and dates format the same whatever the default locale is.
            MessageFormat format = new MessageFormat(pattern, Locale.ROOT);
            // This is the highest argument index plus one. For example, "{0} of {2}" needs 3.
            // Missing ones become empty strings rather than printing as "{2}".
            int needed = format.getFormatsByArgumentIndex().length;
            if (args.length < needed)
            {
                Object[] padded = Arrays.copyOf(args, needed);
                Arrays.fill(padded, args.length, needed, "");
                args = padded;
            }
            // trim drops the space that an empty trailing parameter leaves behind.
            text = format.format(args).trim();
        }
        // For example, "[vendor](1) text".
        return "[" + m_vendorName + "](" + componentId + ") " + text;
    }

    /**
     * @return The pattern registered for the key, or null when there is none.
     */
    private String findPattern(int componentId, String key)
    {
        String baseName = m_baseNames.get(componentId);
        if (null == baseName || null == key)
        {
            return null;
        }
        try
        {
            // ResourceBundle caches loaded bundles, so repeated lookups do not reread the file.
            return ResourceBundle.getBundle(baseName, Locale.ROOT, MessageSource.class.getClassLoader())
                .getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing bundle and a missing key both fall back to the key text.
            return null;
        }
    }
}
