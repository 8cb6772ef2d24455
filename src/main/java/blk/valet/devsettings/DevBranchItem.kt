/*
 * List row for one branch; isSelected is mutable so selection can change in place.
 */
package blk.valet.devsettings

import blk.valet.network.Branch

class DevBranchItem(val branch: Branch, var isSelected: Boolean) : BaseDevItem()
