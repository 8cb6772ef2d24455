/*
 * Keeps the valet request list fresh by polling the API and publishes each outcome through
 * LiveData. A sync posts loading and queues a GetValetRequestsTask through TaskManager, and that
 * task calls getValetRequests. getValetRequests fetches the first page, follows next links until
 * none is left, then schedules the next sync 20 seconds out and posts the list or an error
 * message. The pending timer and the in-flight fetch are shared state, and cancelSyncTimer stops
 * both and clears the list. Status updates follow the same task path, posting loading first and
 * then the request id or an error.
 */
package blk.valet.model

import androidx.lifecycle.MutableLiveData

import blk.valet.R
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.getString
import blk.valet.core.utils.notNullOrBlank
import blk.valet.network.ApiService
import blk.valet.network.BLDefaultQueryMapBuilder
import blk.valet.network.Client
import blk.valet.viewmodel.ValetResponse
import blk.valet.viewmodel.ValetResponse.Companion.error
import blk.valet.viewmodel.ValetResponse.Companion.loading
import blk.valet.viewmodel.ValetResponse.Companion.success

import com.welravia.core.network.RetrofitException

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.TimerTask

object Repository {

    /**
     * Polling interval in milliseconds, counted from the end of each fetch.
     */
    private const val SYNC_TIMER_DELAY = 20000L

    val requests = MutableLiveData<ValetResponse<List<ValetRequest>>>()
    val updatedRequest = MutableLiveData<ValetResponse<Int>>()

    private var timer: Timer? = null
    /**
     * Volatile because getValetRequests assigns it on an executor thread while cancelSyncTimer may
     * read it from another thread.
     */
    @Volatile private var fetch: Disposable? = null

    /**
     * A zero delay syncs at once; otherwise any pending timer is replaced, so only one scheduled
     * sync exists at a time.
     */
    fun syncValetRequestsByTimer(delay: Long = getDelayForSyncTimer()) {
        if (delay == 0L) {
            syncValetRequestsNow()
        } else {
            timer?.cancel()
            timer = createTimer({ syncValetRequestsNow() }, delay)
        }
    }

    /**
     * Cancelling first keeps a pending timer from starting a second fetch.
     */
    fun syncValetRequestsNow() {
        timer?.cancel()
        addGetValetRequestsTask()
    }

    fun cancelSyncTimer() {
        timer?.cancel()
        // A fetch still in flight would reschedule the timer and post its list.
        fetch?.dispose()
        requests.postValue(null)
    }

    fun addUpdateValetRequestStatusTask(valetRequestId: Int?, valetRequest: ValetRequest) {
        // setValue only works on the main thread, so this method must be called there.
        updatedRequest.value = loading()
        TaskManager.addTask(UpdateValetRequestStatusTask(valetRequestId, valetRequest))
    }

    fun updateValetRequestStatus(valetRequestId: Int?, valetRequest: ValetRequest) {
        // A null id is sent as 0 and reported back as 0 on success.
        Client.apiService
            .updateValetRequest(valetRequestId ?: 0, valetRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updatedRequest.postValue(success(valetRequestId ?: 0))
            }, { e ->
                updatedRequest.postValue(error(getErrorMessage(e)))
            })
    }

    /**
     * Remaining wait until one interval after the last successful sync. Example: a sync 5000 ms
     * ago gives 15000, a sync 25000 ms ago gives 0, and no stored date also gives 0.
     */
    private fun getDelayForSyncTimer(): Long {
        val lastSyncDate = StoreManager.lastSyncDateStore.load()
        return if (lastSyncDate != null) {
            val dateDifference = Date().time - lastSyncDate.time
            if (SYNC_TIMER_DELAY > dateDifference) SYNC_TIMER_DELAY - dateDifference else 0
        } else {
            0
        }
    }

    private fun addGetValetRequestsTask() {
        // setValue throws IllegalStateException off the main thread, which happens when a timer
        // thread triggers the sync, so postValue is the fallback.
        try {
            requests.value = loading()
        } catch (e: IllegalStateException) {
            requests.postValue(loading())
        }
        TaskManager.addTask(GetValetRequestsTask())
    }

    /**
     * Get response items for e.g. valet requests and recursively get data from the next link.
     */
    fun getValetRequests() {
        // Each call replaces the stored subscription, so only the latest fetch can be disposed by
        // cancelSyncTimer.
        fetch = Client.apiService
            .getRequests(BLDefaultQueryMapBuilder().apply {
                this.filter = FILTER
                this.orderBy = ORDER_BY
                this.expand = EXPAND
            }.build())
            .flatMap { response ->
                getDataFromNextLink(
                    response
                        .list
                        .asJsonArray
                        .map { ApiService.gson.fromJson(it, ValetRequest::class.java) }, response.nextLink
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ valetRequestList ->
                StoreManager.lastSyncDateStore.store(Date())
                // Reschedules after success and failure alike, so polling stops only when cancelled.
                syncValetRequestsByTimer(SYNC_TIMER_DELAY)
                requests.postValue(success(valetRequestList))
            }, {
                syncValetRequestsByTimer(SYNC_TIMER_DELAY)
                requests.postValue(error(getErrorMessage(it)))
            })
    }

    /**
     * Appends each following page to the list built so far, and emits the whole list once
     * notNullOrBlank yields null for the link. A failure on any page fails the whole chain.
     */
    private fun getDataFromNextLink(
        list: List<ValetRequest>, nextLink: String?
    ): Single<List<ValetRequest>> {
        return nextLink.notNullOrBlank {
            Client.apiService
                .getDataFromNextLink(Client.apiDomain?.domain?.dropLast(1) + URL(it).file)
                .flatMap { response ->
                    getDataFromNextLink(
                        list + response
                            .list
                            .asJsonArray
                            .map { ApiService.gson.fromJson(it, ValetRequest::class.java) }, response.nextLink
                    )
                }
        } ?: Single.just(list)
    }

    /**
     * Network errors and unknown kinds map to string resources, while HTTP errors use the
     * exception's own description.
     */
    private fun getErrorMessage(t: Throwable): String? =
        when ((t as? RetrofitException)?.kind) {
            RetrofitException.Kind.NETWORK -> getString(R.string.error_network)
            RetrofitException.Kind.HTTP -> (t as RetrofitException).localizedDescription
            // Errors raised outside the calls, such as an unreadable page or next link, are unknown.
            RetrofitException.Kind.UNEXPECTED, null -> getString(R.string.error_unknown)
        }

    /**
     * A new Timer is built each time because a cancelled Timer cannot schedule again. The task
     * runs once, on the timer's own background thread.
     */
    private fun createTimer(task: () -> Unit, delay: Long): Timer =
        Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    task()
                }
            }, delay)
        }
}

/**
 * Query options for the request list: related entities to expand, the two status ids to include,
 * and newest-first ordering.
 */
private const val EXPAND = "Status,Vehicle(\$expand=Tag,State),RequestUser,RequestUnit,Property"
private const val FILTER = "StatusId eq 1 or StatusId eq 2"
private const val ORDER_BY = "RequestDate desc, CreateDate desc"
