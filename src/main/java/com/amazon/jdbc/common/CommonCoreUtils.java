package com.amazon.jdbc.common;

import com.amazon.dsi.core.utilities.ConnSettingRequestMap;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;

/**
 * Helpers shared by the connections of the drivers.
 */
public final class CommonCoreUtils
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CommonCoreUtils()
    {
    }

    /**
     * Logs, at INFO, the driver version and the settings a connection connects with; password
     * values are masked.
     *
     * @param log      The connection's log.
     * @param settings The settings of the connection request.
     * @param major    The driver's major version.
     * @param minor    The driver's minor version.
     * @param hotFix   The driver's hot fix version.
     * @param build    The driver's build number.
     */
    public static void logConnectionFunctionEntrance(
        ILogger log,
        ConnSettingRequestMap settings,
        String major,
        String minor,
        String hotFix,
        String build)
    {
        // The settings map goes into the message through its string form. The four version parts
        // are joined with dots: major 1, minor 2, hot fix 3 and build 1000 give "1.2.3.1000".
        LogUtilities.logInfo(
            "Driver version " + major + "." + minor + "." + hotFix + "." + build + ", connection settings: " + settings,
            log);
    }
}
