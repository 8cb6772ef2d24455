/*
 * Shared RecyclerView holder base whose containerView lets LayoutContainer extensions find child
 * views in each row.
 */
package blk.valet.core.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

abstract class BaseViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
