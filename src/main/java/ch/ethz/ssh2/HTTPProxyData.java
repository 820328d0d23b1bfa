/*
 * Carries the proxy's host and port together with three optional strings and an active flag. The
 * constructor sets every field once, without checking any value, and none can change afterwards.
 */
package ch.ethz.ssh2;

/**
 * Where and how to reach the proxy that the connection goes through.
 */
public class HTTPProxyData {
    public final String proxyHost;
    public final int proxyPort;
    public final String key;
    public final String fingerprint;
    public final String proxyUuid;
    public final boolean isActive;

    public HTTPProxyData(String proxyHost, int proxyPort, String key, String fingerprint, String proxyUuid, boolean isActive) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.key = key;
        this.fingerprint = fingerprint;
        this.proxyUuid = proxyUuid;
        this.isActive = isActive;
    }
}
