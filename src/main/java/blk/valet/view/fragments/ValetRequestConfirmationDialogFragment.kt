/*
 * Shows a confirmation dialog whose message and positive label come from its arguments. On confirm
 * it notifies the listener set through setOnStatusChangedListener, and Cancel only dismisses.
 */
package blk.valet.view.fragments

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

class ValetRequestConfirmationDialogFragment : DialogFragment() {
  /**
   * Kept only in this instance, not in the arguments, so a recreated fragment has no listener
   * until it is set again.
   */
  private var listener: OnStatusChangedListener? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return AlertDialog.Builder(context!!)
        .setMessage(arguments?.getString(KEY_MESSAGE))
        .setPositiveButton(arguments?.getString(KEY_POSITIVE)) { _, _ ->
          listener?.onStatusChanged()
        }
        .setNegativeButton(getString(android.R.string.cancel), null)
        .create()
  }

  fun setOnStatusChangedListener(listener: OnStatusChangedListener) {
    this.listener = listener
  }

  companion object {
    private const val KEY_MESSAGE = "key_message"
    private const val KEY_POSITIVE = "key_positive"

    val TAG = ValetRequestConfirmationDialogFragment::class.java.simpleName

    /**
     * Both texts are required here because the positive label has no fallback.
     */
    fun newInstance(message: String, positiveButton: String): ValetRequestConfirmationDialogFragment {
      return ValetRequestConfirmationDialogFragment().apply {
        arguments = bundleOf(
            KEY_MESSAGE to message,
            KEY_POSITIVE to positiveButton
        )
      }
    }
  }
}
