package com.braletec.android.rmengineport.connection;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server chain if either the platform's default trust store or the given local store
 * accepts it.
 */
public class CombinedTrustManager implements X509TrustManager {
    private final X509TrustManager defaultTrustManager;
    private final X509TrustManager localTrustManager;
    private final X509Certificate[] acceptedIssuers;

    /**
     * Constructor for CombinedTrustManager.
     *
     * @param localTrustManagerFactory TrustManagerFactory to use as the local certificate store.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public CombinedTrustManager(TrustManagerFactory localTrustManagerFactory) throws KeyStoreException, NoSuchAlgorithmException {

        if (localTrustManagerFactory == null)
            throw new KeyStoreException("The local TrustManagerFactory is null!");

        // Create a default trust manager from the default keystore
        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the platform's default trust store.
        defaultTrustManagerFactory.init((KeyStore) null);
        defaultTrustManager = findX509TrustManager(defaultTrustManagerFactory);
        if (defaultTrustManager == null)
            throw new KeyStoreException("Abnormal: there is no default Trust Manager.");

        // Create the local trust manager.
        localTrustManager = findX509TrustManager(localTrustManagerFactory);
        if (localTrustManager == null)
            throw new KeyStoreException("Abnormal: there is no local Trust Manager.");

        // Merge accepted issuers from both trust managers
        acceptedIssuers = concatCertificates(defaultTrustManager.getAcceptedIssuers(), localTrustManager.getAcceptedIssuers());
    }

    /**
     * Returns the first X509 manager the factory offers, or null if it offers none.
     */
    private static X509TrustManager findX509TrustManager(TrustManagerFactory factory) {
        for (TrustManager trustManager : factory.getTrustManagers())
            if (trustManager instanceof X509TrustManager)
                return (X509TrustManager) trustManager;

        return null;
    }

    /**
     * Example: 3 default issuers and 2 local ones give an array of 5, with the local ones at
     * indices 3 and 4.
     */
    private static X509Certificate[] concatCertificates(X509Certificate[] a, X509Certificate[] b) {
        int aLen = a.length;
        int bLen = b.length;
        X509Certificate[] result = new X509Certificate[aLen + bLen];
        System.arraycopy(a, 0, result, 0, aLen);
        System.arraycopy(b, 0, result, aLen, bLen);
        return result;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Client certificates are not checked
    }

    /**
     * Checks the server chain against the default trust manager, then the local one.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This check is first attempted into the Android trust manager...
        try {
            // Only a CertificateException from the default check falls through to the local store.
            // If the local check also fails, its exception reaches the caller.
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException excep) {
            // otherwise, we attempt our local trust manager
            if (localTrustManager != null)
                localTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }
}
