/*
 * Hosts the developer settings list and acts as its listener. Each callback writes the choice to
 * DeveloperSettings storage, reinitializes Client when the network target changes, and then
 * rebuilds the list through updateDevSettings. Production mode is not stored; it is derived from
 * Client as the LIVE environment with no branch set. Turning production on clears all developer
 * settings and calls Client.initialize() with no arguments.
 */
package blk.valet.devsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import blk.valet.R
import blk.valet.network.Branch
import blk.valet.network.Client
import blk.valet.network.Environment

class DeveloperSettingsFragment : Fragment(), DevSettingsListener {

    private val adapter = DeveloperSettingsAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached before the first swapData, so the initial list goes straight
        // into the RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        updateDevSettings(isProd())
    }

    private fun updateDevSettings(isProd: Boolean) {
        // The selected environment shown in the list follows Client. Any value other than LIVE,
        // including null, is shown as DEV.
        val env = if (isLive()) Environment.LIVE else Environment.DEV
        adapter.swapData(
                isProd,
                env,
                DeveloperSettings.branchListStorage.load(),
                DeveloperSettings.branchStorage.load())
    }

    override fun onCrashButtonClick() {
        throw RuntimeException("Test Crash")
    }

    /**
     * These callbacks are synchronized on the fragment so that storage writes and client
     * reinitialization from separate calls do not interleave.
     */
    @Synchronized
    override fun onProductionSwitched(isProd: Boolean) {
        if (isProd) {
            DeveloperSettings.clear()
            Client.initialize()
        }
        // Turning production off stores nothing; the list simply shows the developer items again.
        updateDevSettings(isProd)
    }

    @Synchronized
    override fun onEnvironmentSelected(environment: Environment) {
        DeveloperSettings.environmentStorage.store(environment)
        Client.initialize(environment, Client.branch)
        updateDevSettings(false)
    }

    @Synchronized
    override fun onBranchSelected(branch: Branch) {
        DeveloperSettings.branchStorage.store(branch)
        // If Client has no environment yet, LIVE is used together with the chosen branch.
        Client.initialize(Client.environment ?: Environment.LIVE, branch)
        updateDevSettings(false)
    }

    override fun onBranchDeleted(branch: Branch) {
        DeveloperSettings.branchListStorage.delete(branch)
        // Selection changes only when the deleted branch was the selected one. In that case it
        // moves to the first remaining stored branch, which also reinitializes the client.
        if (DeveloperSettings.branchStorage.load()?.name == branch.name) {
            onBranchSelected(DeveloperSettings.branchListStorage.load()[0])
        } else {
            updateDevSettings(false)
        }
    }

    override fun onBranchAdded(branch: Branch) {
        DeveloperSettings.branchListStorage.add(branch)
        // A newly added branch is selected at once, which stores it, reinitializes Client and
        // refreshes the list.
        onBranchSelected(branch)
    }

    /**
     * Example: LIVE with a null branch gives true, while LIVE with any branch, or DEV, gives
     * false.
     */
    private fun isProd() = isLive() && Client.branch == null

    private fun isLive() = Environment.LIVE == Client.environment

    companion object {
        fun newInstance() = DeveloperSettingsFragment()
    }
}
