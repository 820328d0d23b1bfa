/*
 * Generates an RSA key pair with the JDK, turns it into the library's RSA key types, and signs
 * with both rsa-sha2-256 and rsa-sha2-512. Each signature is encoded to an SSH blob and decoded
 * again, then verified against a public key that also went through the SSH key encoding. The
 * second test expects an ed25519 signature blob to be refused by the RSA signature decoder.
 */
package ch.ethz.ssh2.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.ethz.ssh2.Constants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class RSASHA2VerifyTest
{
	@Test
	public void signsAndVerifiesBothRsaSha2Algorithms() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		java.security.interfaces.RSAPublicKey jdkPublic = (java.security.interfaces.RSAPublicKey) kp.getPublic();
		// The private key is built from only the private exponent and the modulus.
		RSAPrivateKey privateKey = new RSAPrivateKey(((java.security.interfaces.RSAPrivateKey) kp.getPrivate()).getPrivateExponent(), jdkPublic.getModulus());
		byte[] keyBlob = RSASHA2Verify.encodeSSHRSAPublicKey(new RSAPublicKey(jdkPublic.getPublicExponent(), jdkPublic.getModulus()));
		RSAPublicKey publicKey = RSASHA2Verify.decodeSSH2RSAPublicKey(keyBlob);
		// The counter keeps running across both algorithms, so every attempt signs a different
		// message.
		int i = 0;

		for (String name : new String[] { "rsa-sha2-256", "rsa-sha2-512" })
		{
			// fromValue must map the name back to a value that reads the same, as the next
			// assertion checks.
			Constants.HOST_KEY_ALGORITHM algorithm = Constants.HOST_KEY_ALGORITHM.fromValue(name);
			assertEquals(name, algorithm.getValue());
			// Messages are signed until a signature starts with a zero byte, which must verify too.
			byte[] raw;
			RSASHA2Signature signature;
			do
			{
				byte[] message = ("exchange hash " + i++).getBytes(StandardCharsets.UTF_8);
				RSASHA2Signature generated = RSASHA2Verify.generateSignature(message, privateKey, algorithm);
				raw = generated.getSignature();
				signature = RSASHA2Verify.decodeSSH2RSASignature(RSASHA2Verify.encodeSSH2RSASignature(generated, algorithm));
				assertTrue(RSASHA2Verify.verifySignature(message, signature, publicKey, algorithm));
			}
			while (raw[0] != 0);
			// The last signature, one with a leading zero byte, must still fail for a different
			// message.
			assertFalse(RSASHA2Verify.verifySignature("other".getBytes(StandardCharsets.UTF_8), signature, publicKey, algorithm));
		}
	}

	@Test
	public void refusesSignatureOfAnotherFormat()
	{
		// Sixty-four zero bytes are enough here, since only the blob's format is meant to be
		// refused.
		byte[] ed25519Blob = Ed25519Verify.encodeSSHEd25519Signature(new byte[64]);
		assertThrows(IOException.class, () -> RSASHA2Verify.decodeSSH2RSASignature(ed25519Blob));
	}
}
