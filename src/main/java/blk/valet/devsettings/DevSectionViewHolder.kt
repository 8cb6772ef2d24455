/*
 * Binds a section header row by writing the item's title into its title text view.
 */
package blk.valet.devsettings

import android.view.View
import android.widget.TextView
import blk.valet.R
import blk.valet.core.view.BaseViewHolder

class DevSectionViewHolder(view: View) : BaseViewHolder(view) {

    fun bind(item: DevSectionItem) {
        containerView.findViewById<TextView>(R.id.title).text = item.title
    }
}
