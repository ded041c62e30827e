package net.eldeto;

/** A file whose container structure cannot hold, or does not hold, an embedded SDPP block. */
public class SdppContainerException extends SdppFormatException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppContainerException(String message) {
        super(message);
    }
}
