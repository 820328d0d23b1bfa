/*
 * Decodes and encodes the SSH forms of RSA public keys and of rsa-sha2-256/512 signatures. It also
 * signs and verifies through java.security, using RSA key specs built from the key's numbers.
 * toJavaAlgo maps the host key algorithm constant to the JCA signature name.
 * encodeSSH2RSASignature takes its written name from the algorithm argument, not from the
 * signature, so that argument decides which name the peer sees. Parsing rejects trailing bytes,
 * and most failures, unexpected runtime ones included, are wrapped in IOException.
 */
package ch.ethz.ssh2.signature;

import ch.ethz.ssh2.Constants;
import ch.ethz.ssh2.log.Logger;
import ch.ethz.ssh2.packets.TypesReader;
import ch.ethz.ssh2.packets.TypesWriter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Verify RSA / SHA 2 signatures.
 */
public class RSASHA2Verify
{
	private static final Logger log = Logger.getLogger(RSASHA2Verify.class);

	/**
	 * Reads the key name, then e and n as mpints in that order. Because everything is caught as
	 * Throwable, even the IllegalArgumentException for a wrong name reaches the caller as
	 * IOException.
	 */
	public static RSAPublicKey decodeSSH2RSAPublicKey(byte[] key) throws IOException
	{
		try
		{
			TypesReader tr = new TypesReader(key);

			String key_format = tr.readString();

			if (!key_format.equals(Constants.SSH_RSA_PUBLIC_KEY_FORMAT))
				throw new IllegalArgumentException("This is not a ssh-rsa public key");

			BigInteger e = tr.readMPINT();
			BigInteger n = tr.readMPINT();

			if (tr.remain() != 0)
				throw new IOException("Padding in RSA public key!");

			return new RSAPublicKey(e, n);
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Accepts either rsa-sha2-512 or rsa-sha2-256 but does not record which one was sent, so the
	 * algorithm passed to verifySignature has to come from elsewhere.
	 */
	public static RSASHA2Signature decodeSSH2RSASignature(byte[] signature) throws IOException
	{
		TypesReader tr = new TypesReader(signature);

		String sig_format = tr.readString();

		if (!sig_format.equals(Constants.HOST_KEY_ALGORITHM.RSA_SHA2_512.getValue()) && !sig_format.equals(Constants.HOST_KEY_ALGORITHM.RSA_SHA2_256.getValue()))
			throw new IOException("Peer sent wrong signature format");

		byte[] s = tr.readByteString();

		// An empty S is rejected; any other length is passed to the verifier unchanged.
		if (s.length == 0)
			throw new IOException("Error in RSA signature, S is empty.");

		if (log.isDebugEnabled()) {
			log.debug("Decoding rsa-sha2-XXX signature string (length: " + s.length + ")");
		}

		if (tr.remain() != 0)
			throw new IOException("Padding in RSA signature!");

		return new RSASHA2Signature(s);
	}

	public static boolean verifySignature(byte[] message, RSASHA2Signature signature, RSAPublicKey rpk, Constants.HOST_KEY_ALGORITHM algorithm) throws IOException {
		try {
			// RSAPublicKeySpec takes the modulus first and the exponent second, the reverse of the
			// SSH wire order e, n.
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(rpk.getN(), rpk.getE());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			Signature publicSignature = Signature.getInstance(toJavaAlgo(algorithm));
			publicSignature.initVerify(kf.generatePublic(keySpec));
			publicSignature.update(message);
			// verify returns false on mismatch. Exceptions from the JCA, including an unsupported
			// algorithm from toJavaAlgo, become IOException.
			return publicSignature.verify(signature.getSignature());
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Writes the ssh-rsa key blob with e before n, the order decodeSSH2RSAPublicKey reads them.
	 */
	public static byte[] encodeSSHRSAPublicKey(RSAPublicKey rpk)
	{
		TypesWriter tw = new TypesWriter();
		tw.writeString(Constants.SSH_RSA_PUBLIC_KEY_FORMAT);
		tw.writeMPInt(rpk.getE());
		tw.writeMPInt(rpk.getN());
		return tw.getBytes();
	}

	public static RSASHA2Signature generateSignature(byte[] message, RSAPrivateKey rpk, Constants.HOST_KEY_ALGORITHM algorithm) throws IOException {
		try {
			// The private key is built from n and d only, so the provider gets no CRT values to
			// work with.
			RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(rpk.getN(), rpk.getD());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			Signature privateSignature = Signature.getInstance(toJavaAlgo(algorithm));
			privateSignature.initSign(kf.generatePrivate(keySpec));
			privateSignature.update(message);
			return new RSASHA2Signature(privateSignature.sign());
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	public static byte[] encodeSSH2RSASignature(RSASHA2Signature sig, Constants.HOST_KEY_ALGORITHM algorithm)
	{
		TypesWriter tw = new TypesWriter();
		tw.writeString(algorithm.getValue());

		byte[] s = sig.getSignature();

		// Written whole: RFC 8332 wants S as long as the modulus, leading zero bytes included.
		tw.writeString(s, 0, s.length);
		return tw.getBytes();
	}

	/**
	 * Only the two RSA-SHA2 constants map to a JCA name. Any other throws IOException, which the
	 * signing and verifying methods wrap once more.
	 */
	private static String toJavaAlgo(Constants.HOST_KEY_ALGORITHM algorithm) throws IOException {
		switch (algorithm) {
			case RSA_SHA2_256:
				return "SHA256withRSA";
			case RSA_SHA2_512:
				return "SHA512withRSA";
			default:
				throw new IOException("unsupported algorithm: " + algorithm);
		}
	}
}
