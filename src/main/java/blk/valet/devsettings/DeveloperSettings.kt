package blk.valet.devsettings

object DeveloperSettings {

    val environmentStorage = EnvironmentStorage()
    val branchStorage = BranchStorage()
    val branchListStorage = BranchListStorage()

    /**
     * Afterwards branch loads return null and the branch list holds only Prelive and Main.
     */
    fun clear() {
        environmentStorage.delete()
        branchStorage.delete()
        branchListStorage.delete()
    }
}
