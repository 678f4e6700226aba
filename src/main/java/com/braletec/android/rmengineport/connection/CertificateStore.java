package com.braletec.android.rmengineport.connection;

import android.net.http.SslCertificate;
import android.os.Build;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

/**
 * The application's own trusted certificates, added to the platform's. It holds none until one
 * is added to its key store.
 */
public class CertificateStore {
    private static CertificateStore instance;
    private final KeyStore keyStore;

    private CertificateStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
    }

    public static synchronized CertificateStore getInstance() {
        if (instance == null) {
            try {
                instance = new CertificateStore();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** A factory whose trust managers trust this store's certificates. */
    public TrustManagerFactory getTrustManagerFactory() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory;
    }

    /** Throws unless the store trusts the certificate (read from the platform from API 29 on). */
    public void checkCertificate(SslCertificate certificate) throws CertificateException {
        X509Certificate x509 = certificate == null || Build.VERSION.SDK_INT < 29 ? null : certificate.getX509Certificate();
        try {
            if (x509 != null && keyStore.getCertificateAlias(x509) != null)
                return;
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("The certificate is not trusted");
    }
}
