/*
 * Callback SoundsAdapter calls with the tapped sound's file name, such as "BUZZ.mp3".
 */
package blk.valet.view.adapters

interface OnNotificationSoundSelectedListener {

    fun onNotificationSoundClick(notificationSoundFile: String)

}
