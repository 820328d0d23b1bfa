/*
 * Reads SSH wire types from a window of a byte array by advancing the cursor pos, which never
 * passes max = off + len. Each read checks the remaining length first, so a short packet raises
 * IOException instead of reading past the window.
 */
package ch.ethz.ssh2.packets;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads SSH wire types (RFC 4251 section 5); reading past the end throws IOException.
 */
public class TypesReader
{
    private final byte[] arr;
    private int pos;
    private final int max;

    public TypesReader(byte[] arr)
    {
        this(arr, 0, arr.length);
    }

    /**
     * Reads from off to the end of the array; for example, off 17 skips a KEXINIT's type byte and
     * its cookie.
     */
    public TypesReader(byte[] arr, int off)
    {
        this(arr, off, arr.length - off);
    }

    public TypesReader(byte[] arr, int off, int len)
    {
        this.arr = arr;
        this.pos = off;
        this.max = off + len;
    }

    public int readByte() throws IOException
    {
        if (pos >= max)
            throw new IOException("Packet too short.");

        return arr[pos++] & 0xff;
    }

    public int readUINT32() throws IOException
    {
        if (remain() < 4)
            throw new IOException("Packet too short.");

        // Big-endian, so a value of 2^31 or more comes back negative; for example, the bytes ff ff
        // ff ff give -1.
        return ((arr[pos++] & 0xff) << 24) | ((arr[pos++] & 0xff) << 16) | ((arr[pos++] & 0xff) << 8) | (arr[pos++] & 0xff);
    }

    public byte[] readByteString() throws IOException
    {
        int len = readUINT32();

        // Compared as unsigned, so a length of 2^31 or more is refused too.
        if ((len & 0xffffffffL) > remain())
            throw new IOException("Malformed SSH byte string.");

        byte[] res = new byte[len];
        System.arraycopy(arr, pos, res, 0, len);
        pos += len;
        return res;
    }

    public String readString() throws IOException
    {
        return new String(readByteString(), StandardCharsets.UTF_8);
    }

    public BigInteger readMPINT() throws IOException
    {
        byte[] raw = readByteString();

        // An empty string stands for zero. Otherwise the bytes are big-endian two's complement, so
        // a set top bit in the first byte makes the value negative.
        if (raw.length == 0)
            return BigInteger.ZERO;

        return new BigInteger(raw);
    }

    public int remain()
    {
        return max - pos;
    }
}
