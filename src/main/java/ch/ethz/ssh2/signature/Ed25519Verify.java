/*
 * Converts Ed25519 keys and signatures between the SSH wire form (the name "ssh-ed25519" followed
 * by one byte string) and what the Java security API accepts, then signs or verifies with
 * java.security.Signature. A raw 32-byte key becomes a Java key by prepending a fixed DER header,
 * X.509 for public keys and PKCS#8 for private ones, and decoding it with a KeyFactory. Signature
 * and KeyFactory are first requested by the name Ed25519 from the default providers, then from the
 * provider named BC. Failures from the security API surface as IOException.
 */
package ch.ethz.ssh2.signature;

import ch.ethz.ssh2.log.Logger;
import ch.ethz.ssh2.packets.TypesReader;
import ch.ethz.ssh2.packets.TypesWriter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Verify and generate EdDsa signatures.
 */
public class Ed25519Verify
{
	private static final Logger log = Logger.getLogger(Ed25519Verify.class);

	public static final String ED25519_FORMAT = "ssh-ed25519";

	private static final byte[] ED25519_X509_PREFIX =
		{
			0x30, 0x2a, // Sequence + len 42
			0x30, 0x05, // Sequence + len 5
			0x06, 0x03, // OID + len 3
			0x2b, 0x65, 0x70, // OID 1.3.101.112
			0x03, 0x21, 0x00, // BIT STRING
		};

	private static final byte[] ED25519_PKCS8_PREFIX =
		{
			0x30, 0x2e, // Sequence + len 46
			0x02, 0x01, 0x00, // Integer(0)
			0x30, 0x05, // Sequence
			0x06, 0x03, // OID
			0x2b, 0x65, 0x70, // OID 1.3.101.112
			0x04, 0x22, // Octet String + len 34
			0x04, 0x20, // Octet String + len 32
		};


	/**
	 * Parses an SSH public key blob: the name must equal ED25519_FORMAT, followed by a 32-byte
	 * value and nothing else. A wrong name throws IllegalArgumentException, not IOException, so a
	 * caller catching only IOException will not intercept it.
	 */
	public static Ed25519PublicKey decodeSSHEd25519PublicKey(byte[] key) throws IOException
	{
		TypesReader tr = new TypesReader(key);

		String key_format = tr.readString();
		if (!key_format.equals(ED25519_FORMAT))
			throw new IllegalArgumentException("This is not an " + ED25519_FORMAT + " public key");

		byte[] a = tr.readByteString();

		if (a.length != 32)
			throw new IOException("Invalid " + ED25519_FORMAT + " public key length: " + a.length);

		if (tr.remain() != 0)
			throw new IOException("Padding in " + ED25519_FORMAT + " public key!");

		return new Ed25519PublicKey(a);
	}

	public static byte[] encodeSSHEd25519PublicKey(Ed25519PublicKey pk)
	{
		TypesWriter tw = new TypesWriter();
		tw.writeString(ED25519_FORMAT);
		byte[] a = pk.getA();
		tw.writeString(a, 0, a.length);
		return tw.getBytes();
	}

	/**
	 * Unwraps an SSH signature blob into the raw 64-byte Ed25519 signature. A wrong name, a wrong
	 * length or trailing bytes each throw IOException.
	 */
	public static byte[] decodeSSHEd25519Signature(byte[] signature) throws IOException
	{
		TypesReader tr = new TypesReader(signature);

		String sig_format = tr.readString();

		if (!sig_format.equals(ED25519_FORMAT))
			throw new IOException("Peer sent wrong signature format");

		byte[] sig = tr.readByteString();

		if (sig.length != 64)
			throw new IOException("Invalid " + ED25519_FORMAT + " signature length: " + sig.length);

		if (tr.remain() != 0)
			throw new IOException("Padding in " + ED25519_FORMAT + " signature!");

		return sig;
	}

	/**
	 * Wraps a raw signature in the SSH form without checking its length; decodeSSHEd25519Signature
	 * reverses this.
	 */
	public static byte[] encodeSSHEd25519Signature(byte[] sig)
	{
		TypesWriter tw = new TypesWriter();
		tw.writeString(ED25519_FORMAT);
		tw.writeString(sig, 0, sig.length);
		return tw.getBytes();
	}

	/**
	 * Returns false when the signature does not match. Exceptions from the key factory or
	 * signature engine are rethrown as IOException instead.
	 */
	public static boolean verifySignature(byte[] message, byte[] sig, Ed25519PublicKey pk) throws IOException
	{
		try
		{
			Signature s = getSignature();
			s.initVerify(toJavaPublicKey(pk.getA()));
			s.update(message);
			return s.verify(sig);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	public static byte[] generateSignature(byte[] message, Ed25519PrivateKey pk) throws IOException
	{
		// getSeed returns a copy, so zeroing it in the finally block clears only this local array
		// and leaves the key object usable for later signatures.
		byte[] seed = pk.getSeed();
		try
		{
			Signature s = getSignature();
			s.initSign(toJavaPrivateKey(seed));
			s.update(message);
			return s.sign();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
		finally
		{
			Arrays.fill(seed, (byte)0);
		}
	}

	/**
	 * If no default provider offers Ed25519, the BC provider is asked by name; a failure there
	 * propagates to the caller.
	 */
	private static Signature getSignature() throws GeneralSecurityException
	{
		try
		{
			return Signature.getInstance("Ed25519");
		}
		catch (GeneralSecurityException e)
		{
			// Fallback to BouncyCastle
			return Signature.getInstance("Ed25519", "BC");
		}
	}

	private static KeyFactory getKeyFactory() throws GeneralSecurityException
	{
		try
		{
			return KeyFactory.getInstance("Ed25519");
		}
		catch (GeneralSecurityException e)
		{
			// Fallback to BouncyCastle
			return KeyFactory.getInstance("Ed25519", "BC");
		}
	}

	/**
	 * Appends exactly 32 bytes of a after the header; a shorter array would make arraycopy throw.
	 */
	private static PublicKey toJavaPublicKey(byte[] a) throws GeneralSecurityException
	{
		byte[] encoded = new byte[ED25519_X509_PREFIX.length + 32];
		System.arraycopy(ED25519_X509_PREFIX, 0, encoded, 0, ED25519_X509_PREFIX.length);
		System.arraycopy(a, 0, encoded, ED25519_X509_PREFIX.length, 32);
		return getKeyFactory().generatePublic(new X509EncodedKeySpec(encoded));
	}

	/**
	 * The PKCS#8 buffer holds the seed in plain form, so it is zeroed after generatePrivate
	 * returns or throws.
	 */
	private static PrivateKey toJavaPrivateKey(byte[] seed) throws GeneralSecurityException
	{
		byte[] encoded = new byte[ED25519_PKCS8_PREFIX.length + 32];
		System.arraycopy(ED25519_PKCS8_PREFIX, 0, encoded, 0, ED25519_PKCS8_PREFIX.length);
		System.arraycopy(seed, 0, encoded, ED25519_PKCS8_PREFIX.length, 32);
		try
		{
			return getKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(encoded));
		}
		finally
		{
			Arrays.fill(encoded, (byte)0);
		}
	}
}
