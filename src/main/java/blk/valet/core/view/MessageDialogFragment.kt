/*
 * Builds a plain alert dialog with an optional title, a message and an OK button. newInstance
 * packs both strings into the arguments bundle, and onCreateDialog reads them back when the dialog
 * is built.
 */
package blk.valet.core.view

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

class MessageDialogFragment : DialogFragment() {

    /**
     * Text comes from arguments, which the fragment framework restores on recreation. A null title
     * leaves the dialog untitled, and context!! throws if the fragment is detached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(context!!)
            .setTitle(arguments?.getString(KEY_TITLE))
            .setMessage(arguments?.getString(KEY_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        val TAG: String = MessageDialogFragment::class.java.simpleName

        private const val KEY_TITLE = "key_title"
        private const val KEY_MESSAGE = "key_message"

        // Use this instead of the constructor; title defaults to null and is stored as a null
        // bundle entry.
        fun newInstance(message: String, title: String? = null): MessageDialogFragment =
            MessageDialogFragment().apply {
                arguments =
                    bundleOf(KEY_TITLE to title, KEY_MESSAGE to message)
            }
    }
}
