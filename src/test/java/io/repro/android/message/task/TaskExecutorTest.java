/*
 * Checks TaskExecutor's scheduling with Gate works that block on a shared latch, so the test
 * decides when a running work may finish. Each test enqueues its first work through
 * enqueueWhileRunning, so every later enqueue meets a work already running; counting down release
 * then lets every blocked call return. runs records each call's key in order and workers its
 * threads, so the assertions can check order, merging of equal works, preemption by HIGHEST and
 * dropping of LOWEST works. JUnit builds a new instance for each test, so every test starts with
 * fresh latches, lists and executor.
 */
package io.repro.android.message.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {
    private static final TaskExecutor.Priority LOWEST = TaskExecutor.Priority.LOWEST;
    private static final TaskExecutor.Priority HIGHEST = TaskExecutor.Priority.HIGHEST;

    private final TaskExecutor<String> executor = new TaskExecutor<>();
    // Each run appends its key; works of one key are the same work.
    private final List<String> runs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Collects the thread of every call; a set, so one worker leaves size 1.
     */
    private final Set<Thread> workers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Counted down once to free every blocked call; from then on later calls pass straight
     * through.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Reaches zero on the first call to start; later countDown calls on it have no effect.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    /** Waits for the test's release before it returns "key#run". */
    class Gate implements TaskExecutor.Work<String> {
        final String key;
        /**
         * Counts how often the executor called cancel2 on this instance, which the preemption and
         * cancel tests check.
         */
        int cancels;

        Gate(String key) {
            this.key = key;
        }

        @Override
        public String call() {
            // The key is recorded before started is counted down, so once the test wakes the first
            // run is already in runs.
            runs.add(key);
            workers.add(Thread.currentThread());
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Collections.frequency walks the list, and a synchronized list must be locked by hand
            // to be walked; the count is how many runs this key has had so far, so a rerun after
            // preemption returns key#2.
            synchronized (runs) {
                return key + "#" + Collections.frequency(runs, key);
            }
        }

        @Override
        public boolean isSameWork(TaskExecutor.Work other) {
            // Two Gates are the same work when their keys are equal, even as different instances.
            return other instanceof Gate && ((Gate) other).key.equals(key);
        }

        @Override
        public void cancel2() {
            cancels++;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Returns only after a Gate's call has started, so the next enqueue meets a running work
     * instead of an idle executor; it is used for each test's first work, which is the one that
     * starts.
     */
    private Future<String> enqueueWhileRunning(Gate work) throws InterruptedException {
        Future<String> future = executor.enqueue(work, LOWEST);
        started.await();
        return future;
    }

    @Test
    public void worksRunInOrderOnOneWorker() throws Exception {
        Future<String> a = enqueueWhileRunning(new Gate("a"));
        Future<String> b = executor.enqueue(new Gate("b"), LOWEST);
        Future<String> c = executor.enqueue(new Gate("c"), LOWEST);
        // a's call is still held on release, so its future cannot be done yet.
        assertFalse(a.isDone());
        release.countDown();

        assertEquals("a#1", a.get());
        assertEquals("b#1", b.get());
        assertEquals("c#1", c.get());
        // Three runs in enqueue order, all on one thread.
        assertEquals(Arrays.asList("a", "b", "c"), runs);
        assertEquals(1, workers.size());
    }

    @Test
    public void equalWorksShareOneRun() throws Exception {
        Future<String> running = enqueueWhileRunning(new Gate("a"));
        // Same key as the running work, so this future gets a's result without a second run.
        Future<String> mergedToRunning = executor.enqueue(new Gate("a"), LOWEST);
        Future<String> waiting = executor.enqueue(new Gate("b"), LOWEST);
        // Same key as the waiting b, so it shares b's one run.
        Future<String> mergedToWaiting = executor.enqueue(new Gate("b"), LOWEST);
        release.countDown();

        assertEquals("a#1", running.get());
        assertEquals("a#1", mergedToRunning.get());
        assertEquals("b#1", waiting.get());
        assertEquals("b#1", mergedToWaiting.get());
        // One run per key, so runs holds a and b only once each.
        assertEquals(Arrays.asList("a", "b"), runs);
    }

    @Test
    public void highestPreemptsTheRunningWorkWhichRunsAgainAfterIt() throws Exception {
        Gate low = new Gate("low");
        Future<String> lowFuture = enqueueWhileRunning(low);
        Future<String> highFuture = executor.enqueue(new Gate("high"), HIGHEST);
        Future<String> higherFuture = executor.enqueue(new Gate("higher"), HIGHEST);
        // After both HIGHEST enqueues, low has been cancelled exactly once.
        assertEquals(1, low.cancels);
        release.countDown();

        // high still gets high#1, though runs shows higher ran before it.
        assertEquals("high#1", highFuture.get());
        assertEquals("higher#1", higherFuture.get());
        // low's second run sees two entries of low in runs and so returns low#2; the timeout
        // bounds the wait for that rerun.
        assertEquals("low#2", lowFuture.get(10, TimeUnit.SECONDS));
        // The preempted work goes back once, behind both HIGHEST works.
        assertEquals(Arrays.asList("low", "higher", "high", "low"), runs);
    }

    @Test
    public void cancelPrecachingTasksDropsEveryLowestTask() throws Exception {
        Gate running = new Gate("running");
        Future<String> runningFuture = enqueueWhileRunning(running);
        Future<String> waitingFuture = executor.enqueue(new Gate("waiting"), LOWEST);
        // Drops both LOWEST works, the running one and the waiting one, while the running call
        // stays blocked on release.
        executor.cancelPrecachingTasks();
        Future<String> highFuture = executor.enqueue(new Gate("high"), HIGHEST);
        release.countDown();

        assertEquals("high#1", highFuture.get());
        // Of the two dropped works, only the running one had cancel2 called.
        assertEquals(1, running.cancels);
        // Neither dropped work runs again; only high runs after them.
        assertEquals(Arrays.asList("running", "high"), runs);
        // Neither dropped future ever completes: each get times out after 100 ms, which the empty
        // catch expects.
        for (Future<String> dropped : Arrays.asList(runningFuture, waitingFuture)) {
            try {
                dropped.get(100, TimeUnit.MILLISECONDS);
                fail("a cancelled task's future completed");
            } catch (TimeoutException expected) {
            }
        }
        // The log text is matched by prefix only, so whatever follows the key in the message does
        // not matter.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(
                "TaskExecutor#cancelPrecachingTasks: Cancelled a precaching-task. LOWEST#waiting#")));
    }
}
