/*
 * Table of notification sounds, each pairing a numeric id with a display name that getString reads
 * once, when the enum is first loaded. Ids map list positions to sounds, and a sound's file is its
 * constant name plus ".mp3", so id 2 gives "BELL_1.mp3".
 */
package blk.valet.view.adapters

import blk.valet.R
import blk.valet.core.utils.getString

enum class NotificationSound(private val id: Int, private val soundName: String) {

    NO_SOUND(0, getString(R.string.change_sound_no_sound)),
    BUZZ(1, getString(R.string.change_sound_buzz)),
    BELL_1(2, getString(R.string.change_sound_bell_1)),
    BELL_2(3, getString(R.string.change_sound_bell_2)),
    BELL_3(4, getString(R.string.change_sound_bell_3)),
    BELL_4(5, getString(R.string.change_sound_bell_4)),
    BELL_5(6, getString(R.string.change_sound_bell_5)),
    BELL_6(7, getString(R.string.change_sound_bell_6)),
    BELL_7(8, getString(R.string.change_sound_bell_7)),
    BELL_8(9, getString(R.string.change_sound_bell_8)),
    HONK(10, getString(R.string.change_sound_honk));

    companion object {

        /**
         * Null when no sound has this id.
         */
        fun getSoundNameById(id: Int): String? =
                values().find { it.id == id }?.soundName

        fun getSoundFileById(id: Int): String =
                StringBuilder().append(values().find { it.id == id }?.name).append(".mp3").toString()
    }
}
