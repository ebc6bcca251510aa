package com.amazon.utilities;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The names of the java.sql.Types codes.
 */
public final class TypeNames
{
    /**
     * Written only while the class initialises, so later reads from any thread see the full map.
     */
    private static final Map<Integer, String> s_names = new HashMap<>();

    static
    {
        // getFields has no fixed order; should two constants share a code, the one read last names
        // it.
        for (Field field : Types.class.getFields())
        {
            try
            {
                s_names.put(field.getInt(null), field.getName());
            }
            catch (IllegalAccessException e)
            {
                // Every field of Types is a public int constant.
            }
        }
    }

    private TypeNames()
    {
    }

    /**
     * @param sqlType A java.sql.Types code.
     * @return The name of the constant, e.g. "INTEGER"; the number itself for an unknown code.
     */
    public static String getTypeName(int sqlType)
    {
        String name = s_names.get(sqlType);
        return null == name ? String.valueOf(sqlType) : name;
    }
}
