package ch.ethz.ssh2.crypto;

/**
 * The algorithms the client offers, most wanted first; each list applies to both directions.
 */
public class CryptoWishList {
    /**
     * Order matters: negotiation picks the first entry here that the server also names.
     */
    public String[] kexAlgorithms = {"curve25519-sha256", "curve25519-sha256@libssh.org"};
    public String[] serverHostKeyAlgorithms = {"ssh-ed25519", "rsa-sha2-512", "rsa-sha2-256"};
    public String[] encryptionAlgorithms = {"aes256-ctr", "aes192-ctr", "aes128-ctr"};
    public String[] macAlgorithms = {"hmac-sha2-256"};
    public String[] compressionAlgorithms = {"none"};
}
