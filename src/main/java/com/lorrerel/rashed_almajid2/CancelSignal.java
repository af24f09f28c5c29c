/*
 * A stop flag that one thread sets and a running job polls.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Asks a running job to stop. It may be cancelled from one thread and read from another.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
