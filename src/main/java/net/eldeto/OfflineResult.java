package net.eldeto;

/**
 * The offline check of one signature record: whether its digest matches the content and its
 * signature is valid, why not, and who signed it when the record could be read (the key
 * fingerprint is the Base64 SHA-512 of the public key, the time in Unix seconds).
 */
public record OfflineResult(boolean valid, String message, String domain, String selector, String algorithm,
                           String keyFingerprint, Long time, String source) {
}
