/*
 * Stateless list row for the crash button, so a single shared object suffices.
 */
package blk.valet.devsettings

object CrashButtonItem : BaseDevItem()
