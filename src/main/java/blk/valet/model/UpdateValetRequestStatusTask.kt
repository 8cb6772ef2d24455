/*
 * Wraps a valet-request status update as a task, passing 0 to AbstractTask.
 */
package blk.valet.model

import java.util.concurrent.ExecutorService

class UpdateValetRequestStatusTask(private val valetRequestId: Int?, private val valetRequest: ValetRequest)
    : AbstractTask(0) {

    override fun execute(executorService: ExecutorService) {
        // execute returns right after submitting, so TaskManager moves on before the repository
        // call finishes.
        executorService.submit {
            Repository.updateValetRequestStatus(valetRequestId, valetRequest)
        }
    }
}
