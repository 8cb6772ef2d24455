/*
 * Shows the valet requests held by a view model, keeps them synced, and lets the user move a
 * request from pending to accepted to closed. onCreate subscribes to two LiveData streams. List
 * results drive the sync snackbar, the action bar title and subtitle, the empty-state view, the
 * adapter, and a sound plus vibration while any request is pending. Single-request results refresh
 * one adapter row. A row click stores the request id and opens a confirmation dialog, whose
 * callback onStatusChanged finds the request by that id and asks the view model for the next
 * status.
 */
package blk.valet.view.fragments

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import blk.valet.R
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.applicationContext
import blk.valet.core.utils.format
import blk.valet.core.utils.hide
import blk.valet.core.utils.invisible
import blk.valet.core.utils.observe
import blk.valet.core.utils.shouldAnimateSnackbar
import blk.valet.core.utils.show
import blk.valet.core.view.MessageDialogFragment
import blk.valet.model.ValetRequest
import blk.valet.view.SyncSnackBarBehavior
import blk.valet.view.adapters.NotificationSound
import blk.valet.view.adapters.STATUS_ACCEPTED
import blk.valet.view.adapters.STATUS_ACCEPT_PENDING
import blk.valet.view.adapters.STATUS_CLOSED
import blk.valet.view.adapters.ValetRequestClickListener
import blk.valet.view.adapters.ValetRequestsAdapter
import blk.valet.viewmodel.ValetRequestsViewModel
import blk.valet.viewmodel.ValetResponse

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import java.util.Date

class ValetRequestsFragment : Fragment(), ValetRequestClickListener, OnStatusChangedListener {

    companion object {
        val TAG: String = ValetRequestsFragment::class.java.simpleName

        fun newInstance(): ValetRequestsFragment {
            return ValetRequestsFragment()
        }
    }

    private lateinit var accessibilityManager: AccessibilityManager

    private var actionBar: ActionBar? = null
    /**
     * Set by onValetRequestClick and read back in onStatusChanged and in the update-error branch.
     * It stays null until the first click, so those lookups find nothing before then.
     */
    private var selectedValetRequestId: Int? = null
    private var syncSnackBar: Snackbar? = null
    private var viewModel: ValetRequestsViewModel? = null

    /**
     * The player is replaced after every release, so until onDestroy this always refers to an
     * unreleased instance.
     */
    private var mediaPlayer = MediaPlayer()

    /**
     * Kept on the fragment so a recreated view can show the last property name before the next
     * sync. It is empty until a non-empty list arrives.
     */
    private var title = ""

    /**
     * Created once per fragment with the fragment as click listener, so it survives view
     * recreation and is reattached to each new RecyclerView.
     */
    private val adapter = ValetRequestsAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Looked up once here because onViewCreated needs it to decide whether the snackbar gets
        // an animated behaviour.
        accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        viewModel = ViewModelProvider(this).get(ValetRequestsViewModel::class.java)
        // The observers are registered in onCreate with the fragment itself, so they are attached
        // once per fragment instance rather than once per view.
        observeValetRequestsLiveData()
        observeUpdatedValetRequestLiveData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_valet_requests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup action bar
        actionBar = (activity as? AppCompatActivity)?.supportActionBar
        // Reapplies the remembered title so a recreated view shows the last property name at once.
        setTitle(title)
        setSubtitle()

        // Setup recycler view
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.requestsRecyclerView)
        recyclerView.adapter = adapter
        // Requests already cached by the view model, such as after view recreation, are shown
        // without waiting for a sync.
        viewModel?.valetRequests?.let { requests -> adapter.requests = requests }

        // Setup snack bar
        if (shouldAnimateSnackbar(accessibilityManager)) {
            val layoutParams = requireView().findViewById<RecyclerView>(R.id.requestsRecyclerView).layoutParams as? CoordinatorLayout.LayoutParams
            if (layoutParams != null) {
                layoutParams.behavior = SyncSnackBarBehavior(context!!, null)
                requireView().findViewById<RecyclerView>(R.id.requestsRecyclerView).requestLayout()
            }
        }

        // The text is empty because configureSyncSnackBar hides the default text and inserts a
        // custom layout. The callback invalidates the options menu so onPrepareOptionsMenu
        // re-evaluates the sync item.
        syncSnackBar = Snackbar.make(requireView().findViewById<CoordinatorLayout>(R.id.container), "", Snackbar.LENGTH_INDEFINITE).apply {
            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Only a timeout dismissal counts here, because hideSyncSnackBar ends the bar
                    // by switching it to a short duration and letting it time out.
                    if (event == DISMISS_EVENT_TIMEOUT) {
                        activity?.invalidateOptionsMenu()
                    }
                }

                override fun onShown(sb: Snackbar?) {
                    activity?.invalidateOptionsMenu()
                }
            })
        }
        configureSyncSnackBar()

        // A non-null cached list means a sync already ran, so only the timer-based sync is
        // started. A null list means nothing is loaded yet, so a sync starts immediately. An empty
        // cached list gets the empty-state view here, since no SUCCESS arrives until the next
        // sync.
        val requests = viewModel?.valetRequests
        if (requests != null) {
            viewModel?.syncValetRequestsByTimer()
            if (requests.isEmpty()) {
                requireView().findViewById<TextView>(R.id.noRequestsErrorView).show()
            }
        } else {
            viewModel?.syncValetRequestsNow()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Syncing stops with the view because the LiveData callbacks read views through
        // requireView.
        viewModel?.stopSyncingValetRequests()
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.release()
        // The player is recreated after release so later stop/release calls in
        // playNotificationSound act on a fresh instance; onDestroy releases it.
        mediaPlayer = MediaPlayer()
    }

    /**
     * Releases the fresh player that onDestroyView created after releasing the previous one.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.synchronize)?.let {
            // The item is enabled only when the snackbar exists and is hidden. Before the view
            // exists, null == false is false, so the item starts disabled.
            it.isEnabled = syncSnackBar?.isShown == false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_valet_requests, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.synchronize -> {
                // The icon may be either drawable type. The compat cast is tried first, and the
                // framework type is used if that cast throws.
                try {
                    (item.icon as AnimatedVectorDrawableCompat).start()
                } catch (cc: ClassCastException) {
                    (item.icon as AnimatedVectorDrawable).start()
                }
                viewModel?.syncValetRequestsNow()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onValetRequestClick(valetRequest: ValetRequest) {
        selectedValetRequestId = valetRequest.id
        // A request without a statusId opens no dialog, and showConfirmationDialogForStatus
        // ignores statuses other than pending and accepted.
        valetRequest.statusId?.let { showConfirmationDialogForStatus(it) }
    }

    override fun onStatusChanged() {
        // Looks the request up in the view model's current list rather than using the clicked
        // object. If a sync removed that id in the meantime, nothing is sent.
        val request = viewModel?.valetRequests?.firstOrNull { it.id == selectedValetRequestId }
        request?.let {
            adapter.showRequestStatusChangeProgress(it)
            // Sends a ValetRequest carrying only the new status. STATUS_ACCEPT_PENDING maps to
            // STATUS_ACCEPTED and STATUS_ACCEPTED maps to STATUS_CLOSED; any other status maps to
            // null.
            viewModel?.updateValetRequestStatus(
                it.id,
                ValetRequest(
                    statusId = when (it.statusId) {
                        STATUS_ACCEPT_PENDING -> STATUS_ACCEPTED
                        STATUS_ACCEPTED -> STATUS_CLOSED
                        else -> null
                    }
                )
            )
        }
    }

    private fun observeValetRequestsLiveData() {
        viewModel?.valetRequestsLiveData?.observe(this) { valetResponse ->
            valetResponse?.let {
                // SUCCESS ends the snackbar and refreshes the subtitle from the stored sync time.
                // LOADING shows the snackbar; ERROR hides it and opens the message dialog.
                when (valetResponse.status) {
                    ValetResponse.Status.SUCCESS -> {
                        hideSyncSnackBar()
                        setSubtitle()
                        valetResponse.data?.let { requests ->
                            if (requests.isNotEmpty()) {
                                // Only the first request supplies the title; a null property gives
                                // an empty title.
                                title = requests[0].property?.name ?: ""
                                setTitle(title)
                                requireView().findViewById<TextView>(R.id.noRequestsErrorView).hide()
                            } else {
                                requireView().findViewById<TextView>(R.id.noRequestsErrorView).show()
                            }
                            // The adapter receives its own mutable copy of the list.
                            adapter.requests = requests.toMutableList()
                            // Runs on every successful sync whose list contains a pending request,
                            // not only when new requests appear.
                            playNotificationSoundIfNeeded(requests)
                        }
                    }
                    ValetResponse.Status.LOADING -> {
                        showSyncSnackBar()
                    }
                    ValetResponse.Status.ERROR -> {
                        hideSyncSnackBar()
                        showErrorMessage(valetResponse.message ?: getString(R.string.error_unknown))
                    }
                }
            }
        }
    }

    private fun observeUpdatedValetRequestLiveData() {
        viewModel?.updatedValetRequestLiveData?.observe(this) { valetResponse ->
            valetResponse?.let { response ->
                when (response.status) {
                    ValetResponse.Status.SUCCESS -> {
                        response.data?.let {
                            viewModel?.valetRequests?.let { requests ->
                                if (requests.isNotEmpty()) {
                                    requireView().findViewById<TextView>(R.id.noRequestsErrorView).hide()
                                } else {
                                    requireView().findViewById<TextView>(R.id.noRequestsErrorView).show()
                                }
                            }
                            adapter.updateValetRequest(it)
                        }
                    }
                    ValetResponse.Status.LOADING -> {
                    }
                    ValetResponse.Status.ERROR -> {
                        // After a failed update, the cached request is handed back to the adapter
                        // so its row shows the status held before the attempt.
                        showErrorMessage(valetResponse.message ?: getString(R.string.error_unknown))
                        viewModel?.let { vm ->
                            val request = vm.valetRequests?.firstOrNull { it.id == selectedValetRequestId }
                            request?.let { adapter.updateValetRequest(request) }
                        }
                    }
                }
            }
        }
    }

    private fun showConfirmationDialogForStatus(valetRequestStatus: Int) {
        var message = ""
        var title = ""
        when (valetRequestStatus) {
            STATUS_ACCEPT_PENDING -> {
                message = getString(R.string.valet_requests_dialog_accept_message)
                title = getString(R.string.valet_requests_accept)
            }
            STATUS_ACCEPTED -> {
                message = getString(R.string.valet_requests_dialog_close_message)
                title = getString(R.string.valet_requests_close)
            }
        }
        // The blank check filters out statuses that matched no branch above, so no dialog opens
        // for them.
        if (message.isNotBlank() && title.isNotBlank()) {
            showConfirmationDialog(message, title)
        }
    }

    private fun showSyncSnackBar() {
        // Restores LENGTH_INDEFINITE, which hideSyncSnackBar replaced with LENGTH_SHORT. The call
        // is skipped while the bar is visible so it is not re-shown.
        if (syncSnackBar?.isShown != true) {
            syncSnackBar?.let {
                it.setDuration(Snackbar.LENGTH_INDEFINITE)
                it.show()
            }
        }
    }

    private fun hideSyncSnackBar() {
        // Hiding re-shows the visible bar with a short duration so it leaves by timeout, which the
        // onDismissed callback relies on. It does nothing if the bar is not shown.
        if (syncSnackBar?.isShown == true) {
            syncSnackBar?.let {
                it.setDuration(Snackbar.LENGTH_SHORT)
                it.show()
            }
        }
    }

    private fun showErrorMessage(errorMessage: String) {
        // A new dialog opens only when no MessageDialogFragment is currently added under the tag,
        // so repeated errors do not stack dialogs.
        if (childFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) !is DialogFragment || !(childFragmentManager.findFragmentByTag(MessageDialogFragment.TAG) as DialogFragment).isAdded) {
            // The part after the first newline becomes the first argument and the part before it
            // the second. For example, "A\nB" gives newInstance("B", "A"), and text after a second
            // newline is dropped.
            if (errorMessage.contains("\n")) {
                val errorSplit = errorMessage.split("\n")
                MessageDialogFragment.newInstance(errorSplit[1], errorSplit[0])
            } else {
                MessageDialogFragment.newInstance(errorMessage)
            }.show(childFragmentManager, MessageDialogFragment.TAG)
        }
    }

    private fun setTitle(title: String) {
        if (actionBar?.title != title) {
            actionBar?.title = title
        }
    }

    private fun setSubtitle() {
        actionBar?.let {
            // When no sync date is stored, the current time is formatted instead.
            val lastUpdateTime = StoreManager.lastSyncDateStore.load()?.format(R.string.last_updated_time_format)
            it.subtitle = getString(R.string.valet_requests_last_updated, lastUpdateTime ?: Date().format(R.string.last_updated_time_format))
        }
    }

    private fun showConfirmationDialog(withMessage: String, withPositiveButtonTitle: String) {
        // Any dialog still registered under the tag blocks a second one, so double clicks open
        // only one.
        if (childFragmentManager.findFragmentByTag(ValetRequestConfirmationDialogFragment.TAG) !is DialogFragment) {
            val dialog = ValetRequestConfirmationDialogFragment.newInstance(withMessage, withPositiveButtonTitle)
            // The dialog calls onStatusChanged on this fragment when the user confirms.
            dialog.setOnStatusChangedListener(this)
            dialog.show(childFragmentManager, ValetRequestConfirmationDialogFragment.TAG)
        }
    }

    private fun playNotificationSoundIfNeeded(valetRequests: List<ValetRequest>) {
        // A single pending request anywhere in the list triggers both sound and vibration.
        if (valetRequests.firstOrNull { it.statusId == STATUS_ACCEPT_PENDING } != null) {
            playNotificationSound()
            vibrate()
        }
    }

    private fun playNotificationSound() {
        StoreManager.notificationSoundStore.load()?.let { notificationSoundId ->
            if (notificationSoundId != NotificationSound.getSoundFileById(NotificationSound.NO_SOUND.ordinal)) {
                // A new player is built for each play because setDataSource needs an idle player.
                // A sound that is still playing from an earlier sync is stopped and restarted.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
                mediaPlayer.release()
                mediaPlayer = MediaPlayer()
                applicationContext.resources.assets?.let { assetManager ->
                    assetManager.openFd(notificationSoundId).also {
                        // The stored value is used as an asset path, and the offset and length
                        // select that asset's bytes within the descriptor. prepare runs
                        // synchronously on the calling thread before start.
                        mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                        it.close()
                        mediaPlayer.prepare()
                        mediaPlayer.start()
                    }
                }
            }
        }
    }

    private fun vibrate() {
        val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The pattern waits 0 ms, vibrates 500 ms, pauses 150 ms and vibrates 500 ms. The repeat
        // index of -1 plays it once.
        val pattern = longArrayOf(0, 500, 150, 500)
        // API 26 and later use VibrationEffect; older versions use the long-array overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            vibrator.vibrate(pattern, -1)
        }
    }

    private fun configureSyncSnackBar() {
        syncSnackBar?.view?.layoutParams?.width = CoordinatorLayout.LayoutParams.MATCH_PARENT
        // Once shown, the bar's CoordinatorLayout behaviour is cleared, which removes the
        // swipe-to-dismiss behaviour that Material snackbars carry.
        syncSnackBar?.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(transientBottomBar: Snackbar) {
                val layoutParams = transientBottomBar.view.layoutParams as? CoordinatorLayout.LayoutParams
                layoutParams?.behavior = null
            }
        })
        val snackbarLayout = syncSnackBar?.view as ViewGroup
        // The default text view is hidden, the custom sync layout is inserted at index 0, and
        // padding is zeroed so that layout fills the bar.
        snackbarLayout.findViewById<View>(R.id.snackbar_text).invisible()
        val syncSnackBarView = View.inflate(context, R.layout.view_sync_snackbar, null)
        snackbarLayout.setPadding(0, 0, 0, 0)
        snackbarLayout.addView(syncSnackBarView, 0)
    }
}
