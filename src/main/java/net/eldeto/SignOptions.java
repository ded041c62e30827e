package net.eldeto;

import java.util.function.Consumer;

/**
 * Options for signing: whether to embed (signFile, signFolder), an optional source value, the
 * signing time in Unix seconds (now when null), deterministic ML-DSA, a file name that helps
 * recognise the format, an existing sidecar to append to, and a sink for fallback warnings.
 */
public record SignOptions(boolean embed, String source, Long time, boolean deterministic, String filename,
                          byte[] existingSidecar, Consumer<String> warn) {

    /** No embedding, no source, the current time, hedged signatures. */
    public static SignOptions defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The signing time, or the current Unix time when none was set. */
    public long timeOrNow() {
        return time != null ? time : System.currentTimeMillis() / 1000;
    }

    /** Builds {@link SignOptions}; every field starts unset. */
    public static final class Builder {
        private boolean embed;
        private String source;
        private Long time;
        private boolean deterministic;
        private String filename;
        private byte[] existingSidecar;
        private Consumer<String> warn;

        public Builder embed(boolean embed) {
            this.embed = embed;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder time(Long time) {
            this.time = time;
            return this;
        }

        public Builder deterministic(boolean deterministic) {
            this.deterministic = deterministic;
            return this;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder existingSidecar(byte[] existingSidecar) {
            this.existingSidecar = existingSidecar;
            return this;
        }

        public Builder warn(Consumer<String> warn) {
            this.warn = warn;
            return this;
        }

        public SignOptions build() {
            return new SignOptions(embed, source, time, deterministic, filename, existingSidecar, warn);
        }
    }
}
