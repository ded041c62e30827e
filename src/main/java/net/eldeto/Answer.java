package net.eldeto;

import java.util.List;

/** A DNS TXT answer and its DNSSEC state: {@code secure}, {@code insecure} or {@code indeterminate}. */
public record Answer(List<String> txt, String state) {
}
