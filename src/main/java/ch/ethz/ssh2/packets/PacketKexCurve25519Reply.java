/*
 * Builds or parses the message with type byte 31, which carries the server's host key blob, its
 * 32-byte Curve25519 public value and the signature. Each of the three is a length-prefixed byte
 * string, in that order. The sending constructor copies all three and throws
 * IllegalArgumentException when the public value is not exactly 32 bytes. The parsing constructor
 * copies the raw payload, checks the type, the length and for trailing bytes, and throws
 * IOException on failure. getPayload encodes once and caches, so a received packet returns its
 * original bytes.
 */
package ch.ethz.ssh2.packets;

import java.io.IOException;

/**
 * Implements "SSH_MSG_KEX_ECDH_REPLY" for the Curve25519 key exchange.
 */
public class PacketKexCurve25519Reply
{
    private byte[] payload;
    private byte[] hostKey;
    private byte[] serverPublicKey;
    private byte[] signature;

    public PacketKexCurve25519Reply(byte[] hostKey, byte[] serverPublicKey, byte[] signature)
    {
        if (serverPublicKey.length != 32)
        {
            throw new IllegalArgumentException("serverPublicKey must be 32 bytes");
        }
        this.hostKey = hostKey.clone();
        this.serverPublicKey = serverPublicKey.clone();
        this.signature = signature.clone();
    }

    public PacketKexCurve25519Reply(byte[] payload, int off, int len) throws IOException
    {
        this.payload = new byte[len];
        System.arraycopy(payload, off, this.payload, 0, len);

        TypesReader tr = new TypesReader(payload, off, len);

        int packetType = tr.readByte();

        if (packetType != 31)
        {
            throw new IOException("This is not a SSH_MSG_KEX_ECDH_REPLY! (" + packetType + ")");
        }

        hostKey = tr.readByteString();
        serverPublicKey = tr.readByteString();
        signature = tr.readByteString();

        // The length check comes only after all three strings are read, so it sees the value
        // exactly as the peer framed it.
        if (serverPublicKey.length != 32)
        {
            throw new IOException("Invalid Curve25519 public key length: " + serverPublicKey.length);
        }

        if (tr.remain() != 0)
        {
            throw new IOException("PADDING IN SSH_MSG_KEX_ECDH_REPLY!");
        }
    }

    public byte[] getPayload()
    {
        // A null payload marks an instance built from its parts. The fields are written in the
        // same order the parsing constructor reads them.
        if (payload == null)
        {
            TypesWriter tw = new TypesWriter();
            tw.writeByte(31);
            tw.writeString(hostKey, 0, hostKey.length);
            tw.writeString(serverPublicKey, 0, serverPublicKey.length);
            tw.writeString(signature, 0, signature.length);
            payload = tw.getBytes();
        }
        return payload;
    }

    public byte[] getHostKey()
    {
        return hostKey;
    }

    public byte[] getServerPublicKey()
    {
        return serverPublicKey;
    }

    public byte[] getSignature()
    {
        return signature;
    }
}
