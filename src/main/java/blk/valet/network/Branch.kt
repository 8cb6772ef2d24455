/*
 * Sealed branch type; byName maps "prelive" and "main" to dedicated subclasses and any other name
 * to CustomBranch.
 */
package blk.valet.network

sealed class Branch(val name: String) {
    companion object {
        fun byName(name: String): Branch {
            return when (name) {
                "prelive" -> Prelive()
                "main" -> Main()
                else -> CustomBranch(name)
            }
        }
    }
}
