/*
 * Callbacks for the developer settings screen: environment choice, production switch, branch
 * selection, adding and deleting branches, and the crash button.
 */
package blk.valet.devsettings

import blk.valet.network.Branch
import blk.valet.network.Environment

interface DevSettingsListener {
    fun onEnvironmentSelected(environment: Environment)
    fun onProductionSwitched(isProd: Boolean)
    fun onBranchSelected(branch: Branch)
    fun onBranchAdded(branch: Branch)
    fun onBranchDeleted(branch: Branch)
    fun onCrashButtonClick()
}
