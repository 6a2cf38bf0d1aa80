/*
 * Runs submitted units of work one at a time on a background thread started on demand, merging
 * requests for equal work so one run answers several callers. enqueue puts a Task at the head
 * (HIGHEST) or tail (LOWEST) of a shared queue; Worker pops tasks, runs each outside the lock,
 * then passes the result to every TaskFuture gathered on it. The queue, runningTask and
 * workerThread are read and changed only under the taskQueue monitor. A HIGHEST request preempts
 * the running task by marking it cancelled and requeueing it, so that run's result is dropped and
 * the task runs again after the newcomer.
 */
package io.repro.android.message.task;

import io.repro.android.m;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class TaskExecutor<V> {

    // synchronized using taskQueue.
    protected final LinkedList<Task<V>> taskQueue = new LinkedList<>();

    // synchronized using taskQueue.
    protected Task<V> runningTask;

    // synchronized using taskQueue.
    protected Thread workerThread;

    /**
     * Guarded by this object's monitor through isStopped, not by taskQueue; while it is false,
     * enqueue starts a worker whenever none is alive.
     */
    private boolean stopped = false;

    protected synchronized boolean isStopped() {
        return stopped;
    }

    /*
     * @param work function.
     * @param priority HIGHEST or LOWEST.
     * @return Future
     */
    Future<V> enqueue(Work<V> work, Priority priority) {
        // Each call gets its own future; if its task is merged into an equal one, this future
        // moves into that task's futures list and still receives the shared result.
        TaskFuture<V> future = new TaskFuture<>();
        Task<V> enqueueTask = new Task<>(work, priority, future);
        synchronized (taskQueue) {
            m.e("enqueueTask: task = " + enqueueTask);

            // Equality comes from Work.isSameWork, so a request for the work already executing
            // just attaches its future to that run instead of queuing a repeat.
            if (runningTask != null && runningTask.equals(enqueueTask)) {
                // 実行中タスクと同じ処理なのでfutureを追加
                runningTask.merge(enqueueTask);
                m.e("enqueueTask: merged to running task = " + runningTask);
            } else {
                // Example: running R, queue [A, B], and B equal to the new HIGHEST task C; R is
                // cancelled and pushed first giving [R, A, B], B is removed and merged into C,
                // then C goes to the head, leaving [C, R, A].
                if (enqueueTask.priority == Priority.HIGHEST) {
                    // A running task not yet preempted goes back to the head once and runs again
                    // after the new one; its current run still finishes, but its result is
                    // discarded.
                    if (runningTask != null && !runningTask.isCancelled() && runningTask.cancel()) {
                        taskQueue.offerFirst(runningTask);
                        m.e("enqueueTask: cancelled running task = " + runningTask);
                    }
                    if (taskQueue.contains(enqueueTask)) {
                        // キューにある同じworkの待ちタスクを削除して自分に統合
                        int index = taskQueue.indexOf(enqueueTask);
                        enqueueTask.merge(taskQueue.remove(index));
                        m.e("enqueueTask: merged another task = " + enqueueTask);
                    }
                    taskQueue.offerFirst(enqueueTask);
                    m.e("enqueueTask: added to head");
                } else if (enqueueTask.priority == Priority.LOWEST) {
                    // A LOWEST duplicate keeps the queued task's position and priority and only
                    // adds its future to it.
                    if (!taskQueue.contains(enqueueTask)) {
                        taskQueue.offerLast(enqueueTask);
                        m.e("enqueueTask: added to tail");
                    } else {
                        // 待ち行列にある同じタスクにfutureを追加
                        int index = taskQueue.indexOf(enqueueTask);
                        Task<V> alreadyEnqueuedTask = taskQueue.get(index);
                        alreadyEnqueuedTask.merge(enqueueTask);
                        m.e("enqueueTask: merged by another task = " + alreadyEnqueuedTask);
                    }
                }
            }

            // Worker clears workerThread under the same lock when it finds the queue empty, so
            // this check and the thread's exit cannot interleave; the next enqueue then starts a
            // fresh thread.
            if (workerThread == null && !isStopped()) {
                workerThread = new Thread(new Worker(), "io.repro.android.message.data.TaskExecutor#enqueueTask");
                workerThread.start();
            }
        }
        return future;
    }

    /**
     * Drops every LOWEST task: queued ones are cancelled and removed, and a running one is
     * cancelled and detached by nulling runningTask, which makes Worker skip result delivery when
     * its call returns. Futures of dropped tasks get no result from this executor.
     */
    public void cancelPrecachingTasks() {
        synchronized (taskQueue) {
            if (runningTask != null && runningTask.priority == Priority.LOWEST) {
                m.b("TaskExecutor#cancelPrecachingTasks: Cancelled a running precaching-task. " + runningTask);
                runningTask.cancel();
                runningTask = null;
            }
            Iterator<Task<V>> it = taskQueue.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (task.priority == Priority.LOWEST) {
                    m.b("TaskExecutor#cancelPrecachingTasks: Cancelled a precaching-task. " + task);
                    task.cancel();
                    it.remove();
                }
            }
        }
    }

    /*
     * キューのタスクを順に実行し、キューが空になったらスレッドを終了する
     */
    class Worker implements Runnable {
        @Override
        public void run() {
            while (true) {
                // ロック中に次のタスクをRunningTaskにセットする
                Work<V> work;
                synchronized (taskQueue) {
                    Task<V> nextTask = taskQueue.pollFirst();
                    if (nextTask == null) {
                        workerThread = null;
                        return;
                    }
                    runningTask = nextTask;
                    m.e("execution start: " + runningTask);
                    // A preempted task requeued by a HIGHEST enqueue still carries cancelled =
                    // true; clearing it here lets this rerun deliver its result.
                    runningTask.setCancelled(false);
                    work = nextTask.work;
                }
                // lock:unlock
                V result = work.call();
                synchronized (taskQueue) {
                    // runningTask is null here only when cancelPrecachingTasks detached it during
                    // the call, so the result is discarded.
                    if (runningTask == null) {
                        m.e("execution end: the running task is null");
                        continue;
                    }
                    m.e("execution end: " + runningTask);
                    // cancelledだと結果をfutureにセットしない
                    if (!runningTask.isCancelled()) {
                        for (TaskFuture<V> future : runningTask.futures) {
                            future.setResult(result);
                        }

                    } else {
                        m.e("execution was cancelled: " + runningTask);
                    }
                    runningTask = null;
                }
                // lock: unlock
            }
        }
    }

    enum Priority {
        HIGHEST,
        LOWEST,
    }

    /*
     * function
     */
    interface Work<V2> {
        V2 call();
        boolean isSameWork(Work other);
        void cancel2();

        @Override
        int hashCode();
    }

    /*
     * Future
     */
    protected static class TaskFuture<V2> implements Future<V2> {

        /**
         * Count of one, so the first setResult releases all current and later callers of get.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private final Object lock = new Object();

        // synchronized with lock
        private V2 result;

        TaskFuture() {

        }

        /**
         * Stores the value before counting down, so a get that wakes on the latch reads the new
         * result under the same lock.
         */
        void setResult(V2 result) {
            m.e("setResult " + this);
            synchronized (lock) {
                this.result = result;
            }
            latch.countDown();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            io.repro.android.d.a("not supported");
            return false;
        }

        @Override
        public boolean isCancelled() {
            io.repro.android.d.a("not supported");
            return false;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() <= 0;
        }

        @Override
        public V2 get() throws InterruptedException {
            m.e("await before " + this);
            latch.await();
            m.e("await after " + this);
            synchronized (lock) {
                return result;
            }
        }

        @Override
        public V2 get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            m.e("await before " + this);
            // On timeout a TimeoutException is thrown instead of returning whatever result is
            // stored.
            boolean didComplete = latch.await(timeout, unit);
            m.e("await after " + this);
            synchronized (lock) {
                if (!didComplete) {
                    throw new TimeoutException();
                }
                return result;
            }
        }
    }

    /*
     * Task
     */
    protected static class Task<V2> {
        protected Work<V2> work;
        Priority priority;
        private LinkedList<TaskFuture<V2>> futures = new LinkedList<>();

        private boolean cancelled = false;

        Task(Work<V2> work, Priority priority, TaskFuture<V2> future) {
            this.work = work;
            this.priority = priority;
            futures.add(future);
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Always returns true, so in enqueue the preemption test reduces to whether a running task
         * exists and is not already cancelled.
         */
        boolean cancel() {
            work.cancel2();
            cancelled = true;
            return true;
        }

        /**
         * Takes over other's futures and lifts priority to HIGHEST if other had it; other.futures
         * becomes null, so other must not be queued, merged or completed afterwards.
         */
        void merge(Task<V2> other) {
            if (other.priority == Priority.HIGHEST) {
                this.priority = Priority.HIGHEST;
            }
            this.futures.addAll(other.futures);
            other.futures = null;
        }

        boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean equals(Object o) {
            // Only exact Task instances compare by work; subclasses fall back to identity
            // equality.
            if (Task.class.equals(o.getClass())) {
                return this.work.isSameWork(((Task)o).work);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            return this.work.hashCode();
        }

        @Override
        public String toString() {
            return priority + "#" + work + "#" + futures;
        }

    }

}
