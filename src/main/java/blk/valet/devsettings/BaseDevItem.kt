/*
 * Sealed root of the developer settings rows, so when-expressions can cover every row kind.
 */
package blk.valet.devsettings

sealed class BaseDevItem
