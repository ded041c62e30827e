package net.eldeto;

/** A record naming an SDPP version or algorithm that this library does not know. */
public class SdppUnsupportedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppUnsupportedException(String message) {
        super(message);
    }
}
