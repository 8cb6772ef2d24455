/*
 * Shows a production toggle in a list row, checked when the bound item's isProd flag is true.
 */
package blk.valet.devsettings

import android.view.View
import android.widget.Switch

import blk.valet.R
import blk.valet.core.view.BaseViewHolder

class ProdSwitchViewHolder(view: View) : BaseViewHolder(view) {

    fun bind(item: ProdSwitchItem) {
        containerView.findViewById<Switch>(R.id.productionSwitch).isChecked = item.isProd
    }

}
