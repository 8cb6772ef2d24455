/*
 * Saves the chosen branch by name and rebuilds it with Branch.byName on load. Storing null clears
 * the key, so load then returns null.
 */
package blk.valet.devsettings

import blk.valet.network.Branch

class BranchStorage : DeveloperSettingsStorage<Branch?> {

    override fun load(): Branch? {
        return prefs.getString(BRANCH_KEY, null)?.let { Branch.byName(it) }
    }

    override fun store(storeItem: Branch?) {
        prefs
            .edit()
            .putString(BRANCH_KEY, storeItem?.name)
            .apply()
    }

    override fun delete() {
        prefs
            .edit()
            .remove(BRANCH_KEY)
            .apply()
    }
}
