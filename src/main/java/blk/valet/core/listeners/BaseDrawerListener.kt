package blk.valet.core.listeners

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Runs the action once the drawer has closed; with removeAfterClose it then removes itself, so a
 * later close does not run it again.
 */
class BaseDrawerListener(
    private val removeAfterClose: Boolean,
    private val onClosed: () -> Unit
) : DrawerLayout.SimpleDrawerListener() {

    override fun onDrawerClosed(drawerView: View) {
        onClosed()
        if (removeAfterClose) {
            (drawerView.parent as DrawerLayout).removeDrawerListener(this)
        }
    }
}
