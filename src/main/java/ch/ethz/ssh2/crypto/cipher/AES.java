/*
 * Wraps a JDK AES cipher in ECB mode without padding so that callers can transform exactly one
 * 16-byte block at a time. init must run before transformBlock, and CTRMode uses it only in the
 * encrypt direction to make keystream.
 */
package ch.ethz.ssh2.crypto.cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-block AES (128, 192 or 256 bit key), done by the JDK.
 */
public class AES {

    private Cipher cipher;

    public void init(boolean forEncryption, byte[] key) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot init AES", e);
        }
    }

    public void transformBlock(byte[] src, int srcOff, byte[] dst, int dstOff) {
        try {
            // Exactly 16 bytes are read and written, and in ECB without padding the JDK returns
            // the whole block at once.
            cipher.update(src, srcOff, 16, dst, dstOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot transform AES block", e);
        }
    }
}
