/*
 * Holds the production switch state; it is mutable so the switch listener can update it.
 */
package blk.valet.devsettings

class ProdSwitchItem(var isProd: Boolean) : BaseDevItem()
