/*
 * Encrypts three blocks with the library's CTRMode over AES and asserts the bytes match the JDK's
 * AES/CTR/NoPadding for the same key and IV.
 */
package ch.ethz.ssh2.crypto.cipher;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CTRModeTest {

    @Test
    public void counterCarriesAcrossBytes() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        // With the last three IV bytes at 0xff, the first increment carries through all three and
        // turns byte 12 from 0 to 1, so the second block exposes any carry that stops early.
        Arrays.fill(iv, 13, 16, (byte) 0xff);
        byte[] plain = new byte[48];

        AES aes = new AES();
        aes.init(true, key);
        CTRMode ctr = new CTRMode(aes, iv, true);
        byte[] ours = new byte[48];
        // transformBlock handles one 16-byte block per call, so the 48 bytes take three calls.
        for (int off = 0; off < 48; off += 16) {
            ctr.transformBlock(plain, off, ours, off);
        }

        Cipher jdk = Cipher.getInstance("AES/CTR/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(jdk.doFinal(plain), ours);
    }
}
