/*
 * Holds fixed identity strings for the driver and a few setting values as public constants. The
 * class is final and has no methods or instance state, so other code reads each value directly by
 * name. The version parts are kept as separate strings rather than as numbers.
 */
package com.amazon.redshift.core;

import com.amazon.redshift.AuthMech;

public final class BrandingPreferences
{

    public static final String defaultDriverName                = "RedshiftJDBC";
    public static final String defaultVendorName                = "Amazon";
    public static final String defaultDriverLicenseFileName     = "SimbaAmazonRedshiftJDBCDriver.lic";
    public static final String defaultDriverProductName         = "Simba Amazon Redshift JDBC Driver";
    public static final String defaultDriverMajorVersion        = "1";
    public static final String defaultDriverMinorVersion        = "2";
    public static final String defaultDriverHotFixVersion       = "1";
    public static final String defaultDriverBuildNumber         = "1001";

    public static final AuthMech defaultSslOption                   = AuthMech.DISABLE;
    public static final int defaultBlockingRowsMode                 = 0;
    public static final boolean defaultEnableSavepoints             = true;
}
