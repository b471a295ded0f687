/*
 * An SSLSocketFactory that delegates each socket creation to the factory of a default-initialised
 * TLS context. It then narrows every SSL socket it gets to the TLS 1.2 protocol only. All six
 * createSocket overloads pass through patchForTls12. The cipher-suite queries go straight to the
 * wrapped factory.
 */
package ie.velvinor.delphinus.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLS12SocketFactory extends SSLSocketFactory {

    /**
     * Passed whole to setEnabledProtocols, so a server without TLS 1.2 fails the handshake.
     */
    private static final String[] TLS_PROTOCOLS = { "TLSv1.2"};
    private final SSLSocketFactory sslSocketFactory;

    public TLS12SocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null arguments select the platform's default key managers, trust managers and random
        // source.
        sslContext.init(null, null, null);
        this.sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * A static method, so it hides the inherited one. It returns the platform default factory, not
     * an instance of this class.
     */
    public static SocketFactory getDefault() {
        return SSLSocketFactory.getDefault();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return patchForTls12(sslSocketFactory.createSocket(socket, host, port,
                autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected here, so the protocol limit is in place before any handshake.
        return patchForTls12(sslSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return patchForTls12(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return patchForTls12(sslSocketFactory.createSocket(host, port,
                localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patchForTls12(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return patchForTls12(sslSocketFactory.createSocket(address, port,
                localAddress, localPort));
    }

    public Socket patchForTls12(Socket socket) {
        // Sockets that are not SSLSocket are returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
