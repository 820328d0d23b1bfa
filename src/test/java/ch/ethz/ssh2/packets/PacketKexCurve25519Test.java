/*
 * Round-trips the curve25519 key-exchange init and reply packets through getPayload and the
 * parsing constructors. Parsing must throw IOException when the first byte is changed, when the
 * payload is one byte short, or when the server key is 31 bytes instead of 32.
 */
package ch.ethz.ssh2.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class PacketKexCurve25519Test
{
    @Test
    public void initRoundTripsAndRefusesWrongMessageNumber() throws IOException
    {
        byte[] payload = new PacketKexCurve25519Init(new byte[32]).getPayload();
        assertArrayEquals(new byte[32], new PacketKexCurve25519Init(payload, 0, payload.length).getClientPublic());

        // Only the first byte is changed, so the refusal comes from that byte alone.
        payload[0] = 31;
        assertThrows(IOException.class, () -> new PacketKexCurve25519Init(payload, 0, payload.length));
    }

    @Test
    public void replyRefusesShortServerKeyAndTruncatedPayload() throws IOException
    {
        byte[] payload = new PacketKexCurve25519Reply(new byte[] { 1 }, new byte[32], new byte[] { 2 }).getPayload();
        assertArrayEquals(new byte[32], new PacketKexCurve25519Reply(payload, 0, payload.length).getServerPublicKey());
        // Dropping the last byte cuts into the final string, which the parser must not accept.
        assertThrows(IOException.class, () -> new PacketKexCurve25519Reply(payload, 0, payload.length - 1));

        // Built by hand because the reply constructor above is given a 32-byte key; this has the
        // same three strings, with the middle one a byte short.
        TypesWriter tw = new TypesWriter();
        tw.writeByte(31);
        tw.writeString(new byte[1], 0, 1);
        tw.writeString(new byte[31], 0, 31);
        tw.writeString(new byte[1], 0, 1);
        byte[] shortKey = tw.getBytes();
        assertThrows(IOException.class, () -> new PacketKexCurve25519Reply(shortKey, 0, shortKey.length));
    }
}
