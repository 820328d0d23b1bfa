/*
 * A hash function fed one byte or one range at a time; digest writes the result into the caller's
 * array.
 */
package ch.ethz.ssh2.crypto.digest;

public interface Digest
{
    int getDigestLength();

    void update(byte b);

    void update(byte[] b);

    void update(byte[] b, int off, int len);

    void reset();

    void digest(byte[] out);

    void digest(byte[] out, int off);
}
