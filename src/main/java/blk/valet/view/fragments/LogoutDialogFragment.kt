/*
 * Shows a logout confirmation dialog whose title, message and button labels come from the
 * arguments bundle built in newInstance. The positive button calls ValetApplication.logout(), and
 * the negative button only dismisses. Because the texts live in the arguments, a recreated
 * fragment rebuilds the same dialog.
 */
package blk.valet.view.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import blk.valet.ValetApplication

class LogoutDialogFragment : DialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return AlertDialog.Builder(context!!)
        .setTitle(arguments?.getString(KEY_TITLE))
        .setMessage(arguments?.getString(KEY_MESSAGE))
        .setPositiveButton(arguments?.getString(KEY_POSITIVE) ?: getString(android.R.string.ok)) { _, _ ->
          ValetApplication.logout()
        }
        .setNegativeButton(arguments?.getString(KEY_NEGATIVE) ?: getString(android.R.string.cancel), null)
        .create()
  }

  companion object {
    private const val KEY_TITLE = "key_title"
    private const val KEY_MESSAGE = "key_message"
    private const val KEY_POSITIVE = "key_positive"
    private const val KEY_NEGATIVE = "key_negative"

    val TAG = LogoutDialogFragment::class.java.simpleName

    fun newInstance(
        message : String,
        title: String? = null,
        positiveButton: String? = null,
        negativeButton: String? = null
    ): LogoutDialogFragment {
      return LogoutDialogFragment().apply {
        // Omitted values are stored as nulls, so they read back as null and the label defaults
        // apply.
        arguments = bundleOf(
            KEY_TITLE to title,
            KEY_MESSAGE to message,
            KEY_POSITIVE to positiveButton,
            KEY_NEGATIVE to negativeButton
        )
      }
    }
  }
}
