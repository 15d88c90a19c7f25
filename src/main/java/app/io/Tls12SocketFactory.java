/*
 * SSL socket factory that wraps the platform default one and enables TLSv1.1 and TLSv1.2 on the
 * sockets it creates. Each createSocket overload forwards to the delegate, null-checks the result
 * and passes it through enableTlsProtocols, while cipher-suite queries forward unchanged. IoUtils
 * installs it on HTTPS connections only on API levels up to KitKat, and catches the checked
 * exceptions its constructor can throw.
 */
package app.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.jvm.internal.Intrinsics;

public final class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * Built once in the constructor and used by every method.
     */
    private final SSLSocketFactory delegate;

    /**
     * Null arguments to init select the default key managers, trust managers and random source, so
     * certificate checking stays as the platform default. Throws if no "TLS" context exists or
     * init fails.
     */
    public Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SSLSocketFactory socketFactory = context.getSocketFactory();
        Intrinsics.checkNotNullExpressionValue(socketFactory, "context.socketFactory");
        this.delegate = socketFactory;
    }

    /**
     * setEnabledProtocols replaces the enabled list, so only the two named versions stay on; a
     * socket that is not an SSLSocket is returned unchanged.
     */
    private final Socket enableTlsProtocols(Socket s) {
        if (s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return s;
    }

    /**
     * The unconnected socket gets its protocols set before connecting.
     */
    @Override
    public Socket createSocket() throws IOException {
        Socket socket = this.delegate.createSocket();
        Intrinsics.checkNotNullExpressionValue(socket, "delegate.createSocket()");
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Socket socket = this.delegate.createSocket(host, port);
        Intrinsics.checkNotNullExpressionValue(socket, "delegate.createSocket(host, port)");
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(localHost, "localHost");
        Socket socket = this.delegate.createSocket(host, port, localHost, localPort);
        Intrinsics.checkNotNullExpressionValue(socket, "delegate.createSocket(ho\u2026rt, localHost, localPort)");
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Intrinsics.checkNotNullParameter(host, "host");
        Socket socket = this.delegate.createSocket(host, port);
        Intrinsics.checkNotNullExpressionValue(socket, "delegate.createSocket(host, port)");
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(localAddress, "localAddress");
        Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
        Intrinsics.checkNotNullExpressionValue(socket, "delegate.createSocket(ad\u2026 localAddress, localPort)");
        return enableTlsProtocols(socket);
    }

    /**
     * Layers TLS over the existing socket s; autoClose decides whether closing the new socket also
     * closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(host, "host");
        Socket socket = this.delegate.createSocket(s, host, port, autoClose);
        Intrinsics.checkNotNullExpressionValue(socket, "delegate.createSocket(s, host, port, autoClose)");
        return enableTlsProtocols(socket);
    }

    /**
     * Protocols are narrowed but cipher suites are not; both queries report the delegate's lists.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        String[] defaultCipherSuites = this.delegate.getDefaultCipherSuites();
        Intrinsics.checkNotNullExpressionValue(defaultCipherSuites, "delegate.defaultCipherSuites");
        return defaultCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        String[] supportedCipherSuites = this.delegate.getSupportedCipherSuites();
        Intrinsics.checkNotNullExpressionValue(supportedCipherSuites, "delegate.supportedCipherSuites");
        return supportedCipherSuites;
    }
}
