package com.common.lib.task;

/**
 * A unit of work that runs on the calling thread. Subclasses do their work in run() and call
 * finish() when it is over; by then their listeners have been told the outcome.
 */
public abstract class BaseTask {

    public abstract void run();

    protected void finish() {
        // Nothing is held between runs, so there is nothing to release.
    }
}
