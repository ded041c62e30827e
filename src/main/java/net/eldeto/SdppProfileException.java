package net.eldeto;

/** Signed content outside the profile this library can verify, such as a PDF feature it does not support. */
public class SdppProfileException extends SdppFormatException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppProfileException(String message) {
        super(message);
    }
}
