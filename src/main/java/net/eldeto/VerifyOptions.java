package net.eldeto;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Options for verification: a detached sidecar (else the signature is looked for inside the
 * file), a file name that helps recognise the format, the DoH resolver name, the algorithms
 * accepted (all when null or empty), TSA roots that timestamps are validated against, and
 * functions that replace the DNS TXT lookup and the HTTPS key fetch.
 */
public record VerifyOptions(byte[] sidecar, String filename, String resolver, Collection<String> algorithms,
                            List<X509Certificate> tsaRoots, Function<String, Answer> lookupTxt,
                            BiFunction<String, String, byte[]> fetchHttpsKey) {

    /** No sidecar, the {@code cloudflare} resolver, every algorithm, no timestamp validation. */
    public static VerifyOptions defaults() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builds {@link VerifyOptions}; the resolver starts as {@code cloudflare}. */
    public static final class Builder {
        private byte[] sidecar;
        private String filename;
        private String resolver = "cloudflare";
        private Collection<String> algorithms;
        private List<X509Certificate> tsaRoots;
        private Function<String, Answer> lookupTxt;
        private BiFunction<String, String, byte[]> fetchHttpsKey;

        public Builder sidecar(byte[] sidecar) {
            this.sidecar = sidecar;
            return this;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder resolver(String resolver) {
            this.resolver = resolver;
            return this;
        }

        public Builder algorithms(Collection<String> algorithms) {
            this.algorithms = algorithms;
            return this;
        }

        public Builder tsaRoots(List<X509Certificate> tsaRoots) {
            this.tsaRoots = tsaRoots;
            return this;
        }

        public Builder lookupTxt(Function<String, Answer> lookupTxt) {
            this.lookupTxt = lookupTxt;
            return this;
        }

        public Builder fetchHttpsKey(BiFunction<String, String, byte[]> fetchHttpsKey) {
            this.fetchHttpsKey = fetchHttpsKey;
            return this;
        }

        public VerifyOptions build() {
            return new VerifyOptions(sidecar, filename, resolver, algorithms, tsaRoots, lookupTxt, fetchHttpsKey);
        }
    }
}
