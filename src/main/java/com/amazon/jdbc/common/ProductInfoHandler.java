package com.amazon.jdbc.common;

import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.support.MessageSource;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.CodeSource;

/**
 * Checks that the product's licence file lies next to the driver's code.
 */
public class ProductInfoHandler
{
    private final String m_licenseFileName;

    private final Class<?> m_driverClass;

    /**
     * @param licenseFileName The name of the licence file.
     * @param productName     The product's name.
     * @param version         The product's version, "major.minor".
     * @param driverClass     A class of the driver; the licence file is looked for in the folder
     *                        that holds its code.
     */
    public ProductInfoHandler(String licenseFileName, String productName, String version, Class<?> driverClass)
    {
        // Only the file name and the class are kept; they are all the check needs.
        m_licenseFileName = licenseFileName;
        m_driverClass = driverClass;
    }

    /**
     * Checks that the licence file is in the folder that holds the driver's code (the jar's folder,
     * or the class folder) and can be read.
     *
     * @throws ErrorException LICENSE_FILE_NOT_FOUND when the file is not there,
     *                        LICENSE_FILE_UNREADABLE when it cannot be read.
     */
    public void validateLicense() throws ErrorException
    {
        File folder = getCodeFolder();
        // When the folder of the code cannot be found, this is reported the same way as a missing
        // file.
        File license = (null == folder) ? null : new File(folder, m_licenseFileName);
        if (null == license || !license.isFile())
        {
            throw licenseError(JDBCMessageKey.LICENSE_FILE_NOT_FOUND);
        }
        try
        {
            // Reading every byte is what proves the file can be read; the content is then dropped.
            // The whole file is held in memory while it is read.
            Files.readAllBytes(license.toPath());
        }
        catch (IOException | SecurityException e)
        {
            // The I/O or security failure is kept as the cause, so the log still shows why the
            // file could not be read.
            ErrorException err = licenseError(JDBCMessageKey.LICENSE_FILE_UNREADABLE);
            err.initCause(e);
            throw err;
        }
    }

    /**
     * @return The folder that holds the driver class's code, or null when it cannot be found.
     */
    private File getCodeFolder()
    {
        try
        {
            CodeSource source = m_driverClass.getProtectionDomain().getCodeSource();
            if (null == source || null == source.getLocation())
            {
                return null;
            }
            File code = new File(source.getLocation().toURI());
            // A jar's location is a file, so its parent folder is taken; a class folder is used as
            // it is.
            return code.isDirectory() ? code : code.getParentFile();
        }
        catch (Exception e)
        {
            // Any failure counts as "no folder", so validateLicense reports
            // LICENSE_FILE_NOT_FOUND. Examples are a SecurityException from getProtectionDomain, a
            // URISyntaxException, or a location that is not a file URI.
            return null;
        }
    }

    private ErrorException licenseError(JDBCMessageKey key)
    {
        return new ErrorException(
            DiagState.DIAG_GENERAL_ERROR,
            MessageSource.JDBC_COMPONENT_ID,
            key.name(),
            new String[] { m_licenseFileName });
    }
}
