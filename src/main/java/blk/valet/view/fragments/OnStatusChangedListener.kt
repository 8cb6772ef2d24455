/*
 * No-argument callback that a dialog fires when the user confirms.
 */
package blk.valet.view.fragments

interface OnStatusChangedListener {
  fun onStatusChanged()
}
