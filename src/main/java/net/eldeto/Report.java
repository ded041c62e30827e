package net.eldeto;

import java.util.List;

/**
 * The verdicts on a signed target: the binding (the container format or {@code detached}), one
 * result per signature record, how many signature records were found, and how many timestamps
 * were validated.
 */
public record Report(String binding, List<Result> records, int signatures, int timestamps) {
}
