/*
 * Runs ssh-keygen to make ed25519 keys in a temporary folder, strips the PEM armor, and hands the
 * raw openssh-key-v1 bytes to OpenSSHPrivateKeyDecoder. The decoded key's public half must encode
 * to exactly the blob in the .pub file that ssh-keygen writes next to it. That key then signs a
 * message, and the signature goes through the SSH encoding and back before it is verified. Both
 * tests need ssh-keygen on the PATH.
 */
package ch.ethz.ssh2.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.ethz.ssh2.signature.Ed25519PrivateKey;
import ch.ethz.ssh2.signature.Ed25519PublicKey;
import ch.ethz.ssh2.signature.Ed25519Verify;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Decodes ed25519 keys that ssh-keygen makes, and signs and verifies with them.
 */
public class OpenSSHPrivateKeyDecoderTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void decodesUnencryptedKeyAndSignsWithIt() throws Exception
    {
        // An empty passphrase makes ssh-keygen write the key unencrypted, so decode is given null
        // for the passphrase.
        File key = sshKeygen("");
        Ed25519PrivateKey privateKey = OpenSSHPrivateKeyDecoder.decode(Files.readAllBytes(key.toPath()), null);
        byte[] publicBlob = publicKeyBlob(key);
        // Comparing against ssh-keygen's own .pub blob ties the decoder to real output rather than
        // to the library's encoder alone.
        assertArrayEquals(publicBlob, Ed25519Verify.encodeSSHEd25519PublicKey(privateKey.getPublicKey()));

        byte[] message = "exchange hash".getBytes(StandardCharsets.UTF_8);
        // The signature is wrapped as an SSH blob and unwrapped again, so the encode and decode
        // methods are exercised as a pair.
        byte[] signatureBlob = Ed25519Verify.encodeSSHEd25519Signature(Ed25519Verify.generateSignature(message, privateKey));
        byte[] signature = Ed25519Verify.decodeSSHEd25519Signature(signatureBlob);
        Ed25519PublicKey publicKey = Ed25519Verify.decodeSSHEd25519PublicKey(publicBlob);
        assertTrue(Ed25519Verify.verifySignature(message, signature, publicKey));
        // Changing a single byte of the message must make the same signature fail.
        message[0]++;
        assertFalse(Ed25519Verify.verifySignature(message, signature, publicKey));
    }

    @Test
    public void decodesPassphraseProtectedKey() throws Exception
    {
        File key = sshKeygen("pass phrase");
        byte[] data = Files.readAllBytes(key.toPath());
        Ed25519PrivateKey privateKey = OpenSSHPrivateKeyDecoder.decode(data, "pass phrase");
        assertArrayEquals(publicKeyBlob(key), Ed25519Verify.encodeSSHEd25519PublicKey(privateKey.getPublicKey()));

        // Both a different passphrase and no passphrase at all must fail on the encrypted file.
        assertThrows(IOException.class, () -> OpenSSHPrivateKeyDecoder.decode(data, "wrong phrase"));
        assertThrows(IOException.class, () -> OpenSSHPrivateKeyDecoder.decode(data, null));
    }

    /** Makes a key and returns its file, unarmored to the openssh-key-v1 bytes. */
    private File sshKeygen(String passphrase) throws Exception
    {
        File key = new File(dir.getRoot(), "id_ed25519");
        Process p = new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", passphrase, "-f", key.getPath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        // The regex drops the BEGIN and END lines and every whitespace character, leaving plain
        // base64 that is decoded and written back over the file.
        String pem = Files.readString(key.toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
        Files.write(key.toPath(), Base64.getDecoder().decode(pem));
        return key;
    }

    private static byte[] publicKeyBlob(File key) throws IOException
    {
        // A .pub line has the form type, base64 blob, comment, separated by spaces, so the second
        // field is the key blob.
        return Base64.getDecoder().decode(Files.readString(new File(key.getPath() + ".pub").toPath()).split(" ")[1]);
    }
}
