/*
 * Holds a 32-byte Ed25519 seed and its 32-byte public value, and copies each on entry so later
 * changes to the caller's arrays do not reach it. getSeed hands out a fresh copy, which
 * Ed25519Verify.generateSignature zeroes after use.
 */
package ch.ethz.ssh2.signature;

/**
 * Container for an Ed25519 private key (seed and public key).
 */
public class Ed25519PrivateKey
{
    private final byte[] seed;
    private final byte[] a;

    public Ed25519PrivateKey(byte[] seed, byte[] a)
    {
        if (seed == null || seed.length != 32)
        {
            throw new IllegalArgumentException("ed25519 seed must be 32 bytes");
        }
        if (a == null || a.length != 32)
        {
            throw new IllegalArgumentException("ed25519 public key must be 32 bytes");
        }
        this.seed = seed.clone();
        this.a = a.clone();
    }

    public byte[] getSeed()
    {
        return seed.clone();
    }

    public Ed25519PublicKey getPublicKey()
    {
        return new Ed25519PublicKey(a);
    }
}
