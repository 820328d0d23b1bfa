/*
 * Frames messages into SSH binary packets, and back, over a pair of streams. Sending pads the
 * message, takes the MAC of the plain packet with the send sequence number, then encrypts in
 * place. Receiving decrypts the first block to learn the length, reads and decrypts the rest, then
 * checks the MAC. sendMessage is synchronized so that several threads can send, while the receive
 * side is used by the receiver thread alone.
 */
package ch.ethz.ssh2.transport;

import ch.ethz.ssh2.crypto.cipher.CTRMode;
import ch.ethz.ssh2.crypto.digest.HMAC;
import ch.ethz.ssh2.packets.TypesReader;
import ch.ethz.ssh2.packets.TypesWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The binary packet protocol (RFC 4253 section 6): one message per packet, with the cipher and
 * MAC of each direction once keys are taken.
 */
public class TransportConnection
{
    /** The total packet size that RFC 4253 section 6.1 requires every side to handle. */
    private static final int MAX_PACKET_SIZE = 35000;

    private final DataInputStream in;
    private final OutputStream out;
    private final SecureRandom rnd;

    /**
     * Counts every packet since the start, wrapping modulo 2^32 as the four bytes of the int.
     */
    private int sendSeq;
    private CTRMode sendCipher;
    private HMAC sendMac;

    private int recvSeq;
    private CTRMode recvCipher;
    private HMAC recvMac;

    public TransportConnection(InputStream in, OutputStream out, SecureRandom rnd)
    {
        this.in = new DataInputStream(in);
        this.out = out;
        this.rnd = rnd;
    }

    public synchronized void changeSendCipher(CTRMode cipher, HMAC mac)
    {
        sendCipher = cipher;
        sendMac = mac;
    }

    /**
     * Only the receiving thread calls this, between two packets.
     */
    public void changeRecvCipher(CTRMode cipher, HMAC mac)
    {
        recvCipher = cipher;
        recvMac = mac;
    }

    public synchronized void sendMessage(byte[] msg) throws IOException
    {
        int blockSize = sendCipher == null ? 8 : 16;
        // Packets are padded to whole blocks with at least 4 bytes of padding. With block size 8,
        // a 20-byte message gets 7 bytes, since 5 + 20 = 25. A 1-byte message would get 2, which
        // is too few, so it gets 10.
        int padLen = blockSize - (5 + msg.length) % blockSize;
        if (padLen < 4)
            padLen += blockSize;

        byte[] padding = new byte[padLen];
        rnd.nextBytes(padding);
        TypesWriter tw = new TypesWriter();
        tw.writeUINT32(1 + msg.length + padLen);
        tw.writeByte(padLen);
        tw.writeBytes(msg);
        tw.writeBytes(padding);
        byte[] packet = tw.getBytes();

        // The MAC is taken over the unencrypted packet, before the packet is encrypted in place.
        byte[] mac = sendMac == null ? null : computeMac(sendMac, sendSeq, packet);
        if (sendCipher != null)
            for (int off = 0; off < packet.length; off += 16)
                sendCipher.transformBlock(packet, off, packet, off);
        out.write(packet);
        if (mac != null)
            out.write(mac);
        out.flush();
        sendSeq++;
    }

    public byte[] receiveMessage() throws IOException
    {
        int blockSize = recvCipher == null ? 8 : 16;
        byte[] first = new byte[blockSize];
        in.readFully(first);
        if (recvCipher != null)
            recvCipher.transformBlock(first, 0, first, 0);

        int packetLen = new TypesReader(first).readUINT32();
        // A length that reads as negative also fails the first test, and the whole packet must
        // fill whole blocks.
        if (packetLen < 5 || packetLen > MAX_PACKET_SIZE - 4 || (packetLen + 4) % blockSize != 0)
            throw new IOException("Illegal packet size! (" + packetLen + ")");

        byte[] packet = new byte[packetLen + 4];
        System.arraycopy(first, 0, packet, 0, blockSize);
        // The decrypted first block is copied over, so only the rest is decrypted below,
        // continuing the counter.
        in.readFully(packet, blockSize, packet.length - blockSize);
        if (recvCipher != null)
            for (int off = blockSize; off < packet.length; off += 16)
                recvCipher.transformBlock(packet, off, packet, off);

        if (recvMac != null)
        {
            byte[] mac = new byte[recvMac.size()];
            in.readFully(mac);
            if (!MessageDigest.isEqual(mac, computeMac(recvMac, recvSeq, packet)))
                throw new IOException("Remote sent corrupt MAC.");
        }
        // Counted with or without a MAC, so the numbers stay aligned with the sender's.
        recvSeq++;

        int padLen = packet[4] & 0xff;
        // For example, a packet length of 12 with 4 bytes of padding leaves 12 - 4 - 1 = 7 payload
        // bytes.
        int payloadLen = packetLen - padLen - 1;
        if (padLen < 4 || payloadLen < 1)
            throw new IOException("Illegal padding length! (" + padLen + ")");

        byte[] msg = new byte[payloadLen];
        System.arraycopy(packet, 5, msg, 0, payloadLen);
        return msg;
    }

    /** MAC over the sequence number and the unencrypted packet. */
    private static byte[] computeMac(HMAC mac, int seq, byte[] packet)
    {
        byte[] seqBytes = {(byte) (seq >>> 24), (byte) (seq >>> 16), (byte) (seq >>> 8), (byte) seq};
        mac.update(seqBytes, 0, 4);
        mac.update(packet, 0, packet.length);
        byte[] result = new byte[mac.size()];
        mac.digest(result, 0);
        return result;
    }
}
