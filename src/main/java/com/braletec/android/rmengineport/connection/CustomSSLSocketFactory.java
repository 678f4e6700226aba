/*
 * Wraps a platform SSLSocketFactory that the constructor builds once from a TLS SSLContext. Every
 * socket and cipher-suite query is forwarded to it, so all sockets share the trust decision made
 * at construction.
 */
package com.braletec.android.rmengineport.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sockets from a TLS context over the given trust managers. Without certificate verification it
 * accepts any server chain.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public CustomSSLSocketFactory(TrustManager[] managers, boolean verifyCertificates) throws KeyManagementException, NoSuchAlgorithmException {
        // When verification is off, the passed array is ignored and replaced by one trust manager
        // whose client and server checks return without throwing and which names no accepted
        // issuers.
        if (!verifyCertificates) {
            managers = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered. If the managers array is
        // null, the context falls back to the provider's default trust managers, and the null
        // random uses the default source.
        context.init(null, managers, null);
        factory = context.getSocketFactory();
    }

    /**
     * Each override forwards its arguments unchanged, and nothing is added to or checked on the
     * returned sockets.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
