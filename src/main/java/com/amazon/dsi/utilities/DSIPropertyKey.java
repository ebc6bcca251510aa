package com.amazon.dsi.utilities;

/**
 * The base of the classes that name the connection setting keys a driver supports.
 */
public class DSIPropertyKey
{
}
