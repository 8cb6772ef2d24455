/*
 * Shows a custom progress layout inside an alert dialog. newInstance stores the message and the
 * optional title in arguments. onCreateDialog then inflates progress_dialog, fills its two text
 * views from those arguments and wraps the view in a title-less dialog with a transparent window.
 */
package blk.valet.core.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import blk.valet.R
import blk.valet.core.utils.hide

class ProgressDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view is inflated with no parent because the dialog, not a container, will own it.
        val rootView = View.inflate(context, R.layout.progress_dialog, null)

        val progressTitle = arguments?.getString(ARGS_PROGRESS_TITLE)

        // With no title in arguments, the title view is passed to hide() rather than shown with
        // empty text.
        if (progressTitle != null) {
            rootView.findViewById<TextView>(R.id.progressTitle).text = progressTitle
        } else {
            rootView.findViewById<TextView>(R.id.progressTitle).hide()
        }

        rootView.findViewById<TextView>(R.id.progressMessage).text = arguments?.getString(ARGS_PROGRESS_MESSAGE)


        // context!! throws if this runs while the fragment is not attached.
        return AlertDialog.Builder(context!!)
            .setView(rootView)
            .create().apply {
                // Drops the standard dialog title bar and clears the window background, so only
                // the inflated layout's own drawing shows.
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
    }

    companion object {
        const val TAG = "ProgressDialogFragment"

        private const val ARGS_PROGRESS_MESSAGE = "args_progress_message"
        private const val ARGS_PROGRESS_TITLE = "args_progress_title"

        fun newInstance(message: String, title: String? = null) = ProgressDialogFragment().apply {
            arguments = bundleOf(ARGS_PROGRESS_MESSAGE to message, ARGS_PROGRESS_TITLE to title)
        }
    }
}
