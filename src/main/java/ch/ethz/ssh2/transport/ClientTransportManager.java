/*
 * Splits an SSH connection between a daemon receiver thread and the caller's threads. The receiver
 * thread reads each packet from the TransportConnection, drops transport noise, passes types 20 to
 * 49 to the KexManager and queues the rest. Callers block in waitForKexFinished or receiveMessage
 * on this object's monitor until that thread changes state. Any failure in the thread closes the
 * connection, and the first close reason is the one every later waiter sees. init must supply tc
 * and km before startReceiver runs.
 */
package ch.ethz.ssh2.transport;

import ch.ethz.ssh2.packets.TypesReader;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

/**
 * The client's transport: a receiver thread reads each message, hands key exchange messages to the
 * kex manager and keeps the others for the caller.
 */
public class ClientTransportManager
{
    private static final int SSH_MSG_DISCONNECT = 1;

    protected Socket sock;

    TransportConnection tc;
    private KexManager km;

    private final LinkedList<byte[]> messages = new LinkedList<byte[]>();
    private boolean kexFinished;
    /**
     * Set by the first close; later closes keep it.
     */
    private IOException closeReason;

    protected void init(TransportConnection tc, KexManager km)
    {
        this.tc = tc;
        this.km = km;
    }

    protected void startReceiver()
    {
        Thread receiver = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    receiveLoop();
                }
                catch (IOException e)
                {
                    // A DISCONNECT from the peer ends up here too, and becomes the reason that
                    // waiters later see.
                    close(e);
                }
                catch (RuntimeException e)
                {
                    close(new IOException(e));
                }
            }
        }, "Transport Manager");
        // A daemon thread, so a blocked read does not keep the JVM alive after main returns.
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receiveLoop() throws IOException
    {
        while (true)
        {
            byte[] msg = tc.receiveMessage();
            int type = msg[0] & 0xff;

            if (type == SSH_MSG_DISCONNECT)
            {
                // Skips the type byte; the reason code comes before the description string.
                TypesReader tr = new TypesReader(msg, 1);
                int reasonCode = tr.readUINT32();
                throw new IOException("Peer sent DISCONNECT message (reason code " + reasonCode + "): " + tr.readString());
            }
            // IGNORE, UNIMPLEMENTED and DEBUG are dropped
            if (type >= 2 && type <= 4)
                continue;

            // Handled inline on this thread, so cipher changes made by the kex manager happen
            // between two packets.
            if (type >= 20 && type <= 49)
                km.handleMessage(msg);
            else
            {
                synchronized (this)
                {
                    messages.add(msg);
                    notifyAll();
                }
            }
        }
    }

    synchronized void kexFinished()
    {
        kexFinished = true;
        notifyAll();
    }

    /**
     * Waits until the first key exchange has finished; throws if the connection closed first.
     */
    public synchronized void waitForKexFinished() throws IOException
    {
        // The loop also absorbs spurious wakeups and notifications meant for receiveMessage.
        while (!kexFinished)
        {
            throwIfClosed();
            waitForChange();
        }
    }

    public void sendMessage(byte[] msg) throws IOException
    {
        tc.sendMessage(msg);
    }

    /**
     * Waits for the next message that is not for the transport itself; throws once closed.
     */
    public synchronized byte[] receiveMessage() throws IOException
    {
        // Queued messages are still returned after close; only an empty queue reports the close.
        while (messages.isEmpty())
        {
            throwIfClosed();
            waitForChange();
        }
        return messages.removeFirst();
    }

    public void close()
    {
        close(new IOException("The connection was closed by the caller."));
    }

    private void close(IOException reason)
    {
        synchronized (this)
        {
            if (closeReason == null)
                closeReason = reason;
            notifyAll();
        }
        try
        {
            // Runs outside the lock. Closing the socket also makes the receiver's blocked read
            // fail, which ends that thread.
            sock.close();
        }
        catch (IOException ignore)
        {
        }
    }

    private void throwIfClosed() throws IOException
    {
        if (closeReason != null)
            throw new IOException("The connection is closed: " + closeReason, closeReason);
    }

    private void waitForChange() throws IOException
    {
        try
        {
            wait();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting", e);
        }
    }
}
