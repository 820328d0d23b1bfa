package ch.ethz.ssh2;

/**
 * Handed in by the caller; asked during the key exchange whether to trust the server's host key.
 */
public interface ServerHostKeyVerifier {
    /**
     * Returning false, or throwing, ends the connection.
     */
    boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey)
            throws Exception;
}
