/*
 * Starts an OpenSSH server and a tinyproxy HTTP proxy on loopback once for the class, then opens
 * SSH transports to the server through the proxy with ProxyConnectionSocketClientTransportManager.
 * Ports come from briefly bound server sockets, host keys from ssh-keygen, and both daemons log to
 * files in the temporary folder. The tests check the algorithm and key blob handed to the host key
 * verifier, an encrypted service request after key exchange, and that a refused host key or a
 * proxy refusal ends in IOException. sshd, tinyproxy and ssh-keygen must be installed where the
 * tests run.
 */
package ch.ethz.ssh2.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ch.ethz.ssh2.HTTPProxyData;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.crypto.CryptoWishList;
import ch.ethz.ssh2.packets.TypesReader;
import ch.ethz.ssh2.packets.TypesWriter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connects through Debian's tinyproxy to Debian's OpenSSH server, both started here on loopback.
 */
public class ProxyConnectionSocketClientTransportManagerTest
{
    /**
     * Holds the host keys, the proxy config and the daemon logs; as a class rule it lasts across
     * all tests and is removed after the class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Kept so stopPeers can destroy the daemons; either stays null if startPeers failed before
     * starting it.
     */
    private static Process sshd;
    private static Process proxy;
    private static int sshPort;
    private static int proxyPort;

    @BeforeClass
    public static void startPeers() throws Exception
    {
        // Both ports are picked before anything starts, because the proxy config must name the ssh
        // port.
        sshPort = freePort();
        proxyPort = freePort();
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key("ed25519"));
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", key("rsa"));
        // sshd needs its privilege separation directory; mkdirs leaves an existing one as it is.
        new File("/run/sshd").mkdirs();
        // With -f /dev/null sshd reads an empty config, so only the -h keys and -o options apply;
        // -D keeps it in the foreground as the child process, and -e sends its log to stderr,
        // which start writes to a file.
        sshd = start("/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-h", key("ed25519"), "-h", key("rsa"),
                "-o", "ListenAddress=127.0.0.1", "-o", "Port=" + sshPort, "-o", "PidFile=none");
        File conf = new File(dir.getRoot(), "tinyproxy.conf");
        // Allow admits loopback clients, and ConnectPort limits CONNECT to the ssh port, which the
        // refusal test relies on.
        Files.writeString(conf.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort " + sshPort + "\n");
        proxy = start("tinyproxy", "-d", "-c", conf.getPath());
        // Both daemons start in the background, so no test may connect until each port accepts.
        waitForPort(sshPort);
        waitForPort(proxyPort);
    }

    @AfterClass
    public static void stopPeers()
    {
        if (sshd != null)
            sshd.destroy();
        if (proxy != null)
            proxy.destroy();
    }

    @Test
    public void connectsThroughProxyAndExchangesEncryptedMessages() throws Exception
    {
        // Accepts any host key and records what the transport showed it.
        RecordingVerifier verifier = new RecordingVerifier(true);
        ProxyConnectionSocketClientTransportManager tm = connect(sshPort, new CryptoWishList(), verifier);
        try
        {
            tm.waitForKexFinished();
            // With the default wish list the assertion expects the server's ed25519 key to be the
            // one offered.
            assertEquals("ssh-ed25519", verifier.algorithm);
            assertArrayEquals(publicKeyBlob("ed25519"), verifier.hostKey);

            TypesWriter tw = new TypesWriter();
            tw.writeByte(5); // SSH_MSG_SERVICE_REQUEST
            tw.writeString("ssh-userauth");
            tm.sendMessage(tw.getBytes());
            // The reply arrives through the negotiated cipher, so reading the accept shows that
            // both directions work after key exchange.
            TypesReader tr = new TypesReader(tm.receiveMessage());
            assertEquals(6, tr.readByte()); // SSH_MSG_SERVICE_ACCEPT
            assertEquals("ssh-userauth", tr.readString());
        }
        finally
        {
            tm.close();
        }
    }

    @Test
    public void verifiesRsaSha2HostKey() throws Exception
    {
        CryptoWishList cwl = new CryptoWishList();
        // Offering only RSA SHA-2 names makes the server sign with its RSA key; rsa-sha2-512 is
        // listed first and the assertion expects it to win.
        cwl.serverHostKeyAlgorithms = new String[] { "rsa-sha2-512", "rsa-sha2-256" };
        RecordingVerifier verifier = new RecordingVerifier(true);
        ProxyConnectionSocketClientTransportManager tm = connect(sshPort, cwl, verifier);
        try
        {
            tm.waitForKexFinished();
            assertEquals("rsa-sha2-512", verifier.algorithm);
            assertArrayEquals(publicKeyBlob("rsa"), verifier.hostKey);
        }
        finally
        {
            tm.close();
        }
    }

    @Test
    public void refusedHostKeyOrProxyEndsConnection() throws Exception
    {
        // A verifier that answers false must make key exchange fail, which waitForKexFinished
        // reports as IOException.
        ProxyConnectionSocketClientTransportManager tm = connect(sshPort, new CryptoWishList(), new RecordingVerifier(false));
        assertThrows(IOException.class, tm::waitForKexFinished);
        tm.close();

        // tinyproxy answers 403 for a port that ConnectPort does not allow
        assertThrows(IOException.class, () -> connect(freePort(), new CryptoWishList(), new RecordingVerifier(true)));
    }

    private static ProxyConnectionSocketClientTransportManager connect(int port, CryptoWishList cwl,
            ServerHostKeyVerifier verifier) throws IOException
    {
        HTTPProxyData pd = new HTTPProxyData("127.0.0.1", proxyPort, null, null, null, true);
        ProxyConnectionSocketClientTransportManager tm = new ProxyConnectionSocketClientTransportManager(pd);
        tm.connect("127.0.0.1", port, "Test_1.0", cwl, verifier, null, 10000, new SecureRandom());
        return tm;
    }

    /**
     * Returns a fixed answer and keeps the last algorithm name and key blob it saw, for the tests
     * to read.
     */
    private static class RecordingVerifier implements ServerHostKeyVerifier
    {
        private final boolean answer;
        String algorithm;
        byte[] hostKey;

        RecordingVerifier(boolean answer)
        {
            this.answer = answer;
        }

        public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey)
        {
            algorithm = serverHostKeyAlgorithm;
            hostKey = serverHostKey;
            return answer;
        }
    }

    private static String key(String name)
    {
        return new File(dir.getRoot(), name).getPath();
    }

    private static byte[] publicKeyBlob(String name) throws IOException
    {
        return Base64.getDecoder().decode(Files.readString(new File(key(name) + ".pub").toPath()).split(" ")[1]);
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed and only the number is
     * kept.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static void run(String... command) throws Exception
    {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Output and errors go to a log named after the program's file name, for example sshd.log for
     * /usr/sbin/sshd.
     */
    private static Process start(String... command) throws IOException
    {
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir.getRoot(), new File(command[0]).getName() + ".log")).start();
    }

    private static void waitForPort(int port) throws Exception
    {
        // Tries every 100 ms and rethrows the connect error on the 101st failure, about ten
        // seconds in all.
        for (int i = 0; ; i++)
        {
            try (Socket s = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException e)
            {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }
}
