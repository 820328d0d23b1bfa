package ch.ethz.ssh2.transport;

import ch.ethz.ssh2.DHGexParameters;
import ch.ethz.ssh2.crypto.CryptoWishList;
import ch.ethz.ssh2.signature.Ed25519PrivateKey;
import ch.ethz.ssh2.signature.RSAPrivateKey;

import java.io.IOException;

/**
 * One side of the key exchange (RFC 4253 section 7); the transport hands it messages 20 to 49.
 */
public abstract class KexManager
{
    /**
     * Sends this side's KEXINIT. The host keys are those that a server side signs with.
     */
    public abstract void initiateKEX(CryptoWishList cwl, DHGexParameters dhgex, RSAPrivateKey rsaHostKey,
            Ed25519PrivateKey ed25519HostKey) throws IOException;

    /**
     * Called on the receiving thread; an exception thrown here closes the connection with it as
     * reason.
     */
    public abstract void handleMessage(byte[] msg) throws IOException;
}
