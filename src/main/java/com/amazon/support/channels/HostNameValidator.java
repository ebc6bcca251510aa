package com.amazon.support.channels;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Checks that a server certificate is issued for the host connected to.
 */
public class HostNameValidator
{
    /**
     * These are the X.509 GeneralName type numbers: dNSName is 2 and iPAddress is 7.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    /**
     * Checks the host against the certificate: a host name against its DNS subject alternative
     * names, an IP address against its IP ones; only when it has neither, against its common name.
     * A name that begins with "*." matches any one label in that place.
     *
     * @param host        The host name or IP address connected to.
     * @param certificate The server certificate.
     * @return True when the certificate is issued for the host.
     */
    public boolean verify(String host, X509Certificate certificate)
    {
        // Names are compared without case. Locale.ROOT avoids locale-specific rules such as the
        // Turkish dotless i.
        String name = host.toLowerCase(Locale.ROOT);
        // IPv6 literals may come bracketed, e.g. "[::1]", while certificates hold them bare.
        if (name.startsWith("[") && name.endsWith("]"))
        {
            name = name.substring(1, name.length() - 1);
        }
        // A fully qualified "db.example.com." matches "db.example.com".
        if (name.endsWith("."))
        {
            name = name.substring(0, name.length() - 1);
        }
        boolean byAddress = isAddress(name);

        Collection<List<?>> altNames;
        try
        {
            // Returns null when the certificate has no alternative names; that case falls through
            // to the common name.
            altNames = certificate.getSubjectAlternativeNames();
        }
        catch (CertificateParsingException ex)
        {
            return false;
        }
        boolean hasAltName = false;
        if (null != altNames)
        {
            for (List<?> altName : altNames)
            {
                // Each entry is a list of type and value. DNS and IP values are Strings.
                int type = (Integer) altName.get(0);
                if (SAN_DNS == type || SAN_IP == type)
                {
                    hasAltName = true;
                    // A host name is compared only with DNS entries, and an address only with IP
                    // entries.
                    if ((SAN_IP == type) == byAddress && matches(name, (String) altName.get(1), byAddress))
                    {
                        return true;
                    }
                }
            }
        }
        // Any DNS or IP entry, matching or not, rules out the common-name fallback.
        if (hasAltName)
        {
            return false;
        }
        String commonName = getCommonName(certificate);
        return null != commonName && matches(name, commonName, byAddress);
    }

    private static boolean matches(String host, String pattern, boolean byAddress)
    {
        if (byAddress)
        {
            // An address never matches a name-like common name.
            if (!isAddress(pattern))
            {
                return false;
            }
            try
            {
                // Both are literal addresses, so nothing is looked up.
                return InetAddress.getByName(host).equals(InetAddress.getByName(pattern));
            }
            catch (UnknownHostException ex)
            {
                return false;
            }
        }
        // The pattern is lowercased because the host already is; a trailing dot is dropped as it
        // was for the host.
        pattern = pattern.toLowerCase(Locale.ROOT);
        if (pattern.endsWith("."))
        {
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        if (pattern.startsWith("*."))
        {
            // The star stands for exactly one label: the host has one more label than the suffix.
            String suffix = pattern.substring(1);
            // For example, with "*.example.com" and "db.example.com", the suffix is
            // ".example.com", labelEnd is 2 and the first dot is at 2, so it matches.
            // "a.db.example.com" has its first dot at 1, so it does not.
            int labelEnd = host.length() - suffix.length();
            // 0 < labelEnd stops an empty label, such as ".example.com" itself, from matching.
            return 0 < labelEnd && host.endsWith(suffix) && host.indexOf('.') == labelEnd;
        }
        return host.equals(pattern);
    }

    private static boolean isAddress(String name)
    {
        return (0 <= name.indexOf(':')) || name.matches("[0-9.]+");
    }

    private static String getCommonName(X509Certificate certificate)
    {
        String commonName = null;
        try
        {
            LdapName subject = new LdapName(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253));
            // The RDNs come root first, so the last CN found is the most specific.
            for (Rdn rdn : subject.getRdns())
            {
                if ("CN".equalsIgnoreCase(rdn.getType()))
                {
                    // getValue returns an Object, so it is turned into its string form.
                    commonName = String.valueOf(rdn.getValue());
                }
            }
        }
        catch (InvalidNameException ex)
        {
            // No usable subject.
        }
        return commonName;
    }
}
