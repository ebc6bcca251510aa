package com.amazon.support.exceptions;

/**
 * Helpers used when registering message files.
 */
public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    /**
     * Gives the name of the package a class is in, read from its name.
     *
     * @param cls The class.
     *
     * @return The package name, for example "com.example.sub"; empty for the default package.
     */
    public static String getPackageName(Class<?> cls)
    {
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        // Nested classes are named with '$', so "com.example.Outer$Inner" still gives
        // "com.example"; a name without a dot gives "".
        return (0 > dot) ? "" : name.substring(0, dot);
    }
}
