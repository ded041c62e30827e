package net.eldeto;

import java.util.List;

/**
 * One parsed signature record line: algorithm label, signer domain and selector, signing time in
 * Unix seconds, optional source, the SHA-512 content digest, the raw public key, the signature,
 * and the Base64 RFC 3161 tokens attached to it.
 */
public record Record(String algorithm, String domain, String selector, long time, String source, byte[] digest,
                     byte[] publicKey, byte[] signature, List<String> timestampTokens) {
}
