/*
 * Sends a message through a TransportConnection using AES in CTR mode with HMAC over SHA2 into a
 * byte buffer, then feeds those bytes to fresh receiving connections set up with the same cipher
 * and MAC. An intact packet must give back the message and a packet with one flipped bit must be
 * refused. A bare eight-byte input, read with no cipher set, must be refused as well.
 */
package ch.ethz.ssh2.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import ch.ethz.ssh2.crypto.cipher.AES;
import ch.ethz.ssh2.crypto.cipher.CTRMode;
import ch.ethz.ssh2.crypto.digest.HMAC;
import ch.ethz.ssh2.crypto.digest.SHA2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.junit.Test;

public class TransportConnectionTest
{
    private static final byte[] MSG = "a message of a few blocks, to be sent encrypted".getBytes();

    @Test
    public void refusesChangedPacketAndOversizedPacket() throws IOException
    {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The sender gets no input stream and the receivers no output stream or random source,
        // since each side is used in one direction only.
        TransportConnection sender = new TransportConnection(null, wire, new SecureRandom());
        sender.changeSendCipher(cipher(), new HMAC(new SHA2(), new byte[32]));
        sender.sendMessage(MSG);
        byte[] packet = wire.toByteArray();

        assertArrayEquals(MSG, receiver(packet).receiveMessage());
        // One flipped bit leaves the packet's size unchanged, so the receiver must refuse it
        // rather than return altered data.
        packet[20] ^= 1;
        assertThrows(IOException.class, () -> receiver(packet).receiveMessage());

        byte[] oversized = { 0, 1, 0, 0, 4, 0, 0, 0 };
        assertThrows(IOException.class, () -> new TransportConnection(new ByteArrayInputStream(oversized), null, null).receiveMessage());
    }

    /**
     * Each call builds a new receiver with its own cipher state, so the altered packet is
     * decrypted from the same starting counter as the intact one.
     */
    private static TransportConnection receiver(byte[] packet)
    {
        TransportConnection tc = new TransportConnection(new ByteArrayInputStream(packet), null, null);
        tc.changeRecvCipher(cipher(), new HMAC(new SHA2(), new byte[32]));
        return tc;
    }

    /**
     * CTR runs the block cipher forward in both directions, so sender and receiver both set up AES
     * for encryption with the same key and IV.
     */
    private static CTRMode cipher()
    {
        AES aes = new AES();
        aes.init(true, new byte[16]);
        return new CTRMode(aes, new byte[16], true);
    }
}
