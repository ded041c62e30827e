package net.eldeto;

/** An RFC 3161 timestamp exchange or token that cannot be used as evidence. */
public class SdppEvidenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppEvidenceException(String message) {
        super(message);
    }

    /** An exception with the given reason and the failure that caused it. */
    public SdppEvidenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
