/*
 * Called by ValetRequestsAdapter with the request whose action button was tapped.
 */
package blk.valet.view.adapters

import blk.valet.model.ValetRequest

interface ValetRequestClickListener {

    fun onValetRequestClick(valetRequest: ValetRequest)
}
