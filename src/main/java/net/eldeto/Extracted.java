package net.eldeto;

/** An embedded container: its format, the file without the SDPP block, and the payload (null when unsigned). */
public record Extracted(String format, byte[] content, byte[] payload) {
}
