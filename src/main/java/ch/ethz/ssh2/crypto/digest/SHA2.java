/*
 * Adapts the JDK's SHA-256 MessageDigest to the Digest interface, forwarding every update, reset
 * and digest call to one instance created in the constructor. Finishing a digest writes the hash
 * into the caller's array and resets the state, so the same object can hash the next message.
 */
package ch.ethz.ssh2.crypto.digest;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-2 (256) digest backed by JDK only.
 */
public final class SHA2 implements Digest
{
    private final MessageDigest sha256;

    public SHA2()
    {
        try {
            // A missing SHA-256 provider is reported as an unchecked exception, so callers need no
            // checked-exception handling.
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("cannot get SHA-256 digest");
        }
    }

    @Override
    public int getDigestLength()
    {
        return sha256.getDigestLength();
    }

    @Override
    public void update(byte b)
    {
        sha256.update(b);
    }

    @Override
    public void update(byte[] b)
    {
        sha256.update(b);
    }

    @Override
    public void update(byte[] b, int off, int len)
    {
        sha256.update(b, off, len);
    }

    @Override
    public void reset()
    {
        sha256.reset();
    }

    @Override
    public void digest(byte[] out)
    {
        digest(out, 0);
    }

    @Override
    public void digest(byte[] out, int off)
    {
        try {
            // The full digest length is always requested, so out must hold at least that many
            // bytes after off.
            sha256.digest(out, off, getDigestLength());
        } catch (DigestException e) {
            throw new RuntimeException("cannot create SHA-256");
        }
    }
}
