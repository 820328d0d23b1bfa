package ch.ethz.ssh2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The identification lines of both sides (RFC 4253 section 4.2), kept without CR LF for the
 * exchange hash.
 */
public class ClientServerHello
{
    private final byte[] clientString;
    private final byte[] serverString;

    private ClientServerHello(byte[] clientString, byte[] serverString)
    {
        this.clientString = clientString;
        this.serverString = serverString;
    }

    /**
     * The server's line is read first from handshake, the bytes the proxy socket already took
     * from the stream, then from the stream itself, one byte at a time so none past the line is
     * taken.
     */
    public static ClientServerHello clientHelloProxy(String softwareversion, InputStream in, OutputStream out,
            byte[] handshake) throws IOException
    {
        // The CR LF is written apart, so clientString stays as the hash needs it.
        byte[] clientString = ("SSH-2.0-" + softwareversion).getBytes(StandardCharsets.ISO_8859_1);
        out.write(clientString);
        out.write('\r');
        out.write('\n');
        out.flush();

        if (handshake != null)
            in = new SequenceInputStream(new ByteArrayInputStream(handshake), in);

        String serverLine;
        do
        {
            // Lines before the one starting with SSH- are skipped, as RFC 4253 section 4.2 allows.
            serverLine = readLine(in);
        }
        while (!serverLine.startsWith("SSH-"));

        // 1.99 marks a server that also speaks 2.0, so it is accepted.
        if (!serverLine.startsWith("SSH-2.0-") && !serverLine.startsWith("SSH-1.99-"))
            throw new IOException("Server uses incompatible protocol: " + serverLine);

        return new ClientServerHello(clientString, serverLine.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // A bare LF also ends the line; only one trailing CR is removed.
        while ((c = in.read()) != '\n')
        {
            // End of stream before LF, even on a skipped line, throws.
            if (c == -1)
                throw new IOException("The server closed the connection before sending its identification.");
            line.write(c);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    public byte[] getClientString()
    {
        return clientString;
    }

    public byte[] getServerString()
    {
        return serverString;
    }
}
