package net.eldeto;

/** A DNS or HTTPS key discovery that failed or gave an unusable answer. */
public class SdppDiscoveryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppDiscoveryException(String message) {
        super(message);
    }

    /** An exception with the given reason and the failure that caused it. */
    public SdppDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
