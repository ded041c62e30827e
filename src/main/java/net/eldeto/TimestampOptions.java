package net.eldeto;

/**
 * Options for timestamping: a file name that helps recognise the format ({@code .sdpp} forces
 * sidecar handling), the record line to stamp (null for the first, {@code "last"}, or a 1-based
 * number), and whether to renew the last timestamp instead of stamping the signature.
 */
public record TimestampOptions(String filename, String record, boolean renew) {

    /** The first record, its signature, the format recognised from the bytes alone. */
    public static TimestampOptions defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds {@link TimestampOptions}; every field starts unset. */
    public static final class Builder {
        private String filename;
        private String record;
        private boolean renew;

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder record(String record) {
            this.record = record;
            return this;
        }

        public Builder renew(boolean renew) {
            this.renew = renew;
            return this;
        }

        public TimestampOptions build() {
            return new TimestampOptions(filename, record, renew);
        }
    }
}
