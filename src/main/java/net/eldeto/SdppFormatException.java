package net.eldeto;

/** A signature record, sidecar or container that does not follow the SDPP rules. */
public class SdppFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppFormatException(String message) {
        super(message);
    }

    /** An exception with the given reason and the failure that caused it. */
    public SdppFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
