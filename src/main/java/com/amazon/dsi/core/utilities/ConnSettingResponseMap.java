package com.amazon.dsi.core.utilities;

/**
 * The settings a connection accepted from a request, by key; keys compare ignoring case.
 */
public class ConnSettingResponseMap extends ConnSettingRequestMap
{
}
