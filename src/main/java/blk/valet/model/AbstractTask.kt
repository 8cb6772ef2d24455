/*
 * Base for prioritised tasks; lower priority numbers compare first, and each subclass decides how
 * to run on an executor.
 */
package blk.valet.model

import java.util.concurrent.ExecutorService

abstract class AbstractTask(private val priority: Int) : Comparable<AbstractTask> {
    abstract fun execute(executorService: ExecutorService)
    override fun compareTo(other: AbstractTask) = priority.minus(other.priority)
}
