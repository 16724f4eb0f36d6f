/*
 * Runs a median filter over a double array image of the given width and height on a SwingWorker
 * thread, spreading its rows across tasks on TalbeVik.executor. runFilter cuts the rows into
 * segments. For each pass it creates one task per segment for the chosen kernel size and shape,
 * submits them, and waits on them in order while watching for its own cancellation. Pass results
 * chain through the input and output fields: output starts as a copy of input, and before each
 * later pass input becomes a copy of output. A task failure surfaces through done(), and getResult
 * returns output.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Each task is given this worker and a row range; input, output, width and height are
 * package-visible fields.
 */
public class MedianFilterWorker extends SwingWorker {

    double[] input;
    double[] output;
    /**
     * height alone drives the segment split; width is only stored by this class.
     */
    int width, height;
    private int kernelSize, passes;
    private boolean useAltShape;

    /**
     * input is held by reference. kernelSize selects 3, 5 or 9, and useAltShape matters only for 5
     * and 9. Any other kernelSize runs no tasks, so the result is a plain copy of input.
     */
    public MedianFilterWorker(final double[] input, final int width, final int height, final int kernelSize, final int passes, final boolean useAltShape) {
        this.input = input;
        this.width = width;
        this.height = height;
        this.kernelSize = kernelSize;
        this.passes = passes;
        this.useAltShape = useAltShape;
    }

    /**
     * Returns null on every path; a task failure leaves as a RuntimeException.
     */
    protected Void runFilter() {

        // split the rows into one segment per thread, using fewer threads for small images
        int threads = TalbeVik.threadCount;
        // height / threads is integer division, and the +1 makes threads * wedge at least height +
        // 1, so every row falls inside some segment.
        int wedge = height / threads + 1;
        // Below 32 rows per segment, the thread count is cut so each segment gets about 32 rows.
        // For example, height 200 with 16 threads gives wedge 13, then 6 threads with wedge 34.
        // Fewer than 64 rows take one thread.
        if (wedge < 32) {
            // Math.max keeps one thread when height is under 32, where height / 32 would be zero.
            threads = Math.max(1, height / 32);
            wedge = height / threads + 1;
        }
        // One start and end pair per thread, fixed for all passes.
        int[][] segments = new int[threads][2];

        for (int k = 0; k < threads; k++) {
            // Segments are consecutive half-open ranges of wedge rows. With height 200 and wedge
            // 34 over 6 threads they are 0-34 and 34-68 up to 170-204, so the last end can pass
            // height.
            segments[k][0] = k * wedge;
            segments[k][1] = k * wedge + wedge;
        }

        // passes below 1 skip the loop entirely, leaving output null for getResult.
        for (int l = 0; l < passes; l++) {
            if (l == 0) {
                // output is created once, on the first pass, and the same array serves every later
                // pass.
                output = ArrayUtils.copy(input);
            }
            // kernelSize 3 has a single shape, and useAltShape is not read in this branch.
            if (kernelSize == 3) {
                Kernel3Task[] filterTasks = new Kernel3Task[threads];

                for (int k = 0; k < threads; k++) {
                    filterTasks[k] = new Kernel3Task(this, segments[k][0], segments[k][1]);
                    // The task objects themselves are tracked for isDone, get and cancel; the
                    // value that submit returns is not kept.
                    TalbeVik.executor.submit(filterTasks[k]);
                }

                for (int k = 0; k < threads; k++) {
                    // Polling with 1 ms sleeps, rather than blocking in get, lets this worker see
                    // its own cancellation while a task is still running.
                    while (!filterTasks[k].isDone()) {
                        try {
                            // An interrupt during the sleep is swallowed; a cancel(true) on this
                            // worker still shows up in the isCancelled check that follows.
                            Thread.sleep(1);
                        } catch (InterruptedException ignored) {
                        }

                        if (isCancelled()) {
                            // On cancellation each unfinished task is cancelled with interruption
                            // and all references are dropped before returning, so no later pass
                            // runs.
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null) {
                                    if (!filterTasks[b].isDone()) {
                                        filterTasks[b].cancel(true);
                                    }
                                    filterTasks[b] = null;
                                }
                            }
                            filterTasks = null;
                            return null;
                        }
                    }
                    try {
                        // The task is already done, so get returns at once or rethrows its
                        // failure. A task failure stops the remaining tasks and is rethrown, so
                        // done() reports it. Any other exception cancels this worker, and the
                        // check below then stops the remaining tasks.
                        filterTasks[k].get();
                        // Nulling a finished task marks it handled, so the cancellation sweeps
                        // skip it.
                        filterTasks[k] = null;
                    } catch (InterruptedException ignored) {
                        // An interrupt while getting a finished task becomes cancellation of this
                        // worker.
                        cancel(true);
                    } catch (ExecutionException e) {
                        for (int b = 0; b < threads; b++) {
                            if (filterTasks[b] != null && !filterTasks[b].isDone()) {
                                filterTasks[b].cancel(true);
                            }
                        }
                        // The task's cause is rewrapped in a RuntimeException, which leaves
                        // doInBackground and reaches done() inside an ExecutionException.
                        throw new RuntimeException(e.getCause());
                    } catch (CancellationException ignored) {
                        // A task cancelled from outside this worker also cancels the worker.
                        cancel(true);
                    }

                    // Checked after each task, so a cancellation raised by the handlers above
                    // stops the remaining tasks before the next one is awaited.
                    if (isCancelled()) {
                        for (int b = 0; b < threads; b++) {
                            if (filterTasks[b] != null) {
                                if (!filterTasks[b].isDone()) {
                                    filterTasks[b].cancel(true);
                                }
                                filterTasks[b] = null;
                            }
                        }
                        filterTasks = null;
                        return null;
                    }

                }

                for (int k = 0; k < threads; k++) {
                    if (filterTasks[k] != null) {
                        if (!filterTasks[k].isDone()) {
                            filterTasks[k].cancel(true);
                        }
                        filterTasks[k] = null;
                    }
                }

                filterTasks = null;

            } else if (kernelSize == 5) {
                // For kernel 5 and 9, useAltShape picks the Alt task class; the submit, wait,
                // failure and cancellation handling matches the kernel 3 branch.
                if (useAltShape) {
                    Kernel5AltTask[] filterTasks = new Kernel5AltTask[threads];

                    for (int k = 0; k < threads; k++) {
                        // A pass submits exactly threads tasks, one per segment.
                        filterTasks[k] = new Kernel5AltTask(this, segments[k][0], segments[k][1]);
                        TalbeVik.executor.submit(filterTasks[k]);
                    }

                    for (int k = 0; k < threads; k++) {
                        // Tasks are awaited in segment order, so a failure in a later segment is
                        // seen only once the earlier tasks have finished.
                        while (!filterTasks[k].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignored) {
                            }

                            if (isCancelled()) {
                                for (int b = 0; b < threads; b++) {
                                    if (filterTasks[b] != null) {
                                        if (!filterTasks[b].isDone()) {
                                            filterTasks[b].cancel(true);
                                        }
                                        filterTasks[b] = null;
                                    }
                                }
                                filterTasks = null;
                                return null;
                            }
                        }
                        try {
                            filterTasks[k].get();
                            filterTasks[k] = null;
                        } catch (InterruptedException ignored) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null && !filterTasks[b].isDone()) {
                                    filterTasks[b].cancel(true);
                                }
                            }
                            // As for kernel 3, unfinished tasks of this pass are cancelled before
                            // the failure is rethrown.
                            throw new RuntimeException(e.getCause());
                        } catch (CancellationException ignored) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null) {
                                    if (!filterTasks[b].isDone()) {
                                        filterTasks[b].cancel(true);
                                    }
                                    filterTasks[b] = null;
                                }
                            }
                            filterTasks = null;
                            return null;
                        }

                    }

                    for (int k = 0; k < threads; k++) {
                        if (filterTasks[k] != null) {
                            if (!filterTasks[k].isDone()) {
                                filterTasks[k].cancel(true);
                            }
                            filterTasks[k] = null;
                        }
                    }

                    filterTasks = null;

                } else {
                    Kernel5Task[] filterTasks = new Kernel5Task[threads];

                    for (int k = 0; k < threads; k++) {
                        filterTasks[k] = new Kernel5Task(this, segments[k][0], segments[k][1]);
                        TalbeVik.executor.submit(filterTasks[k]);
                    }

                    for (int k = 0; k < threads; k++) {
                        while (!filterTasks[k].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignored) {
                            }

                            if (isCancelled()) {
                                for (int b = 0; b < threads; b++) {
                                    if (filterTasks[b] != null) {
                                        if (!filterTasks[b].isDone()) {
                                            filterTasks[b].cancel(true);
                                        }
                                        filterTasks[b] = null;
                                    }
                                }
                                filterTasks = null;
                                return null;
                            }
                        }
                        try {
                            filterTasks[k].get();
                            filterTasks[k] = null;
                        } catch (InterruptedException ignored) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null && !filterTasks[b].isDone()) {
                                    filterTasks[b].cancel(true);
                                }
                            }
                            throw new RuntimeException(e.getCause());
                        } catch (CancellationException ignored) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null) {
                                    if (!filterTasks[b].isDone()) {
                                        filterTasks[b].cancel(true);
                                    }
                                    filterTasks[b] = null;
                                }
                            }
                            filterTasks = null;
                            return null;
                        }

                    }

                    for (int k = 0; k < threads; k++) {
                        if (filterTasks[k] != null) {
                            if (!filterTasks[k].isDone()) {
                                filterTasks[k].cancel(true);
                            }
                            filterTasks[k] = null;
                        }
                    }

                    filterTasks = null;

                }
            } else if (kernelSize == 9) {
                // kernelSize 9 makes the same choice, between Kernel9AltTask and Kernel9Task.
                if (useAltShape) {
                    Kernel9AltTask[] filterTasks = new Kernel9AltTask[threads];

                    for (int k = 0; k < threads; k++) {
                        filterTasks[k] = new Kernel9AltTask(this, segments[k][0], segments[k][1]);
                        TalbeVik.executor.submit(filterTasks[k]);
                    }

                    for (int k = 0; k < threads; k++) {
                        while (!filterTasks[k].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignored) {
                            }

                            if (isCancelled()) {
                                for (int b = 0; b < threads; b++) {
                                    if (filterTasks[b] != null) {
                                        if (!filterTasks[b].isDone()) {
                                            filterTasks[b].cancel(true);
                                        }
                                        filterTasks[b] = null;
                                    }
                                }
                                filterTasks = null;
                                return null;
                            }
                        }
                        try {
                            filterTasks[k].get();
                            filterTasks[k] = null;
                        } catch (InterruptedException ignored) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null && !filterTasks[b].isDone()) {
                                    filterTasks[b].cancel(true);
                                }
                            }
                            throw new RuntimeException(e.getCause());
                        } catch (CancellationException ignored) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null) {
                                    if (!filterTasks[b].isDone()) {
                                        filterTasks[b].cancel(true);
                                    }
                                    filterTasks[b] = null;
                                }
                            }
                            filterTasks = null;
                            return null;
                        }

                    }

                    for (int k = 0; k < threads; k++) {
                        if (filterTasks[k] != null) {
                            if (!filterTasks[k].isDone()) {
                                filterTasks[k].cancel(true);
                            }
                            filterTasks[k] = null;
                        }
                    }

                    filterTasks = null;

                } else {
                    // Used when useAltShape is false; its loops mirror the kernel 3 branch.
                    Kernel9Task[] filterTasks = new Kernel9Task[threads];

                    for (int k = 0; k < threads; k++) {
                        filterTasks[k] = new Kernel9Task(this, segments[k][0], segments[k][1]);
                        TalbeVik.executor.submit(filterTasks[k]);
                    }

                    for (int k = 0; k < threads; k++) {
                        while (!filterTasks[k].isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignored) {
                            }

                            if (isCancelled()) {
                                for (int b = 0; b < threads; b++) {
                                    if (filterTasks[b] != null) {
                                        if (!filterTasks[b].isDone()) {
                                            filterTasks[b].cancel(true);
                                        }
                                        filterTasks[b] = null;
                                    }
                                }
                                filterTasks = null;
                                return null;
                            }
                        }
                        try {
                            filterTasks[k].get();
                            filterTasks[k] = null;
                        } catch (InterruptedException ignored) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null && !filterTasks[b].isDone()) {
                                    filterTasks[b].cancel(true);
                                }
                            }
                            throw new RuntimeException(e.getCause());
                        } catch (CancellationException ignored) {
                            cancel(true);
                        }

                        if (isCancelled()) {
                            for (int b = 0; b < threads; b++) {
                                if (filterTasks[b] != null) {
                                    if (!filterTasks[b].isDone()) {
                                        filterTasks[b].cancel(true);
                                    }
                                    filterTasks[b] = null;
                                }
                            }
                            filterTasks = null;
                            return null;
                        }

                    }

                    for (int k = 0; k < threads; k++) {
                        if (filterTasks[k] != null) {
                            if (!filterTasks[k].isDone()) {
                                filterTasks[k].cancel(true);
                            }
                            filterTasks[k] = null;
                        }
                    }

                    filterTasks = null;

                }
            }

            // After the last pass input is dropped. Otherwise input becomes a copy of this pass's
            // output, so the next pass filters the previous result while writing into the same
            // output array.
            if (l == passes - 1) {
                input = null;
            } else {
                input = ArrayUtils.copy(output);
            }

        }

        // Returns null whether the passes finish or stop early; the filtered data is read through
        // getResult.
        segments = null;
        return null;

    }

    /**
     * Runs on the event dispatch thread after doInBackground ends. get rethrows a failure from
     * runFilter as an ExecutionException, which is passed to ErrorReporter with the label
     * MedianDoubleFilter, while cancellation and interruption are ignored.
     */
    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignored) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, "MedianDoubleFilter");
        } catch (CancellationException ignored) {
        }

    }

    /**
     * Returns the output array itself, so callers see any later writes to it; it is null before
     * the first pass and after clear().
     */
    public double[] getResult() {
        return output;
    }

    /**
     * Drops both array references, so getResult returns null afterwards.
     */
    public void clear() {
        input = null;
        output = null;
    }

    /**
     * Runs on a background thread; its null result carries no data.
     */
    @Override
    protected Object doInBackground() {
        return runFilter();
    }

}
