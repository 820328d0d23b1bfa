/*
 * Runs the client's curve25519 key exchange on messages that the transport's receiver thread hands
 * in. initiateKEX sends the client's KEXINIT and keeps its exact bytes. The server's KEXINIT
 * triggers negotiation and the ECDH init. The ECDH reply yields the exchange hash H, which is
 * checked against the host key signature and the caller's verifier before six keys are derived and
 * the send side switches. The server's NEWKEYS then switches the receive side and marks the
 * exchange finished.
 */
package ch.ethz.ssh2.transport;

import ch.ethz.ssh2.Constants;
import ch.ethz.ssh2.DHGexParameters;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.crypto.CryptoWishList;
import ch.ethz.ssh2.crypto.cipher.AES;
import ch.ethz.ssh2.crypto.cipher.CTRMode;
import ch.ethz.ssh2.crypto.curve25519.Curve25519Exchange;
import ch.ethz.ssh2.crypto.digest.HMAC;
import ch.ethz.ssh2.crypto.digest.HashForSSH2Types;
import ch.ethz.ssh2.crypto.digest.SHA2;
import ch.ethz.ssh2.packets.PacketKexCurve25519Init;
import ch.ethz.ssh2.packets.PacketKexCurve25519Reply;
import ch.ethz.ssh2.packets.TypesReader;
import ch.ethz.ssh2.packets.TypesWriter;
import ch.ethz.ssh2.signature.Ed25519PrivateKey;
import ch.ethz.ssh2.signature.Ed25519Verify;
import ch.ethz.ssh2.signature.RSAPrivateKey;
import ch.ethz.ssh2.signature.RSASHA2Verify;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * The client side of the curve25519-sha256 key exchange (RFC 8731).
 */
public class ClientKexManager extends KexManager
{
    private static final int SSH_MSG_KEXINIT = 20;
    private static final int SSH_MSG_NEWKEYS = 21;
    private static final int SSH_MSG_KEX_ECDH_REPLY = 31;

    private final ClientTransportManager tm;
    private final ClientServerHello csh;
    private final CryptoWishList cwl;
    private final String hostname;
    private final int port;
    private final ServerHostKeyVerifier verifier;
    private final SecureRandom rnd;

    /**
     * The exact KEXINIT bytes sent and received, type byte included, because the exchange hash
     * covers them verbatim.
     */
    private byte[] clientKexPayload;
    private byte[] serverKexPayload;
    private String hostKeyAlgorithm;
    private String encryptionC2S;
    private String encryptionS2C;
    private Curve25519Exchange exchange;
    /**
     * Holds the H of the first exchange; later exchanges keep it, and deriveKey reads it.
     */
    private byte[] sessionId;
    /**
     * Derived when the ECDH reply arrives, but taken into use only when the server's NEWKEYS
     * arrives.
     */
    private CTRMode recvCipher;
    private HMAC recvMac;

    public ClientKexManager(ClientTransportManager tm, ClientServerHello csh, CryptoWishList cwl, String hostname,
            int port, ServerHostKeyVerifier verifier, SecureRandom rnd)
    {
        this.tm = tm;
        this.csh = csh;
        this.cwl = cwl;
        this.hostname = hostname;
        this.port = port;
        this.verifier = verifier;
        this.rnd = rnd;
    }

    @Override
    public void initiateKEX(CryptoWishList cwl, DHGexParameters dhgex, RSAPrivateKey rsaHostKey,
            Ed25519PrivateKey ed25519HostKey) throws IOException
    {
        // The cookie is 16 random bytes, which negotiate skips at offset 17 together with the type
        // byte.
        byte[] cookie = new byte[16];
        rnd.nextBytes(cookie);

        TypesWriter tw = new TypesWriter();
        tw.writeByte(SSH_MSG_KEXINIT);
        tw.writeBytes(cookie);
        tw.writeString(String.join(",", cwl.kexAlgorithms));
        tw.writeString(String.join(",", cwl.serverHostKeyAlgorithms));
        for (String[] list : new String[][] { cwl.encryptionAlgorithms, cwl.macAlgorithms, cwl.compressionAlgorithms })
        {
            // once for each direction
            tw.writeString(String.join(",", list));
            tw.writeString(String.join(",", list));
        }
        // Empty language lists for both directions, then first_kex_packet_follows set to false and
        // the reserved zero word.
        tw.writeString("");
        tw.writeString("");
        tw.writeByte(0);
        tw.writeUINT32(0);
        clientKexPayload = tw.getBytes();
        tm.sendMessage(clientKexPayload);
    }

    @Override
    public void handleMessage(byte[] msg) throws IOException
    {
        switch (msg[0] & 0xff)
        {
            case SSH_MSG_KEXINIT:
                serverKexPayload = msg;
                // Negotiation throws IOException if any list has no common algorithm; only after
                // it succeeds is the curve25519 key pair made and its public key sent.
                negotiate(msg);
                exchange = new Curve25519Exchange();
                exchange.clientInit(rnd);
                tm.sendMessage(new PacketKexCurve25519Init(exchange.getClientPublic()).getPayload());
                break;
            case SSH_MSG_KEX_ECDH_REPLY:
                handleReply(new PacketKexCurve25519Reply(msg, 0, msg.length));
                break;
            case SSH_MSG_NEWKEYS:
                // Switching here, on the receiver thread, means the very next packet is read with
                // the new keys, as RFC 4253 requires after NEWKEYS.
                tm.tc.changeRecvCipher(recvCipher, recvMac);
                tm.kexFinished();
                break;
            default:
                // Any other message from 20 to 49 ends the connection, because the receive loop
                // turns this exception into a close.
                throw new IOException("Unexpected key exchange message " + (msg[0] & 0xff));
        }
    }

    /** Each list takes the first client algorithm that the server also names (RFC 4253 section 7.1). */
    private void negotiate(byte[] msg) throws IOException
    {
        // Offset 17 skips the type byte and the 16-byte cookie; the name-lists then follow in
        // KEXINIT order.
        TypesReader tr = new TypesReader(msg, 17);
        choose("kex", cwl.kexAlgorithms, tr.readString());
        hostKeyAlgorithm = choose("server host key", cwl.serverHostKeyAlgorithms, tr.readString());
        encryptionC2S = choose("encryption client to server", cwl.encryptionAlgorithms, tr.readString());
        encryptionS2C = choose("encryption server to client", cwl.encryptionAlgorithms, tr.readString());
        choose("mac client to server", cwl.macAlgorithms, tr.readString());
        choose("mac server to client", cwl.macAlgorithms, tr.readString());
        choose("compression client to server", cwl.compressionAlgorithms, tr.readString());
        choose("compression server to client", cwl.compressionAlgorithms, tr.readString());
    }

    private static String choose(String listName, String[] client, String server) throws IOException
    {
        // Say the client list is aes256-ctr, aes192-ctr, aes128-ctr and the server offers
        // "aes128-ctr,aes256-ctr": aes256-ctr wins, because the client's order decides. An empty
        // server list matches nothing and throws.
        List<String> offered = Arrays.asList(server.split(","));
        for (String algorithm : client)
            if (offered.contains(algorithm))
                return algorithm;
        throw new IOException("No common " + listName + " algorithm (server offers: " + server + ")");
    }

    private void handleReply(PacketKexCurve25519Reply reply) throws IOException
    {
        exchange.setServerPublic(reply.getServerPublicKey());
        byte[] hostKey = reply.getHostKey();
        byte[] h = exchange.calculateH(csh.getClientString(), csh.getServerString(), clientKexPayload,
                serverKexPayload, hostKey);

        // The signature over H is checked before the caller's verifier sees the key, so the
        // verifier is only asked about a key whose holder signed this exchange.
        if (!verifySignature(h, hostKey, reply.getSignature()))
            throw new IOException("The server's host key signature is invalid.");

        boolean accepted;
        try
        {
            // Any exception from the verifier is wrapped, so the receiver thread closes the
            // connection with it as the cause.
            accepted = verifier.verifyServerHostKey(hostname, port, hostKeyAlgorithm, hostKey);
        }
        catch (Exception e)
        {
            throw new IOException("The server host key verifier failed.", e);
        }
        if (!accepted)
            throw new IOException("The server host key was not accepted by the verifier.");

        // Must come before deriveKey, which hashes sessionId. On later exchanges the first H stays
        // the session id.
        if (sessionId == null)
            sessionId = h;

        BigInteger k = exchange.getKBigInt();
        // Letters follow RFC 4253 section 7.2: A and B give the IVs, C and D the encryption keys,
        // and E and F the MAC keys. In each pair, client-to-server comes first.
        CTRMode sendCipher = cipher(encryptionC2S, deriveKey(k, h, 'A'), deriveKey(k, h, 'C'));
        HMAC sendMac = new HMAC(new SHA2(), deriveKey(k, h, 'E'));
        recvCipher = cipher(encryptionS2C, deriveKey(k, h, 'B'), deriveKey(k, h, 'D'));
        recvMac = new HMAC(new SHA2(), deriveKey(k, h, 'F'));

        // NEWKEYS itself still goes out under the old keys; only the packets after it use
        // sendCipher and sendMac.
        tm.sendMessage(new byte[] { SSH_MSG_NEWKEYS });
        tm.tc.changeSendCipher(sendCipher, sendMac);
    }

    private boolean verifySignature(byte[] h, byte[] hostKey, byte[] signature) throws IOException
    {
        // The host key algorithm chosen in negotiate decides the check: the Ed25519 format name
        // uses Ed25519, and any other name goes to the RSA SHA-2 check.
        if (hostKeyAlgorithm.equals(Ed25519Verify.ED25519_FORMAT))
            return Ed25519Verify.verifySignature(h, Ed25519Verify.decodeSSHEd25519Signature(signature),
                    Ed25519Verify.decodeSSHEd25519PublicKey(hostKey));

        return RSASHA2Verify.verifySignature(h, RSASHA2Verify.decodeSSH2RSASignature(signature),
                RSASHA2Verify.decodeSSH2RSAPublicKey(hostKey), Constants.HOST_KEY_ALGORITHM.fromValue(hostKeyAlgorithm));
    }

    /** aes128-ctr, aes192-ctr or aes256-ctr, keyed with the first 16, 24 or 32 bytes. */
    private static CTRMode cipher(String name, byte[] iv, byte[] key)
    {
        AES aes = new AES();
        // The digits in the name give the key size in bits: "aes192-ctr" yields 192, so the first
        // 24 of the 32 derived bytes are used.
        aes.init(true, Arrays.copyOf(key, Integer.parseInt(name.substring(3, 6)) / 8));
        return new CTRMode(aes, Arrays.copyOf(iv, 16), true);
    }

    /**
     * HASH(K || H || letter || session_id), RFC 4253 section 7.2. SHA-256 gives 32 bytes, as much as
     * AES-256 and hmac-sha2-256 take, so the key is never extended.
     */
    private byte[] deriveKey(BigInteger k, byte[] h, char letter)
    {
        HashForSSH2Types hash = new HashForSSH2Types("SHA-256");
        // K goes in as an mpint, while H and session_id go in as raw bytes, matching the
        // concatenation in the RFC.
        hash.updateBigInt(k);
        hash.updateBytes(h);
        hash.updateByte((byte) letter);
        hash.updateBytes(sessionId);
        return hash.getDigest();
    }
}
