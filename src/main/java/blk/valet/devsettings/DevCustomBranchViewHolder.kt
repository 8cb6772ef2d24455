/*
 * Holder for the custom branch row; it has no bind step.
 */
package blk.valet.devsettings

import android.view.View
import blk.valet.core.view.BaseViewHolder

class DevCustomBranchViewHolder(view: View) : BaseViewHolder(view)
