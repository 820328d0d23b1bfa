/*
 * Feeds SSH wire encodings into a JDK MessageDigest, for the exchange hash and for key derivation.
 * Byte strings and mpints get their length prefix through TypesWriter, while updateByte and
 * updateBytes add raw bytes.
 */
package ch.ethz.ssh2.crypto.digest;

import ch.ethz.ssh2.packets.TypesWriter;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes SSH wire types (RFC 4251 section 5); getDigest resets the hash.
 */
public class HashForSSH2Types
{
    private final MessageDigest md;

    public HashForSSH2Types(String algorithm)
    {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An algorithm name the JDK does not know surfaces as an unchecked exception.
            throw new IllegalArgumentException("unsupported digest " + algorithm, e);
        }
    }

    public void updateByte(byte b)
    {
        md.update(b);
    }

    public void updateBytes(byte[] b)
    {
        md.update(b);
    }

    public void updateByteString(byte[] b)
    {
        TypesWriter tw = new TypesWriter();
        tw.writeString(b, 0, b.length);
        md.update(tw.getBytes());
    }

    public void updateBigInt(BigInteger b)
    {
        TypesWriter tw = new TypesWriter();
        tw.writeMPInt(b);
        md.update(tw.getBytes());
    }

    public byte[] getDigest()
    {
        // MessageDigest.digest resets the digest, so the same object can start a new hash
        // afterwards.
        return md.digest();
    }
}
