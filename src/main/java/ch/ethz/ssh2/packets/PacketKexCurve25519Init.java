/*
 * Builds or parses the message with type byte 30, which carries the client's Curve25519 public
 * value as one length-prefixed byte string. The sending constructor copies the value, and
 * getPayload encodes it once and caches the result. The parsing constructor keeps a copy of the
 * received bytes, checks the type, and rejects trailing data, so getPayload hands those bytes back
 * unchanged.
 */
package ch.ethz.ssh2.packets;

import java.io.IOException;

/**
 * Implements "SSH_MSG_KEX_ECDH_INIT" for the Curve25519 key exchange.
 */
public class PacketKexCurve25519Init
{
    private byte[] payload;
    private byte[] clientPublic;

    public PacketKexCurve25519Init(byte[] clientPublic)
    {
        this.clientPublic = clientPublic.clone();
    }

    public PacketKexCurve25519Init(byte[] payload, int off, int len) throws IOException
    {
        this.payload = new byte[len];
        System.arraycopy(payload, off, this.payload, 0, len);

        TypesReader tr = new TypesReader(payload, off, len);

        int packet_type = tr.readByte();

        if (packet_type != 30)
            throw new IOException("This is not a SSH_MSG_KEX_ECDH_INIT! (" + packet_type + ")");

        clientPublic = tr.readByteString();

        // Any byte left after the key string means a malformed message and is refused.
        if (tr.remain() != 0)
            throw new IOException("PADDING IN SSH_MSG_KEX_ECDH_INIT!");
    }

    public byte[] getClientPublic()
    {
        return clientPublic;
    }

    public byte[] getPayload()
    {
        if (payload == null)
        {
            TypesWriter tw = new TypesWriter();
            tw.writeByte(30);
            tw.writeString(clientPublic, 0, clientPublic.length);
            payload = tw.getBytes();
        }
        return payload;
    }
}
