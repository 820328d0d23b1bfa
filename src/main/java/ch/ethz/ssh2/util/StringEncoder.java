package ch.ethz.ssh2.util;

import java.nio.charset.StandardCharsets;

public class StringEncoder
{
    /**
     * UTF-8, so a passphrase gives the same bytes as in ssh-keygen.
     */
    public static byte[] GetBytes(String data)
    {
        // A null string throws NullPointerException; an empty string gives no bytes.
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
