package net.eldeto;

/**
 * What signFile made: mode {@code embedded} (format names the container, data is the signed
 * file, sidecar null) or {@code detached} (format null, data the unchanged file, sidecar its
 * signature).
 */
public record SignResult(String mode, String format, byte[] data, byte[] sidecar) {
}
