import ch.ethz.ssh2.HTTPProxyData;
import ch.ethz.ssh2.crypto.CryptoWishList;
import ch.ethz.ssh2.transport.ProxyConnectionSocketClientTransportManager;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Connects to an SSH server through an HTTP CONNECT proxy, prints the host key the verifier was
 * shown and waits for the key exchange to finish.
 * Usage: java -cp target/classes examples/ProxyConnect.java PROXYHOST PROXYPORT HOST PORT
 */
public class ProxyConnect
{
    public static void main(String[] args) throws Exception
    {
        // The three nulls go to key, fingerprint and proxyUuid; true sets isActive.
        HTTPProxyData pd = new HTTPProxyData(args[0], Integer.parseInt(args[1]), null, null, null, true);
        ProxyConnectionSocketClientTransportManager tm = new ProxyConnectionSocketClientTransportManager(pd);
        tm.connect(args[2], Integer.parseInt(args[3]), "Example_1.0", new CryptoWishList(),
                (hostname, port, algorithm, hostKey) -> {
                    System.out.println(algorithm + " " + Base64.getEncoder().encodeToString(hostKey));
                    return true;
                }, null, 10000, new SecureRandom());
        // Blocks until the first NEWKEYS has been received, or throws if the connection closed
        // first.
        tm.waitForKexFinished();
        System.out.println("Key exchange finished.");
        tm.close();
    }
}
