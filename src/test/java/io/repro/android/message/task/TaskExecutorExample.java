/*
 * Runs a TaskExecutor over integer squares and prints each future's result in the order the works
 * were enqueued.
 */
package io.repro.android.message.task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/*
 * Does a caller's part: a few works, one of them urgent and one asked for twice, and their results.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorExample {
    static class Square implements TaskExecutor.Work<Integer> {
        final int n;

        Square(int n) {
            this.n = n;
        }

        @Override
        public Integer call() {
            return n * n;
        }

        @Override
        public boolean isSameWork(TaskExecutor.Work other) {
            // Equal n means the same work, whatever the instance, which is what lets the repeated
            // square(2) count as one work with the first.
            return other instanceof Square && ((Square) other).n == n;
        }

        @Override
        public void cancel2() {
        }

        @Override
        public int hashCode() {
            // Equal n gives equal hashes, in step with isSameWork.
            return n;
        }

        @Override
        public String toString() {
            return "square(" + n + ")";
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured Log output to standard out, so the executor's log lines
        // print beside the results.
        ShadowLog.stream = System.out;
        TaskExecutor<Integer> executor = new TaskExecutor<>();
        // LinkedHashMap keeps insertion order, so the results print in enqueue order; the keys are
        // only labels.
        Map<String, Future<Integer>> futures = new LinkedHashMap<>();
        for (int n = 1; n <= 3; n++) {
            futures.put("LOWEST square(" + n + ")", executor.enqueue(new Square(n), TaskExecutor.Priority.LOWEST));
        }
        futures.put("HIGHEST square(4)", executor.enqueue(new Square(4), TaskExecutor.Priority.HIGHEST));
        futures.put("LOWEST square(2) again", executor.enqueue(new Square(2), TaskExecutor.Priority.LOWEST));
        for (Map.Entry<String, Future<Integer>> entry : futures.entrySet()) {
            // get blocks until that work has a result, so the loop waits for all five futures in
            // turn.
            System.out.println(entry.getKey() + " = " + entry.getValue().get());
        }
    }
}
