/*
 * Stand-in for the proxy connection library, which can't be had: only the proxy's host and port
 * are used; the key, fingerprint, uuid and active flag are taken and not read.
 */
package com.nakivo.proxy.connection;

public class ProxyEndpointInfo {
    final String host;
    final int port;

    public ProxyEndpointInfo(String host, int port, String key, String fingerprint, String uuid, boolean isActive) {
        this.host = host;
        this.port = port;
    }
}
