package ch.ethz.ssh2.crypto.curve25519;

import ch.ethz.ssh2.crypto.digest.HashForSSH2Types;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Holds one X25519 exchange. Call clientInit first, then setServerPublic, then getKBigInt or
 * calculateH; each later step throws if its input is not set.
 */
public class Curve25519Exchange
{
	private KeyPair keyPair;
	private byte[] sharedSecret;
	private byte[] serverRawPublic;
	private byte[] clientRawPublic;

    // SubjectPublicKeyInfo prefix for X25519 (X.509 public key, 44 bytes total)
    // Bytes: 30 2a 30 05 06 03 2b 65 6e 03 21 00 ...
    private static final byte[] X25519_X509_PREFIX = new byte[] {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00
    };

    static {
        // Registers Bouncy Castle only when it is missing; any load failure is swallowed, so a
        // missing provider only surfaces later as IllegalStateException.
        if (Security.getProvider("BC") == null) {
            try {
                Class<?> bcProvClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                Provider bcProv = (Provider) bcProvClass.getDeclaredConstructor().newInstance();
                Security.addProvider(bcProv);
            } catch (Throwable ignore) {
                // ignore; will fall back to default providers
            }
        }
    }

	/**
	 * Generate a new public value which the client should send to the server.
	 *
	 * @param rnd instance of underlying SecureRandom
	 */
	public void clientInit(SecureRandom rnd)
	{
        KeyPairGenerator kpg = null;
        try {
            // Try default providers first
            kpg = KeyPairGenerator.getInstance("X25519");
        } catch (NoSuchAlgorithmException ignore) {
        }
        if (kpg == null) {
            try {
                // Try Bouncy Castle explicitly if available
                kpg = KeyPairGenerator.getInstance("X25519", "BC");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException("No X25519 KeyPairGenerator available. Add BouncyCastle (bcprov) to classpath.", e);
            }
        }

		// With a null rnd, or if initialize rejects the parameters, the generator keeps its
		// default randomness.
		if (rnd != null) {
			try {
				kpg.initialize(255, rnd);
			} catch (Exception e) {
				// ignore, use default initialization if supported
			}
		}

		keyPair = kpg.generateKeyPair();
		// Stores only the 32 raw key bytes; the 12-byte prefix is stripped so the exchange hash
		// uses the bare public value.
		clientRawPublic = extractRawFromEncoded(keyPair.getPublic().getEncoded());
	}

    private static byte[] extractRawFromEncoded(byte[] encoded)
    {
        // Accepts only the 44-byte form (12-byte prefix plus 32 key bytes); any other provider
        // encoding is rejected, not parsed.
        if (encoded.length != X25519_X509_PREFIX.length + 32) {
            throw new IllegalStateException("Unexpected X25519 encoded key length: " + encoded.length);
        }
        for (int i = 0; i < X25519_X509_PREFIX.length; i++) {
            if (encoded[i] != X25519_X509_PREFIX[i]) {
                throw new IllegalStateException("Unexpected X25519 encoded key prefix");
            }
        }
        byte[] raw = new byte[32];
        System.arraycopy(encoded, X25519_X509_PREFIX.length, raw, 0, 32);
        return raw;
    }
	
	/**
	 * Get the public value. Should be called after {@link #clientInit(SecureRandom)}.
	 *
	 * @return public value
	 */
	public byte[] getClientPublic()
	{
		if (clientRawPublic == null) {
			throw new IllegalStateException("Not initialized");
		}
		return clientRawPublic.clone();
	}
	
	/**
	 * Set the peer's public value.
	 *
	 * @param serverRawPublic peer's public value
	 */
	public void setServerPublic(byte[] serverRawPublic)
	{
		// A null argument throws NullPointerException before any state changes.
		if (serverRawPublic.length != 32) {
			throw new IllegalArgumentException("Server public key must be 32 bytes");
		}
		// Cloned so later changes to the caller's array cannot alter the value hashed in
		// calculateH.
		this.serverRawPublic = serverRawPublic.clone();

		try {
            // Rebuilds the 44-byte X.509 form by prepending the prefix, the reverse of
            // extractRawFromEncoded.
            byte[] encoded = new byte[X25519_X509_PREFIX.length + 32];
            System.arraycopy(X25519_X509_PREFIX, 0, encoded, 0, X25519_X509_PREFIX.length);
            System.arraycopy(serverRawPublic, 0, encoded, X25519_X509_PREFIX.length, 32);
            KeyFactory kf = null;
            try {
                kf = KeyFactory.getInstance("X25519");
            } catch (GeneralSecurityException ignore) {
            }
            if (kf == null) {
                try {
                    kf = KeyFactory.getInstance("X25519", "BC");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("No X25519 KeyFactory available. Add BouncyCastle (bcprov) to classpath.", e);
                }
            }
            PublicKey serverPk = kf.generatePublic(new X509EncodedKeySpec(encoded));

            KeyAgreement ka = null;
            try {
                ka = KeyAgreement.getInstance("X25519");
            } catch (GeneralSecurityException ignore) {
            }
            if (ka == null) {
                try {
                    ka = KeyAgreement.getInstance("X25519", "BC");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("No X25519 KeyAgreement available. Add BouncyCastle (bcprov) to classpath.", e);
                }
            }
			// Needs the key pair from clientInit; without it keyPair is null and this throws
			// NullPointerException.
			ka.init(keyPair.getPrivate());
			ka.doPhase(serverPk, true);
			sharedSecret = ka.generateSecret();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to compute shared secret", e);
		}
	}
	
	/**
	 * Return the shared secret K as a BigInteger. Only call after setting the server's public.
	 *
	 * @return shared secret K
	 */
	public BigInteger getKBigInt()
	{
		// With sign 1, a secret whose first byte is 0x80 still gives a positive K, not a negative
		// one.
		if (sharedSecret == null) {
			throw new IllegalStateException("Server public not set");
		}
		// Interpret the raw shared secret as big-endian unsigned
		return new BigInteger(1, sharedSecret);
	}
	
	/**
	 * Calculate the SSH2-style hash H. Only call after setting the server's public.
	 *
	 * @return H, the exchange hash
	 */
	public byte[] calculateH(byte[] clientVersion, byte[] serverVersion, byte[] clientKexPayload,
							 byte[] serverKexPayload, byte[] hostKey)
	{
		if (sharedSecret == null) {
			throw new IllegalStateException("Shared secret not available");
		}
		// Both sides must feed these fields in this exact order, with K last; any reordering
		// yields a different H.
		HashForSSH2Types hash = new HashForSSH2Types("SHA-256");
		hash.updateByteString(clientVersion);
		hash.updateByteString(serverVersion);
		hash.updateByteString(clientKexPayload);
		hash.updateByteString(serverKexPayload);
		hash.updateByteString(hostKey);
		hash.updateByteString(getClientPublic());
		hash.updateByteString(serverRawPublic);
		hash.updateBigInt(getKBigInt());
		return hash.getDigest();
	}
}
