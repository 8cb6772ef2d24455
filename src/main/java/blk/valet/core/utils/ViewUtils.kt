/*
 * Small View and ViewGroup extensions for visibility, the soft keyboard and inflation, plus a
 * check on whether snackbar animation should run.
 */
package blk.valet.core.utils

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes

/**
 * GONE also frees the view's layout space, unlike invisible, which keeps it.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/**
 * The parent supplies layout params, but by default the view is not added to it.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToParent: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutRes, this, attachToParent)

/**
 * True only when no spoken-feedback accessibility service is enabled; a null list counts as empty.
 */
fun shouldAnimateSnackbar(accessibilityManager: AccessibilityManager) =
        accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNullOrEmpty()
