package net.eldeto;

import java.util.List;

/**
 * The verdict on one signature record: a status from {@code Sdpp.STATUSES}, the reason, and,
 * when the record could be read, its signer's domain, selector, algorithm, signing time and
 * validated timestamps.
 */
public record Result(String status, String message, String domain, String selector, String algorithm, Long time,
                     List<TimestampProof> timestamps) {
}
