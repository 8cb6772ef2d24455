/*
 * Fills a branch row from a DevBranchItem: the branch name, a check icon only when the item is
 * selected, and a delete button.
 */
package blk.valet.devsettings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import blk.valet.R
import blk.valet.core.view.BaseViewHolder
import blk.valet.network.CustomBranch

class DevBranchViewHolder(view: View) : BaseViewHolder(view) {

    fun bind(item: DevBranchItem) {
        // Only CustomBranch rows offer deletion; other rows set the button to GONE, so it takes no
        // layout space.
        containerView.findViewById<ImageView>(R.id.deleteBranchButton).visibility =
            if (item.branch is CustomBranch) View.VISIBLE else View.GONE
        containerView.findViewById<TextView>(R.id.branchName).text = item.branch.name
        containerView.findViewById<ImageView>(R.id.branchCheckIcon).visibility =
            if (item.isSelected) View.VISIBLE else View.GONE
    }
}
