package net.eldeto;

/**
 * A validated RFC 3161 timestamp: its time and the expiry of its certificate path, in Unix
 * seconds, and the TSA's subject in readable form.
 */
public record TimestampProof(long genTime, String tsa, long notAfter) {
}
