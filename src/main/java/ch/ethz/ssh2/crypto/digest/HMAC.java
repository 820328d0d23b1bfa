package ch.ethz.ssh2.crypto.digest;

/**
 * HMAC (RFC 2104) over a Digest with 64-byte blocks, for keys of at most 64 bytes.
 */
public class HMAC
{
    private static final int BLOCK_SIZE = 64;

    private final Digest md;
    private final byte[] kXorIpad = new byte[BLOCK_SIZE];
    private final byte[] kXorOpad = new byte[BLOCK_SIZE];
    private final byte[] inner;

    public HMAC(Digest md, byte[] key)
    {
        this.md = md;
        this.inner = new byte[md.getDigestLength()];
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            // Shorter keys are padded with zeros up to the 64-byte block.
            byte k = i < key.length ? key[i] : 0;
            kXorIpad[i] = (byte) (k ^ 0x36);
            kXorOpad[i] = (byte) (k ^ 0x5c);
        }
        // Primes the inner hash so the first update belongs to the first MAC.
        md.reset();
        md.update(kXorIpad);
    }

    public int size()
    {
        return inner.length;
    }

    public void update(byte[] b, int off, int len)
    {
        md.update(b, off, len);
    }

    /**
     * Writes the MAC of all that was updated since the last call, and starts the next one.
     */
    public void digest(byte[] out, int off)
    {
        // Outer hash over opad and the inner result; out needs size() bytes from off.
        md.digest(inner);
        md.update(kXorOpad);
        md.update(inner);
        md.digest(out, off);
        md.update(kXorIpad);
    }
}
