/*
 * Holds the developer settings preference keys and one shared instance of each storage. clear
 * deletes the environment, the selected branch and the branch list entries.
 */
package blk.valet.devsettings

internal const val DEVELOPER_STORAGE_NAME = "developer_storage"

internal const val BRANCH_LIST_KEY = "setting_branches_list"

internal const val BRANCH_KEY = "setting_branch"

internal const val ENVIRONMENT_KEY = "setting_environment"

object DeveloperSettings {

    val environmentStorage = EnvironmentStorage()
    val branchStorage = BranchStorage()
    val branchListStorage = BranchListStorage()

    fun clear() {
        environmentStorage.delete()
        branchStorage.delete()
        branchListStorage.delete()
    }
}
