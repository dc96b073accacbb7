/*
 * Gives ExecutorService behaviour without threads: execute runs each task inline, so the caller
 * blocks until it returns, and the shutdown methods only set and report one flag.
 */
package eu.elnerex.mapi.opi.nl.payment;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task on the thread that hands it in, at once.
 */
public class SameThreadExecutorService extends AbstractExecutorService {

    /**
     * volatile, so a shutdown made on one thread is seen by isShutdown on another.
     */
    private volatile boolean shutdown;

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        return List.of();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return true;
    }
}
