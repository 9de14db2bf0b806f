/*
 * Runs a set of Boolean-returning callables one after another and reports the outcome through one
 * future. Each execute method links a future per callable onto the previous one with
 * Futures.transformAsync. The chain starts from a trigger future that is completed only after all
 * links exist. Each task is submitted to the chain's single-thread executor, so tasks never
 * overlap. A null result cancels the remaining steps, a thrown exception fails them, and a
 * watchdog thread cancels the chain if it has not finished within the timeout.
 */
package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CallableChain {
    private static final String TAG = CallableChain.class.getSimpleName();

    /**
     * Kept in insertion order, so callables run in the order they were added, and adding the same
     * instance twice keeps one entry at its first position. It is guarded by its own monitor
     * because add and remove may race with a chain being linked; a chain takes its links at
     * execute time, so later changes only affect later runs.
     */
    private final Set<Callable<Boolean>> callables = new LinkedHashSet<>();
    /**
     * Every chain built by this instance shares this one thread, so tasks from chains started
     * together queue behind one another instead of running in parallel.
     */
    private final ListeningExecutorService executorService =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    /**
     * Milliseconds for the whole chain, counted from the trigger, not per callable.
     */
    private final int timeout;

    public CallableChain(int timeout) {
        this.timeout = timeout;
    }

    public void add(Callable<Boolean> callable) {
        synchronized (callables) {
            callables.add(callable);
        }
    }

    public void remove(Callable<Boolean> callable) {
        synchronized (callables) {
            callables.remove(callable);
        }
    }

    public ListenableFuture<Boolean> executeChain() {
        SettableFuture<Boolean> trigger = SettableFuture.create();
        // The first future is our trigger, subsequent futures are linked via registerCallable
        ListenableFuture<Boolean> futureResults =
                registerCallable(trigger, Callables.returning(Boolean.TRUE));
        synchronized (callables) {
            for (Callable<Boolean> callable : callables) {
                futureResults = registerCallable(futureResults, callable);
            }
        }

        // After the chain has been linked, trigger the first element to get execution started
        trigger(trigger, futureResults);

        // Cancelling the returned future does not reach the chain; from outside, only the watchdog
        // timeout stops it.
        return Futures.nonCancellationPropagating(futureResults);
    }

    public ListenableFuture<Boolean> executeChain(ExecutorService service) {
        SettableFuture<Boolean> trigger = SettableFuture.create();
        // The first future is our trigger, subsequent futures are linked via registerCallable
        ListenableFuture<Boolean> futureResults =
                registerCallable(
                        trigger, Callables.returning(Boolean.TRUE), service);
        synchronized (callables) {
            for (Callable<Boolean> callable : callables) {
                futureResults = registerCallable(futureResults, callable, service);
            }
        }

        // After the chain has been linked, trigger the first element to get execution started
        trigger(trigger, futureResults);

        return Futures.nonCancellationPropagating(futureResults);
    }

    public ListenableFuture<Boolean> executePropagatingChain() {
        SettableFuture<Boolean> trigger = SettableFuture.create();
        // The first future is our trigger, subsequent futures are linked via registerPropagatingCallable
        ListenableFuture<Boolean> futureResults =
                registerCallable(trigger, Callables.returning(Boolean.TRUE));
        synchronized (callables) {
            for (Callable<Boolean> callable : callables) {
                futureResults = registerPropagatingCallable(futureResults, callable);
            }
        }

        // After the chain has been linked, trigger the first element to get execution started
        trigger(trigger, futureResults);

        return Futures.nonCancellationPropagating(futureResults);
    }

    private void trigger(
            SettableFuture<Boolean> trigger,
            final ListenableFuture<Boolean> futureResults) {
        if (trigger.set(Boolean.TRUE)) {
            // If blocking, prevent the chain from executing indefinitely by using a timeout.
            new Thread(
                            () -> {
                                try {
                                    futureResults.get(timeout, TimeUnit.MILLISECONDS);
                                } catch (TimeoutException e) {
                                    // Cancelling the last link propagates back through the
                                    // transformAsync links, so pending steps are dropped and a
                                    // running task may be interrupted.
                                    futureResults.cancel(true);
                                } catch (InterruptedException | ExecutionException | CancellationException e) {
                                    // Failures and cancellations from inside the chain, such as a
                                    // callable throwing or returning null, end up here and are
                                    // only logged.
                                    Logger.i(TAG, "Exception raised", e);
                                }
                            })
                    .start();
        }
    }

    private ListenableFuture<Boolean> registerCallable(
            ListenableFuture<Boolean> inputFuture,
            final Callable<Boolean> task) {
        return Futures.transformAsync(
                inputFuture,
                input -> {
                    // A previous step that returned null stops the chain here. False does not stop
                    // it, so the plain chain yields the last callable's value.
                    if (input == null) {
                        return Futures.immediateCancelledFuture();
                    }
                    // Submitting the task rather than calling it returns at once, so this
                    // transform never blocks the single executor thread it runs on.
                    return executorService.submit(task);
                },
                executorService);
    }

    // The given service only runs the transformation; the task itself is submitted to the chain's own executor.
    private ListenableFuture<Boolean> registerCallable(
            ListenableFuture<Boolean> inputFuture,
            final Callable<Boolean> task,
            ExecutorService service) {
        return Futures.transformAsync(
                inputFuture,
                input -> {
                    if (input == null) {
                        return Futures.immediateCancelledFuture();
                    }
                    return executorService.submit(task);
                },
                service);
    }

    private ListenableFuture<Boolean> registerPropagatingCallable(
            ListenableFuture<Boolean> inputFuture,
            final Callable<Boolean> task) {
        return Futures.transformAsync(
                inputFuture,
                input -> {
                    if (input == null) {
                        return Futures.immediateCancelledFuture();
                    }
                    PropagatingCallable callable = new PropagatingCallable(task);
                    // Example: task results true, false, true give step results true, false,
                    // false; the third task still runs, but its true is masked by the false input.
                    callable.setPropagatedResult(input);
                    return executorService.submit(callable);
                },
                executorService);
    }

    /**
     * Wraps a task so its result is ANDed with the previous step's result. A null task result
     * becomes false, so later steps keep running instead of being cancelled.
     */
    private static class PropagatingCallable implements Callable<Boolean> {
        private final Callable<Boolean> call;
        private Boolean propagatedResult = true;

        public PropagatingCallable(Callable<Boolean> call) {
            this.call = call;
        }

        public void setPropagatedResult(Boolean result) {
            propagatedResult = result;
        }

        public Boolean getPropagatedResult() {
            return propagatedResult;
        }

        @Override
        public Boolean call() throws Exception {
            Boolean value = call.call();
            // propagatedResult is not null here, because it is only set from a non-null input and
            // otherwise keeps its default of true.
            return (value != null && propagatedResult) ? value : false;
        }
    }
}
