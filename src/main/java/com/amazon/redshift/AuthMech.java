package com.amazon.redshift;

/**
 * How the connection uses TLS, in the order of the sslmode values: never, only when the server
 * asks for it, when the server offers it, always, always with a trusted certificate, and always
 * with a trusted certificate issued for the host.
 */
public enum AuthMech
{
    /**
     * The declaration order is the order of strictness; reordering changes ordinal() and
     * compareTo.
     */
    DISABLE,
    ALLOW,
    PREFER,
    REQUIRE,
    VERIFY_CA,
    VERIFY_FULL
}
