/*
 * Copies the repository's request list into a local mutable list and turns the repository's update
 * results into status changes on those local requests. Transformations only run while observed, so
 * valetRequests stays null until valetRequestsLiveData has an observer. A successful update moves
 * accept-pending to accepted or accepted to closed, and closed requests leave the local list. Sync
 * and status-update calls go to Repository unchanged.
 */
package blk.valet.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import blk.valet.model.Repository
import blk.valet.model.ValetRequest
import blk.valet.view.adapters.STATUS_ACCEPTED
import blk.valet.view.adapters.STATUS_ACCEPT_PENDING
import blk.valet.view.adapters.STATUS_CLOSED

class ValetRequestsViewModel : ViewModel() {

    /**
     * Filled from each successful result and changed in place by status updates.
     */
    var valetRequests: MutableList<ValetRequest>? = null

    val valetRequestsLiveData: LiveData<ValetResponse<List<ValetRequest>>> =
        Transformations.map(Repository.requests) {
            if (it == null) {
                return@map it
            }

            if (it.status == ValetResponse.Status.SUCCESS) {
                it.data?.let { data ->
                    valetRequests = data.toMutableList()
                    return@map ValetResponse.success(data)
                }
            }

            it
        }

    /**
     * Each repository emission yields a fresh LiveData, so observers see only the result of the
     * latest update.
     */
    val updatedValetRequestLiveData: LiveData<ValetResponse<ValetRequest>> = Transformations.switchMap(Repository.updatedRequest) {
        val data = MutableLiveData<ValetResponse<ValetRequest>>()

        if (it == null) {
            return@switchMap data
        }

        when (it.status) {
            ValetResponse.Status.SUCCESS -> {
                // The success payload is a request id; an id not found in valetRequests, or a null
                // list, posts nothing.
                it.data?.let { requestId ->
                    valetRequests?.find { it.id == requestId }?.let {
                        // Advance the request to its next status
                        when (it.statusId) {
                            STATUS_ACCEPT_PENDING -> it.statusId = STATUS_ACCEPTED
                            STATUS_ACCEPTED -> it.statusId = STATUS_CLOSED
                        }

                        // For example, an accepted request becomes closed here and is removed;
                        // statuses other than the two above stay as they are.
                        if (it.statusId == STATUS_CLOSED) {
                            valetRequests?.remove(it)
                        } else {
                            valetRequests?.map { req -> if (req.id == requestId) it else req }
                        }

                        // The same object that was changed above, so observers get its new status.
                        data.postValue(ValetResponse.success(it))
                    }
                }
            }
            ValetResponse.Status.LOADING -> data.postValue(ValetResponse.loading())
            ValetResponse.Status.ERROR -> data.postValue(ValetResponse.error(it.message))
        }

        return@switchMap data
    }

    fun syncValetRequestsNow() {
        Repository.syncValetRequestsNow()
    }

    fun syncValetRequestsByTimer() {
        Repository.syncValetRequestsByTimer()
    }

    fun stopSyncingValetRequests() {
        Repository.cancelSyncTimer()
    }

    fun updateValetRequestStatus(valetRequestId: Int?, valetRequest: ValetRequest) {
        Repository.addUpdateValetRequestStatusTask(valetRequestId, valetRequest)
    }

    override fun onCleared() {
        super.onCleared()
        // Resets the shared repository value so a later ViewModel is not replayed the last update.
        Repository.updatedRequest.postValue(null)
    }
}
