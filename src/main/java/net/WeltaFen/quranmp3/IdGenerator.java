package net.WeltaFen.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique ids, for request codes and the like. */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    static int next() {
        return nextId.getAndIncrement();
    }
}
