package com.amazon.redshift.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every server certificate: the connection is encrypted but the
 * server is not authenticated.
 */
public class NonValidatingFactory implements X509TrustManager
{
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // The empty array is the accepted-issuers answer; checkServerTrusted throws nothing, so
        // any server chain passes regardless.
        return new X509Certificate[0];
    }
}
