/*
 * List row for one environment, with a mutable selection flag.
 */
package blk.valet.devsettings

import blk.valet.network.Environment

class DevEnvironmentItem(val environment: Environment, var isSelected: Boolean) : BaseDevItem()
