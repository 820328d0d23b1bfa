package ch.ethz.ssh2.crypto.cipher;

/**
 * Counter mode as RFC 4344: the IV is a big-endian counter, incremented per block. Encryption and
 * decryption are the same operation, so doEncrypt changes nothing.
 */
public class CTRMode {

    private static final int BLOCK_SIZE = 16;

    private final AES cipher;
    private final byte[] counter;
    private final byte[] keystream = new byte[BLOCK_SIZE];

    /**
     * The IV is copied, so the caller's array is not changed.
     */
    public CTRMode(AES cipher, byte[] iv, boolean doEncrypt) {
        this.cipher = cipher;
        this.counter = iv.clone();
    }

    /**
     * In place is allowed; the AES must encrypt in both directions, since only the counter goes
     * through it.
     */
    public void transformBlock(byte[] src, int srcOff, byte[] dst, int dstOff) {
        cipher.transformBlock(counter, 0, keystream, 0);
        for (int i = 0; i < BLOCK_SIZE; i++) {
            dst[dstOff + i] = (byte) (src[srcOff + i] ^ keystream[i]);
        }
        // Increments with carry from the last byte; all 0xff bytes wrap to all zeros.
        for (int i = BLOCK_SIZE - 1; i >= 0; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
    }
}
