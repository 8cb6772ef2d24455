/*
 * Keeps a RecyclerView inside a CoordinatorLayout clear of a Snackbar by tying the list's bottom
 * margin to the Snackbar's visible height. CoordinatorLayout calls layoutDependsOn to pair the two
 * views, then calls onDependentViewChanged as the Snackbar moves.
 */
package blk.valet.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import kotlin.math.max

/**
 * A behaviour for recycler view, which will move recycler view when snack bar appears.
 */
class SyncSnackBarBehavior(context: Context, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<RecyclerView>(context, attrs) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: RecyclerView, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: RecyclerView, dependency: View): Boolean {
        val lp = child.layoutParams as CoordinatorLayout.LayoutParams

        // The visible part is the height minus the downward slide, floored at zero; for example,
        // height 120 and translationY 40 give a margin of 80, and translationY 120 gives 0.
        lp.bottomMargin = max(0f, dependency.height - dependency.translationY).toInt()

        child.layoutParams = lp

        return false
    }
}
