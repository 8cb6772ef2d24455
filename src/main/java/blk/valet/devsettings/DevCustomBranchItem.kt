/*
 * Stateless list row kind for custom branches, shared as a single object.
 */
package blk.valet.devsettings

object DevCustomBranchItem : BaseDevItem()
