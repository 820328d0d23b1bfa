package ch.ethz.ssh2.crypto.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The bcrypt-pbkdf key derivation function, as used by OpenSSH's {@code openssh-key-v1}
 * private key encryption.
 */
public final class BCryptPbkdf {

    /** size of the bcrypt output */
    private static final int BCRYPT_WORDS = 8;
    /**
     * Each bcrypt call gives 8 words of 4 bytes, so one block holds 32 bytes of output.
     */
    private static final int BCRYPT_HASHSIZE = BCRYPT_WORDS * 4;
    private static final int SHA512_LEN = 64;

    /** blowfish N */
    private static final int BLF_N = 16;
    private static final int P_LEN = BLF_N + 2;

    /**
     * Fixed plaintext that every bcrypt call enciphers; changing it changes all derived keys.
     */
    private static final byte[] CIPHERTEXT = "OxychromaticBlowfishSwatDynamite".getBytes(StandardCharsets.US_ASCII);

    private BCryptPbkdf() {
    }

    /**
     * Derive {@code keyLen} bytes of key material from a password and salt.
     *
     * @param password the password bytes
     * @param salt     the salt
     * @param rounds   the number of rounds (must be &gt;= 1)
     * @param keyLen   the number of bytes to derive
     * @return the derived key material
     */
    public static byte[] derive(byte[] password, byte[] salt, int rounds, int keyLen) {
        if (rounds < 1) {
            throw new IllegalArgumentException("bcrypt-pbkdf rounds must be >= 1");
        }
        // Empty password or salt are refused because stream2word cycles over them and could not
        // advance.
        if (password == null || password.length == 0 || salt == null || salt.length == 0
                || keyLen <= 0) {
            throw new IllegalArgumentException("Invalid bcrypt-pbkdf parameters");
        }

        MessageDigest sha512 = sha512();

        byte[] out = new byte[BCRYPT_HASHSIZE];
        byte[] tmpout = new byte[BCRYPT_HASHSIZE];
        byte[] key = new byte[keyLen];

        /* nblocks is the number of block iterations needed */
        int nblocks = (keyLen + BCRYPT_HASHSIZE - 1) / BCRYPT_HASHSIZE;
        /* stride interleaves the blocks */
        int stride = nblocks;
        // Bytes taken from each block, rounded up: 48 bytes over 2 blocks is 24 each.
        int amt = (keyLen + stride - 1) / stride;

        /* collapse password */
        byte[] sha2pass = sha512(sha512, password);

        /* generate key, one hash block at a time */
        byte[] countsalt = new byte[salt.length + 4];
        System.arraycopy(salt, 0, countsalt, 0, salt.length);

        int remaining = keyLen;
        int count = 1;
        while (remaining > 0) {
            // The 1-based block counter is added to the salt big-endian, so each block has its own
            // salt.
            countsalt[salt.length] = (byte) (count >>> 24);
            countsalt[salt.length + 1] = (byte) (count >>> 16);
            countsalt[salt.length + 2] = (byte) (count >>> 8);
            countsalt[salt.length + 3] = (byte) count;

            /* first round, salt is salt */
            byte[] sha2salt = sha512(sha512, countsalt);
            bcryptHash(sha2pass, sha2salt, tmpout);
            // The first round's hash seeds the xor accumulator; later rounds xor into it.
            System.arraycopy(tmpout, 0, out, 0, BCRYPT_HASHSIZE);

            /* remaining rounds, salt is sha512(hash) */
            for (int i = 1; i < rounds; i++) {
                // Each later round salts with the SHA-512 of the previous round's raw output, not
                // the accumulated value.
                sha2salt = sha512(sha512, tmpout);
                bcryptHash(sha2pass, sha2salt, tmpout);
                for (int j = 0; j < BCRYPT_HASHSIZE; j++) {
                    out[j] ^= tmpout[j];
                }
            }

            /* pick the bytes out */
            amt = Math.min(amt, remaining);
            int i;
            for (i = 0; i < amt; i++) {
                // Output is interleaved: block count fills key positions count-1, count-1+stride,
                // and so on. With stride 2 block 1 fills even positions and block 2 odd ones.
                int dest = i * stride + (count - 1);
                // The last block can point past keyLen when keyLen is not a multiple of stride;
                // the loop stops there and only placed bytes are subtracted.
                if (dest >= keyLen) {
                    break;
                }
                key[dest] = out[i];
            }
            remaining -= i;
            count++;
        }

        // Scrub intermediates.
        Arrays.fill(sha2pass, (byte) 0);
        Arrays.fill(out, (byte) 0);
        Arrays.fill(tmpout, (byte) 0);
        return key;
    }

    private static void bcryptHash(byte[] sha2pass, byte[] sha2salt, byte[] out) {
        // A fresh initial Blowfish state each call; it is zeroed at the end, so these must be
        // copies.
        int[] p = BlowFish.getInitialP();
        int[][] s = BlowFish.getInitialS();

        // Key-expand, then 64x alternate salt-expand / key-expand rounds.
        expandState(p, s, sha2salt, sha2pass);
        // The loop calls salt then password, in that order, 64 times; reversing it gives different
        // output.
        for (int i = 0; i < 64; i++) {
            expand0State(p, s, sha2salt);
            expand0State(p, s, sha2pass);
        }

        int[] cdata = new int[BCRYPT_WORDS];
        int[] pos = {0};
        for (int i = 0; i < BCRYPT_WORDS; i++) {
            cdata[i] = stream2word(CIPHERTEXT, pos);
        }
        for (int i = 0; i < 64; i++) {
            // Enciphers the 8 words as four 64-bit blocks, in place, 64 times over.
            for (int j = 0; j < BCRYPT_WORDS; j += 2) {
                encipher(p, s, cdata, j);
            }
        }

        /* copy out, serialized in little-endian */
        for (int i = 0; i < BCRYPT_WORDS; i++) {
            out[4 * i] = (byte) cdata[i];
            out[4 * i + 1] = (byte) (cdata[i] >>> 8);
            out[4 * i + 2] = (byte) (cdata[i] >>> 16);
            out[4 * i + 3] = (byte) (cdata[i] >>> 24);
        }
        Arrays.fill(cdata, 0);
        Arrays.fill(p, 0);
        for (int[] sbox : s) {
            Arrays.fill(sbox, 0);
        }
    }

    /** Salt/password-xor expand: xor the key into P, encrypt a salt-seeded block through the state. */
    private static void expandState(int[] p, int[][] s, byte[] data, byte[] key) {
        int[] kpos = {0};
        for (int i = 0; i < P_LEN; i++) {
            p[i] ^= stream2word(key, kpos);
        }

        int[] dpos = {0};
        int[] lr = {0, 0};
        // Each P pair and S-box pair is overwritten by encrypting the previous block after xoring
        // in the next two data words, so each entry depends on all before it.
        for (int i = 0; i < P_LEN; i += 2) {
            lr[0] ^= stream2word(data, dpos);
            lr[1] ^= stream2word(data, dpos);
            blfEncrypt(p, s, lr);
            p[i] = lr[0];
            p[i + 1] = lr[1];
        }
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 256; k += 2) {
                lr[0] ^= stream2word(data, dpos);
                lr[1] ^= stream2word(data, dpos);
                blfEncrypt(p, s, lr);
                s[i][k] = lr[0];
                s[i][k + 1] = lr[1];
            }
        }
    }

    /** Zero-salt (i.e. key-xor) expand. */
    private static void expand0State(int[] p, int[][] s, byte[] key) {
        int[] kpos = {0};
        for (int i = 0; i < P_LEN; i++) {
            p[i] ^= stream2word(key, kpos);
        }

        int[] lr = {0, 0};
        for (int i = 0; i < P_LEN; i += 2) {
            // Same chaining as expandState but with no data mixed in.
            blfEncrypt(p, s, lr);
            p[i] = lr[0];
            p[i + 1] = lr[1];
        }
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 256; k += 2) {
                blfEncrypt(p, s, lr);
                s[i][k] = lr[0];
                s[i][k + 1] = lr[1];
            }
        }
    }

    private static void encipher(int[] p, int[][] s, int[] cdata, int off) {
        int[] lr = {cdata[off], cdata[off + 1]};
        blfEncrypt(p, s, lr);
        cdata[off] = lr[0];
        cdata[off + 1] = lr[1];
    }

    /**
     * Blowfish encryption of a 64-bit block {@code (l, r)}.
     */
    private static void blfEncrypt(int[] p, int[][] s, int[] lr) {
        int xl = lr[0];
        int xr = lr[1];

        xl ^= p[0];
        // 16 Feistel rounds, two per pass, using P[1]..P[16]; P[0] and P[17] whiten the input and
        // output.
        for (int i = 1; i < BLF_N; i += 2) {
            xr ^= f(s, xl) ^ p[i];
            xl ^= f(s, xr) ^ p[i + 1];
        }
        xr ^= p[BLF_N + 1];

        // The final halves are swapped back as Blowfish requires.
        lr[0] = xr;
        lr[1] = xl;
    }

    private static int f(int[][] s, int x) {
        // F uses the four bytes of x, high byte first, as S-box indexes; >>> 24 keeps the top
        // index between 0 and 255.
        return ((s[0][x >>> 24] + s[1][(x >>> 16) & 0xff]) ^ s[2][(x >>> 8) & 0xff]) + s[3][x & 0xff];
    }

    /**
     * Read the next 32-bit big-endian word from the (cyclically repeating) data, updating
     * {@code currentPos[0]} so the position persists across calls.
     */
    private static int stream2word(byte[] data, int[] currentPos) {
        int temp = 0;
        int j = currentPos[0];
        for (int i = 0; i < 4; i++, j++) {
            // Wraps to the start, so short keys or salts repeat; a 3-byte input gives words
            // spanning the wrap.
            if (j >= data.length) {
                j = 0;
            }
            temp = (temp << 8) | (data[j] & 0xff);
        }
        currentPos[0] = j;
        return temp;
    }

    private static MessageDigest sha512() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 not available", e);
        }
    }

    private static byte[] sha512(MessageDigest md, byte[] data) {
        // The shared digest is reset first so no earlier partial input leaks into this hash.
        md.reset();
        return md.digest(data);
    }
}
