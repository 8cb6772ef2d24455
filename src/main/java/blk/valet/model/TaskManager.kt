/*
 * Dispatches tasks one at a time. Tasks enter a priority queue ordered by AbstractTask's
 * comparison, and the single-thread executor takes one, calls execute with the shared background
 * pool, clears currentTask and then pulls the next. runNextTaskFromQueue is synchronized, and the
 * currentTask check stops a second dispatch while one is pending. Only the execute calls are
 * serialized, so work they submit to the pool can overlap.
 */
package blk.valet.model

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object TaskManager {
    private val taskExecutor = Executors.newSingleThreadExecutor()
    private val runningQueue = PriorityBlockingQueue<AbstractTask>()
    private val taskQueue = LinkedBlockingQueue<Runnable>()

    private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    /**
     * The pool keeps NUMBER_OF_CORES threads; because taskQueue is unbounded, extra work waits in
     * the queue rather than adding threads.
     */
    private val backgroundExecutor = ThreadPoolExecutor(NUMBER_OF_CORES,
            NUMBER_OF_CORES * 2, 1, TimeUnit.SECONDS, taskQueue, BackgroundThreadFactory())

    private var currentTask: AbstractTask? = null

    fun addTask(task: AbstractTask) {
        runningQueue.add(task)
        runNextTaskFromQueue()
    }

    @Synchronized fun runNextTaskFromQueue() {
        if (currentTask == null && !runningQueue.isEmpty()) {
            currentTask = runningQueue.poll()
            taskExecutor.submit {
                currentTask?.let {
                    it.execute(backgroundExecutor)
                    currentTask = null
                }

                // Runs after currentTask is cleared, so the queue drains without a new addTask.
                runNextTaskFromQueue()
            }
        }
    }

    private class BackgroundThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(runnable)
            thread.name = "TaskManagerThread"
            thread.priority = Thread.MAX_PRIORITY
            // Logs only the thread name and the message of any uncaught throwable.
            thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e -> Log.e(TaskManager::class.java.simpleName, t.name + " encountered an error: " + e.message) }
            return thread
        }
    }
}
