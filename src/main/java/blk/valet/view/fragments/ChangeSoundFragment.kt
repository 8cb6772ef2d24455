/*
 * Lets the user pick a notification sound from a list, play each pick as a preview and save it
 * from the options menu. The adapter reports taps to onNotificationSoundClick, which records the
 * chosen file, refreshes the menu and starts the preview. onPrepareOptionsMenu compares that
 * recorded file with the stored value to decide whether the save item appears. One MediaPlayer
 * field is shared by all previews: it is replaced on every tap and released in onDestroy.
 */
package blk.valet.view.fragments

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration

import blk.valet.R
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.applicationContext
import blk.valet.view.adapters.NotificationSound
import blk.valet.view.adapters.OnNotificationSoundSelectedListener
import blk.valet.view.adapters.SoundsAdapter

import kotlinx.android.synthetic.main.fragment_change_sound.*

class ChangeSoundFragment : Fragment(), OnNotificationSoundSelectedListener {

  // Null until the user taps an entry; while null, the save item stays hidden.
  private var notificationSoundFile: String? = null
  // The fragment is the adapter's listener, so list taps arrive in onNotificationSoundClick.
  private val adapter = SoundsAdapter(this)
  // Holds at most one preview at a time, because each preview swaps in a new instance.
  private var mediaPlayer: MediaPlayer = MediaPlayer()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Needed so the framework calls this fragment's menu create, prepare and select callbacks.
    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_change_sound, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    (activity as? AppCompatActivity)?.supportActionBar?.apply {
      title = getString(R.string.change_sound_title)
      subtitle = null
    }

    soundsList.adapter = adapter
    soundsList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops only a player that is running; release then frees it either way.
    if (mediaPlayer.isPlaying) {
      mediaPlayer.stop()
    }
    mediaPlayer.release()
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    super.onPrepareOptionsMenu(menu)
    val saveItem = menu.findItem(R.id.save_notification_sound)
    notificationSoundFile?.let {
      // Save shows only for a choice that differs from the stored sound; tapping the already
      // stored sound keeps it hidden.
      saveItem.isVisible = StoreManager.notificationSoundStore.load() != it
    } ?: run {
      saveItem.isVisible = false
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_notification_sound, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.save_notification_sound -> {
        // Stores only when an entry was picked, but leaves the screen in either case.
        notificationSoundFile?.let { StoreManager.notificationSoundStore.store(it) }
        activity?.onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onNotificationSoundClick(notificationSoundFile: String) {
    this.notificationSoundFile = notificationSoundFile
    // Re-runs onPrepareOptionsMenu so the save item's visibility matches the new selection.
    activity?.invalidateOptionsMenu()
    playNotificationSound(notificationSoundFile)
  }

  private fun playNotificationSound(notificationSoundFile: String) {
    if (mediaPlayer.isPlaying) {
      mediaPlayer.stop()
    }
    // A released player cannot be reused, so a fresh one is created before any new source is set.
    mediaPlayer.release()
    mediaPlayer = MediaPlayer()
    // The "no sound" entry only stops the previous sound
    if (notificationSoundFile == NotificationSound.getSoundFileById(ID_NO_SOUND)) {
      return
    }
    val assetManager = applicationContext.resources.assets
    // openFd gives a descriptor with an offset and a length, so only that region of the asset is
    // handed to the player. The descriptor can be closed once the source is set. prepare runs
    // synchronously before start.
    assetManager?.openFd(notificationSoundFile)?.let {
      mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
      it.close()
      mediaPlayer.prepare()
      mediaPlayer.start()
    }
  }

  companion object {
    private const val ID_NO_SOUND = 0

    val TAG = ChangeSoundFragment::class.java.simpleName

    fun newInstance(): ChangeSoundFragment {
      return ChangeSoundFragment()
    }
  }
}
