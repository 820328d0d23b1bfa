/*
 * Opens an SSH-2 client transport through a proxy tunnel instead of a direct socket. The protected
 * connect builds a proxy connection socket from the proxy data and stores it in sock. The public
 * connect then runs the version exchange with the server bytes that socket already read, creates
 * the transport connection and key exchange manager, initialises the base class with both, starts
 * key exchange and finally the receiver.
 */
package ch.ethz.ssh2.transport;

import ch.ethz.ssh2.DHGexParameters;
import ch.ethz.ssh2.HTTPProxyData;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.crypto.CryptoWishList;

import com.nakivo.proxy.connection.ProxyConnectionSocket;
import com.nakivo.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.security.SecureRandom;

public class ProxyConnectionSocketClientTransportManager extends ClientTransportManager
{

    private HTTPProxyData pd;

    public ProxyConnectionSocketClientTransportManager(HTTPProxyData pd)
    {
        this.pd = pd;
    }

    protected void connect(String hostname, int port, int connectTimeout) throws IOException
    {
        // The single timeout value serves as both the connection and the write timeout.
        this.sock = new ProxyConnectionSocket(toProxyEndpointInfo(pd)).setConnectionTimeout(connectTimeout)
                .setWriteTimeout(connectTimeout).setClientType("SSH-2").establishConnectionToServerBehindProxyTransporter(hostname, port);
    }

    public void connect(String hostname, int port, String softwareversion, CryptoWishList cwl,
            ServerHostKeyVerifier verifier, DHGexParameters dhgex, int connectTimeout, SecureRandom rnd)
            throws IOException
    {
        connect(hostname, port, connectTimeout);

        // The proxy socket keeps the server's handshake bytes it has already read
        byte[] handShakeBytes = (byte[]) ((ProxyConnectionSocket)sock).getContainer().get("handshake");
        
        // Passing the saved bytes lets the version exchange use server data the proxy socket
        // already took from the stream.
        ClientServerHello csh = ClientServerHello.clientHelloProxy(softwareversion, sock.getInputStream(), sock.getOutputStream(), handShakeBytes);

        TransportConnection tc = new TransportConnection(sock.getInputStream(), sock.getOutputStream(), rnd);
        KexManager km = new ClientKexManager(this, csh, cwl, hostname, port, verifier, rnd);
        super.init(tc, km);
        km.initiateKEX(cwl, dhgex, null, null);
        startReceiver();
    }
        
    private ProxyEndpointInfo toProxyEndpointInfo(HTTPProxyData pd)
    {
        if(null != pd)
        {
            return new ProxyEndpointInfo(pd.proxyHost, pd.proxyPort, pd.key, pd.fingerprint, pd.proxyUuid, pd.isActive);
        }
        
        // Without proxy data the socket is given null endpoint info.
        return null;
    }
}
