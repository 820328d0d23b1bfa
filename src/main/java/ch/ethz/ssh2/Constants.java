/*
 * Defines SSH host key algorithm names as a plain constant and an enum that maps each constant to
 * its protocol string, with lookup from that string.
 */
package ch.ethz.ssh2;

public class Constants {
    public static final String SSH_RSA_PUBLIC_KEY_FORMAT = "ssh-rsa";
    
    public enum HOST_KEY_ALGORITHM {
        SSH_RSA("ssh-rsa"),
        RSA_SHA2_256("rsa-sha2-256"),
        RSA_SHA2_512("rsa-sha2-512");

        private final String value;

        HOST_KEY_ALGORITHM(String value) {
            this.value = value;
        }

        /**
         * Scans constants by exact, case-sensitive match; unknown or null input returns null
         * rather than throwing.
         */
        public static HOST_KEY_ALGORITHM fromValue(String value) {
            for (HOST_KEY_ALGORITHM instance : HOST_KEY_ALGORITHM.values()) {
                if (instance.getValue().equals(value)) {
                    return instance;
                }
            }

            return null;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
    
}
