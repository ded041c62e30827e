package net.eldeto;

/** An embedded SDPP block that is malformed, repeated or out of its canonical place. */
public class SdppEmbedException extends SdppFormatException {
    private static final long serialVersionUID = 1L;

    /** An exception with the given reason. */
    public SdppEmbedException(String message) {
        super(message);
    }
}
