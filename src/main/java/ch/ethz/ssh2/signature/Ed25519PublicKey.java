/*
 * Holds a 32-byte Ed25519 public value, rejects null or any other length, and copies the array
 * both on construction and in getA.
 */
package ch.ethz.ssh2.signature;

/**
 * Container for an Ed25519 public key.
 */
public class Ed25519PublicKey
{
    private final byte[] a;

    public Ed25519PublicKey(byte[] a)
    {
        if (a == null || a.length != 32)
        {
            throw new IllegalArgumentException("ed25519 public key must be 32 bytes");
        }
        this.a = a.clone();
    }

    public byte[] getA()
    {
        return a.clone();
    }
}
