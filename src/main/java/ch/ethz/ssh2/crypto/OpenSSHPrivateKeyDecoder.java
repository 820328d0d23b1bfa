package ch.ethz.ssh2.crypto;

import ch.ethz.ssh2.crypto.cipher.AES;
import ch.ethz.ssh2.crypto.cipher.BCryptPbkdf;
import ch.ethz.ssh2.crypto.cipher.CTRMode;
import ch.ethz.ssh2.packets.TypesReader;
import ch.ethz.ssh2.signature.Ed25519PrivateKey;
import ch.ethz.ssh2.util.StringEncoder;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decoder for OpenSSH's native private key file format ({@code openssh-key-v1}).
 * <p>
 * Supports unencrypted keys (cipher/kdf {@code none}) and passphrase-protected
 * keys using the cipher {@code aes256-ctr} and the KDF {@code bcrypt}.
 * Only ed25519 private keys are supported.
 * </p>
 */
public final class OpenSSHPrivateKeyDecoder {

    private static final byte[] AUTH_MAGIC = StringEncoder.GetBytes("openssh-key-v1\0");
    private static final String ED25519 = "ssh-ed25519";
    private static final int AES256_KEY_LEN = 32;
    private static final int AES256_IV_LEN = 16;
    /** Upper bound on accepted bcrypt-pbkdf rounds. */
    private static final int MAX_KDF_ROUNDS = 1024;

    private OpenSSHPrivateKeyDecoder() {
    }

    /**
     * Decode an OpenSSH private key file.
     *
     * @param data     the complete contents of the private key file
     * @param password passphrase, or {@code null}/empty if the key is unencrypted
     * @return the decoded ed25519 private key
     * @throws IOException if the data is malformed, uses an unsupported algorithm or cipher,
     *                     or the passphrase is wrong
     */
    public static Ed25519PrivateKey decode(byte[] data, String password) throws IOException {
        // The magic includes its trailing NUL byte, so a file holding just the text without the
        // terminator is rejected.
        if (data.length < AUTH_MAGIC.length) {
            throw new IOException("Invalid OpenSSH key: too short");
        }
        for (int i = 0; i < AUTH_MAGIC.length; i++) {
            if (data[i] != AUTH_MAGIC[i]) {
                throw new IOException("Invalid OpenSSH key: bad magic");
            }
        }

        // Parsing starts right after the magic; all following fields are SSH-style length-prefixed
        // strings and big-endian uint32s.
        TypesReader tr = new TypesReader(data, AUTH_MAGIC.length);

        String cipherName = tr.readString();
        String kdfName = tr.readString();
        byte[] kdfOptions = tr.readByteString();
        int numKeys = tr.readUINT32();
        // Only single-key files are accepted, so the public blob and private section below belong
        // to that one key.
        if (numKeys != 1) {
            throw new IOException("Unsupported OpenSSH key: expected 1 key, got " + numKeys);
        }
        @SuppressWarnings("unused")
        byte[] publicBlob = tr.readByteString();
        byte[] privateSection = tr.readByteString();

        byte[] plain = decryptPrivateSection(cipherName, kdfName, kdfOptions, privateSection, password);

        // The plaintext holds the secret seed, so it is zeroed whether parsing succeeds or throws.
        try {
            return parsePrivateSection(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** Decrypt the (possibly encrypted) private section, returning plaintext bytes. */
    private static byte[] decryptPrivateSection(String cipherName, String kdfName, byte[] kdfOptions,
                                                byte[] privateSection, String password) throws IOException {
        // Unencrypted keys need both cipher and kdf to be none; the copy lets the caller zero it
        // without touching the input.
        if ("none".equals(cipherName) && "none".equals(kdfName)) {
            return privateSection.clone();
        }

        if (!"aes256-ctr".equals(cipherName) || !"bcrypt".equals(kdfName)) {
            throw new IOException("Unsupported OpenSSH key encryption: cipher=" + cipherName
                    + ", kdf=" + kdfName);
        }
        // A null or empty passphrase is refused here, before any derivation.
        if (password == null || password.isEmpty()) {
            throw new IOException("OpenSSH key is encrypted, but no passphrase was specified");
        }

        TypesReader optsReader = new TypesReader(kdfOptions);
        byte[] salt = optsReader.readByteString();
        int rounds = optsReader.readUINT32();
        // The kdf options must be exactly salt then rounds; any extra bytes mean the blob is
        // malformed.
        if (optsReader.remain() != 0) {
            throw new IOException("Invalid OpenSSH key: trailing bytes in kdf options");
        }
        if (salt.length == 0) {
            throw new IOException("Invalid OpenSSH key: empty kdf salt");
        }
        // Reject 0, negative and too large round counts; the value is reported as unsigned.
        if (rounds < 1 || rounds > MAX_KDF_ROUNDS) {
            throw new IOException("Invalid OpenSSH key: unsupported kdf rounds " + (rounds & 0xFFFFFFFFL));
        }

        // aes256-ctr: 32-byte key followed by a 16-byte initial counter, from one bcrypt-pbkdf derivation.
        byte[] keyIv;
        byte[] passwordBytes = StringEncoder.GetBytes(password);
        try {
            // One derivation yields 48 bytes: bytes 0..31 become the AES key and 32..47 the
            // initial counter.
            keyIv = BCryptPbkdf.derive(passwordBytes, salt, rounds, AES256_KEY_LEN + AES256_IV_LEN);
        } finally {
            Arrays.fill(passwordBytes, (byte) 0);
        }
        byte[] key = new byte[AES256_KEY_LEN];
        byte[] iv = new byte[AES256_IV_LEN];
        System.arraycopy(keyIv, 0, key, 0, AES256_KEY_LEN);
        System.arraycopy(keyIv, AES256_KEY_LEN, iv, 0, AES256_IV_LEN);
        Arrays.fill(keyIv, (byte) 0);

        // Decryption works on whole 16-byte blocks, so a partial trailing block is rejected
        // instead of being dropped.
        if (privateSection.length % 16 != 0) {
            throw new IOException("Invalid OpenSSH key: encrypted section not a multiple of the block size");
        }

        AES aes = new AES();
        // The key is zeroed right after init, so init must be done before the fill.
        aes.init(true, key);
        Arrays.fill(key, (byte) 0);
        CTRMode ctr = new CTRMode(aes, iv, true);

        byte[] plain = new byte[privateSection.length];
        for (int off = 0; off < privateSection.length; off += 16) {
            ctr.transformBlock(privateSection, off, plain, off);
        }
        return plain;
    }

    /** Parse the (decrypted) private section into an ed25519 private key. */
    private static Ed25519PrivateKey parsePrivateSection(byte[] plain) throws IOException {
        TypesReader tr = new TypesReader(plain);

        // Two equal random words open the section; with a wrong passphrase they decrypt to
        // different values, which gives a cheap check.
        int checkInt1 = tr.readUINT32();
        int checkInt2 = tr.readUINT32();
        if (checkInt1 != checkInt2) {
            throw new IOException("OpenSSH key checkint mismatch (wrong passphrase?)");
        }

        String keyType = tr.readString();
        if (!ED25519.equals(keyType)) {
            throw new IOException("Unsupported OpenSSH private key type: " + keyType);
        }

        byte[] pub = tr.readByteString();
        byte[] priv = tr.readByteString();
        @SuppressWarnings("unused")
        byte[] comment = tr.readByteString();

        if (pub.length != 32) {
            throw new IOException("Invalid ed25519 public key length: " + pub.length);
        }
        // Sizes are checked before slicing so the copy of bytes 32..63 below cannot run past the
        // end.
        if (priv.length != 64) {
            throw new IOException("Invalid ed25519 private key length: " + priv.length);
        }
        // priv = seed(32) || public(32)
        if (!Arrays.equals(pub, Arrays.copyOfRange(priv, 32, 64))) {
            throw new IOException("OpenSSH key public/private mismatch");
        }

        // The remaining bytes must be the padding 1,2,3,... (mod 256)
        int pad = 1;
        // Padding bytes count 1,2,3,...; e.g. three pad bytes must be 01 02 03. Any mismatch is
        // treated as a decryption failure.
        while (tr.remain() > 0) {
            int b = tr.readByte();
            if (b != (pad & 0xFF)) {
                throw new IOException("OpenSSH key has invalid padding (wrong passphrase?)");
            }
            pad++;
        }

        byte[] seed = new byte[32];
        System.arraycopy(priv, 0, seed, 0, 32);
        Ed25519PrivateKey result = new Ed25519PrivateKey(seed, pub);
        // The seed and private blob are zeroed after the key object is built, so the key must not
        // keep these same arrays.
        Arrays.fill(seed, (byte) 0);
        Arrays.fill(priv, (byte) 0);
        return result;
    }
}
