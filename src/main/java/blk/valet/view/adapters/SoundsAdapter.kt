/*
 * Lists all notification sounds under one header row and ticks the current one. Row 0 is the
 * header and row n shows the sound with id n - 1, so the 11 sounds fill 12 rows. A tap reports the
 * sound's file to the listener, records its id as selected and rebinds every row, so only the
 * tapped row keeps its tick.
 */
package blk.valet.view.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import blk.valet.R
import blk.valet.core.model.StoreManager
import blk.valet.core.utils.getString
import blk.valet.core.utils.inflate
import blk.valet.core.utils.invisible
import blk.valet.core.utils.show

class SoundsAdapter(private val listener: OnNotificationSoundSelectedListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until a row is tapped, and until then the tick follows the stored sound file.
     */
    private var selectedSoundId: Int? = null
    private val sounds = NotificationSound.values()

    /**
     * Only position 0 is a section header; every other position is a sound row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ListItemType.SECTION.ordinal else ListItemType.SOUND.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ListItemType.SECTION.ordinal) {
            HeaderViewHolder(parent.inflate(R.layout.list_item_section))
        } else {
            val viewHolder = SoundViewHolder(parent.inflate(R.layout.list_item_sound))
            viewHolder.itemView.setOnClickListener {
                // Tapping the row at position 3 reports "BELL_1.mp3" and selects id 2.
                listener.onNotificationSoundClick(NotificationSound.getSoundFileById(viewHolder.adapterPosition - 1))
                selectedSoundId = viewHolder.adapterPosition - 1
                notifyDataSetChanged()
            }
            viewHolder
        }
    }

    /**
     * One extra row for the header.
     */
    override fun getItemCount(): Int = sounds.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(getString(R.string.change_sound_sounds))
        } else if (holder is SoundViewHolder) {
            holder.bind(position - 1)
        }
    }

    inner class SoundViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(soundId: Int) {
            // Before any tap, the tick compares this row's file name with the stored notification
            // sound file; after a tap, only selectedSoundId decides.
            if (selectedSoundId != null) {
                if (selectedSoundId == soundId) {
                    itemView.findViewById<ImageView>(R.id.currentNotificationSound).show()
                } else {
                    itemView.findViewById<ImageView>(R.id.currentNotificationSound).invisible()
                }
            } else if (NotificationSound.getSoundFileById(soundId) == StoreManager.notificationSoundStore.load()) {
                itemView.findViewById<ImageView>(R.id.currentNotificationSound).show()
            } else {
                itemView.findViewById<ImageView>(R.id.currentNotificationSound).invisible()
            }
            itemView.findViewById<TextView>(R.id.sound).text = NotificationSound.getSoundNameById(soundId)
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(text: String) =
                with(itemView.findViewById<TextView>(R.id.title)) {
                    setText(text)
                }
    }
}
