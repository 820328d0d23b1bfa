package ch.ethz.ssh2.crypto.cipher;

import java.math.BigInteger;

/**
 * Blowfish's initial P-array and S-boxes: the hexadecimal digits of pi's fraction, in order.
 */
public final class BlowFish {

    private static final int P_LEN = 18;
    private static final int S_LEN = 4 * 256;
    /**
     * 18 + 1024 = 1042 words, computed once when the class loads.
     */
    private static final int[] PI_WORDS = piFractionWords(P_LEN + S_LEN);

    private BlowFish() {
    }

    /** A fresh copy on each call. */
    public static int[] getInitialP() {
        int[] p = new int[P_LEN];
        System.arraycopy(PI_WORDS, 0, p, 0, P_LEN);
        return p;
    }

    /** A fresh copy on each call. */
    public static int[][] getInitialS() {
        int[][] s = new int[4][256];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(PI_WORDS, P_LEN + 256 * i, s[i], 0, 256);
        }
        return s;
    }

    /** The first n 32-bit words of pi's fraction, from Machin's formula pi = 16 atan(1/5) - 4 atan(1/239). */
    private static int[] piFractionWords(int n) {
        // For 1042 words: 33344 bits are kept and the scale is 33408; the 64 extra bits absorb the
        // truncation of the series divisions.
        int bits = 32 * n;
        int scale = bits + 64;
        BigInteger pi = arctanInverse(5, scale).shiftLeft(4).subtract(arctanInverse(239, scale).shiftLeft(2));
        // Removes the integer part 3, then drops the extra bits.
        BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(scale)).shiftRight(scale - bits);
        int[] words = new int[n];
        for (int i = 0; i < n; i++) {
            // Word i is bits 32i to 32i+31 counted from the top of the fraction; intValue keeps
            // the low 32.
            words[i] = fraction.shiftRight(bits - 32 * (i + 1)).intValue();
        }
        return words;
    }

    /** atan(1/x) * 2^scale, from its series 1/x - 1/(3 x^3) + 1/(5 x^5) - ... */
    private static BigInteger arctanInverse(int x, int scale) {
        BigInteger x2 = BigInteger.valueOf((long) x * x);
        BigInteger power = BigInteger.ONE.shiftLeft(scale).divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        // Stops once the power has shrunk to zero; terms alternate, subtracting for odd k.
        for (int k = 1; power.signum() != 0; k++) {
            power = power.divide(x2);
            BigInteger term = power.divide(BigInteger.valueOf(2L * k + 1));
            sum = (k % 2 == 0) ? sum.add(term) : sum.subtract(term);
        }
        return sum;
    }
}
