/*
 * Implements the signal with one flag that nothing resets.
 */
package com.lorrerel.rashed_almajid2;

/**
 * A CancelSignal that stays cancelled once cancel is called.
 */
public class CancelToken implements CancelSignal {
    /**
     * volatile so that a job on another thread sees the cancel.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
