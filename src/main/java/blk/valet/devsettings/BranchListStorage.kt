/*
 * Persists user-added branch names as one string set in prefs. Prelive and Main are never written
 * and are always placed first on load, while load turns each stored name back into a Branch via
 * Branch.byName. store, add and delete each write a whole new set under BRANCH_LIST_KEY.
 */
package blk.valet.devsettings

import blk.valet.network.Branch
import blk.valet.network.Main
import blk.valet.network.Prelive
import java.util.LinkedHashSet

class BranchListStorage : DeveloperSettingsStorage<List<Branch>> {

    override fun load(): List<Branch> {
        // Built-in branches lead the list: a stored set {"x"} loads as Prelive, Main, then
        // byName("x"). The order of the stored names is not guaranteed.
        val result = mutableListOf<Branch>(Prelive(), Main())
        prefs.getStringSet(BRANCH_LIST_KEY, null)?.forEach { serialisedBranch ->
            result += Branch.byName(serialisedBranch)
        }
        return result
    }

    override fun store(storeItem: List<Branch>) {
        prefs
            .edit()
            .putStringSet(BRANCH_LIST_KEY, storeItem.filterNot { it is Prelive || it is Main }.map { it.name }.toSet())
            .apply()
    }

    override fun delete() {
        prefs
            .edit()
            .remove(BRANCH_LIST_KEY)
            .apply()
    }

    fun add(branch: Branch) {
        // Work on a copy: the set returned by getStringSet must not be modified
        prefs
            .getStringSet(BRANCH_LIST_KEY, LinkedHashSet())
            ?.toMutableSet()
            ?.apply {
                add(branch.name)
                prefs
                    .edit()
                    .putStringSet(BRANCH_LIST_KEY, this)
                    .apply()
            }
    }

    fun delete(branch: Branch) {
        prefs
            .getStringSet(BRANCH_LIST_KEY, null)
            ?.toMutableSet()
            ?.apply {
                remove(branch.name)
                prefs
                    .edit()
                    .putStringSet(BRANCH_LIST_KEY, this)
                    .apply()
            }
    }
}
