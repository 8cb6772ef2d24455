/*
 * Fills an environment row with its env text and shows the check icon only when the item is
 * selected.
 */
package blk.valet.devsettings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import blk.valet.R
import blk.valet.core.view.BaseViewHolder
import blk.valet.network.Environment

class DevEnvironmentViewHolder(view: View) : BaseViewHolder(view) {

    fun bind(item: DevEnvironmentItem) {
        containerView.findViewById<TextView>(R.id.environmentName).text = item.environment.env
        containerView.findViewById<ImageView>(R.id.environmentCheckIcon).visibility =
            if (item.isSelected) View.VISIBLE else View.GONE
        // The divider is shown only for Environment.LIVE; every other environment row sets it to
        // GONE.
        containerView.findViewById<View>(R.id.environmentDivider).visibility =
            if (item.environment == Environment.LIVE) View.VISIBLE else View.GONE
    }
}
