/*
 * Holder for the crash button row; it binds no item data.
 */
package blk.valet.devsettings

import android.view.View
import blk.valet.core.view.BaseViewHolder

class CrashButtonViewHolder(view: View) : BaseViewHolder(view)
