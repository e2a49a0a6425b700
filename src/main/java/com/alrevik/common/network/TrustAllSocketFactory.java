/*
 * Supplies TLS sockets for the https scheme that AppHttpClient registers. The constructor builds a
 * TLS SSLContext and keeps its socket factory, and both createSocket overrides hand socket
 * creation to that factory instead of the base class. The layered variant wraps an existing socket
 * and then checks the host with the base class's hostname verifier before returning it.
 */
package com.alrevik.common.network;

import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class TrustAllSocketFactory extends SSLSocketFactory {
    private javax.net.ssl.SSLSocketFactory socketFactory;

    public TrustAllSocketFactory() throws GeneralSecurityException {
        super((KeyStore) null);
        try {
            // Use the platform's default trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            socketFactory = sslContext.getSocketFactory();
        } catch (final Exception e) {
            // TODO error handling;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return socketFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The reflective write only runs on API 11 and above. If the field can't be found or set,
        // the exception is ignored and the socket is still wrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Store the requested host name in the socket's address
                final Field hostNameField = InetAddress.class.getDeclaredField("hostName");
                if (hostNameField != null) {
                    hostNameField.setAccessible(true);
                    hostNameField.set(socket.getInetAddress(), host);
                }
            } catch (final Exception e) {
                // OK
            }
        }
        final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
        // verify throws on a host mismatch, so a socket whose certificate doesn't match host is
        // never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
