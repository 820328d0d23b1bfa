/*
 * Stand-in for the proxy connection library, which can't be had: an HTTP CONNECT proxy client.
 */
package com.nakivo.proxy.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ProxyConnectionSocket extends Socket {
    private final ProxyEndpointInfo info;
    private final Map<String, Object> container = new HashMap<>();
    private int connectionTimeout;

    public ProxyConnectionSocket(ProxyEndpointInfo info) {
        this.info = info;
    }

    /** Bounds the connect and the wait for the proxy's answer and the server's first line. */
    public ProxyConnectionSocket setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    /** A plain socket has no write timeout. */
    public ProxyConnectionSocket setWriteTimeout(int writeTimeout) {
        return this;
    }

    /** HTTP CONNECT has no client type to announce. */
    public ProxyConnectionSocket setClientType(String clientType) {
        return this;
    }

    /**
     * Asks the proxy for host:port; then reads the server's first line and keeps its bytes under
     * "handshake". With no endpoint info it connects straight to host:port.
     */
    public ProxyConnectionSocket establishConnectionToServerBehindProxyTransporter(String host, int port) throws IOException {
        if (info == null) {
            connect(new InetSocketAddress(host, port), connectionTimeout);
            return this;
        }
        connect(new InetSocketAddress(info.host, info.port), connectionTimeout);
        setSoTimeout(connectionTimeout);
        OutputStream out = getOutputStream();
        String target = host + ":" + port;
        out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        String status = new String(readLine(), StandardCharsets.ISO_8859_1).trim();
        if (!status.matches("HTTP/1\\.[01] 200( .*)?")) {
            close();
            throw new IOException("The proxy refused the connection to " + target + ": " + status);
        }
        // the headers end with an empty line
        while (readLine().length > 2) {
        }
        container.put("handshake", readLine());
        setSoTimeout(0);
        return this;
    }

    /** One line with its terminator, read byte by byte so nothing after it is taken. */
    private byte[] readLine() throws IOException {
        InputStream in = getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        do {
            c = in.read();
            if (c == -1) {
                throw new IOException("The proxy closed the connection");
            }
            line.write(c);
        } while (c != '\n');
        return line.toByteArray();
    }

    public Map<String, Object> getContainer() {
        return container;
    }
}
