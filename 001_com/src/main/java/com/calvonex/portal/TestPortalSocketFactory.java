/*
 * Builds the TLS sockets that the commons-httpclient https protocol uses to reach a test portal.
 * Each constructor makes one SSLSocketFactory through socketFactory, and every createSocket
 * overload hands its work to it. The trust managers come either from a key store or from a manager
 * that accepts any chain. The overload taking HttpConnectionParams adds a connect timeout by
 * making an unconnected socket and binding and connecting it itself. The overload taking a Socket
 * wraps a connection already made.
 */
package com.calvonex.portal;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The https socket factory for a test portal, one whose certificate is its own rather than one a
 * public authority signed. Given a key store it trusts exactly the certificates in that store;
 * without one it accepts the server's certificate unchecked.
 */
public class TestPortalSocketFactory implements SecureProtocolSocketFactory
{
    private final SSLSocketFactory factory;

    public TestPortalSocketFactory(String keyStoreFile, String password)
        throws GeneralSecurityException, IOException
    {
        // KeyStore.getInstance(File, char[]) works out the store's type from the file itself; the
        // password may be null.
        KeyStore keyStore = KeyStore.getInstance(new File(keyStoreFile),
                                                 password == null ? null : password.toCharArray());
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialised with the key store, the trust managers accept only server chains anchored at
        // certificates in that store; PortalTest.keyStoreWithoutThePortalsCertificateFails relies
        // on this.
        tmf.init(keyStore);
        factory = socketFactory(tmf.getTrustManagers());
    }

    public TestPortalSocketFactory() throws GeneralSecurityException
    {
        // Both checks return without throwing, so any client or server chain is accepted, and no
        // accepted issuers are named.
        factory = socketFactory(new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
            {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
            {
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }
        } });
    }

    private static SSLSocketFactory socketFactory(TrustManager[] trustManagers)
        throws GeneralSecurityException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom takes the
        // platform default.
        context.init(null, trustManagers, null);
        return context.getSocketFactory();
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        return factory.createSocket(host, port, localAddress, localPort);
    }

    /** A connection timeout of 0 in params means none. */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException
    {
        // A null params object and a timeout of 0 both take the plain path, where connect waits as
        // long as the platform lets it.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0)
            return createSocket(host, port, localAddress, localPort);
        // The factory's no-argument createSocket gives an unconnected socket, so that bind and
        // connect can be called here with the timeout.
        Socket socket = factory.createSocket();
        try {
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (SocketTimeoutException e) {
            // The socket is closed before the ConnectTimeoutException, the httpclient type for a
            // connect timeout, since it is never handed back.
            socket.close();
            throw new ConnectTimeoutException("Could not connect to " + host + ":" + port
                                              + " within " + timeout + " ms");
        }
        return socket;
    }

    /** Layers TLS over a connection already made, such as a tunnel through a proxy. */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        return factory.createSocket(socket, host, port, autoClose);
    }
}
