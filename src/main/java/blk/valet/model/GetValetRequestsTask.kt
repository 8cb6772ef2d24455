/*
 * Priority-1 task that submits a valet request fetch to the given executor and returns without
 * waiting for it.
 */
package blk.valet.model

import java.util.concurrent.ExecutorService

class GetValetRequestsTask : AbstractTask(1) {
    override fun execute(executorService: ExecutorService) {
        executorService.submit(Runnable {
            Repository.getValetRequests()
        })
    }
}
