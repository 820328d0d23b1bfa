package ch.ethz.ssh2;

/**
 * Group sizes for a Diffie-Hellman group exchange; the curve25519 exchange needs none.
 */
public class DHGexParameters {
}
