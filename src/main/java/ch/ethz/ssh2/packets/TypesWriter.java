/*
 * Builds SSH wire encodings in a growing in-memory buffer. getBytes returns a copy of everything
 * written so far, and the writer can keep appending after it.
 */
package ch.ethz.ssh2.packets;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes SSH wire types (RFC 4251 section 5).
 */
public class TypesWriter
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(int v)
    {
        // Only the low 8 bits of v are kept.
        out.write(v);
    }

    public void writeBytes(byte[] buff)
    {
        out.write(buff, 0, buff.length);
    }

    public void writeUINT32(int v)
    {
        // Big-endian, so 258 becomes 00 00 01 02.
        writeByte(v >>> 24);
        writeByte(v >>> 16);
        writeByte(v >>> 8);
        writeByte(v);
    }

    public void writeString(byte[] buff, int off, int len)
    {
        writeUINT32(len);
        out.write(buff, off, len);
    }

    public void writeString(String v)
    {
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        writeString(b, 0, b.length);
    }

    public void writeMPInt(BigInteger b)
    {
        // Zero is the empty string; otherwise two's complement, as toByteArray gives it.
        byte[] raw = b.signum() == 0 ? new byte[0] : b.toByteArray();
        // For 128, toByteArray gives 00 80, so the output is 00 00 00 02 00 80.
        writeString(raw, 0, raw.length);
    }

    public byte[] getBytes()
    {
        return out.toByteArray();
    }
}
