/*
 * Collects optional OData query options and turns them into a Retrofit query map. Only the
 * properties that were set appear, each under its $-prefixed key.
 */
package blk.valet.network

class BLDefaultQueryMapBuilder {
    var expand: String? = null
    var select: String? = null
    var filter: String? = null
    var orderBy: String? = null
    var skip: String? = null
    var top: String? = null
    var count: String? = null
    var format: String? = null

    fun build(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        expand?.also {
            map["\$expand"] = it
        }
        select?.also {
            map["\$select"] = it
        }
        filter?.also {
            map["\$filter"] = it
        }
        orderBy?.also {
            map["\$orderBy"] = it
        }
        skip?.also {
            map["\$skip"] = it
        }
        top?.also {
            map["\$top"] = it
        }
        count?.also {
            map["\$count"] = it
        }
        format?.also {
            map["\$format"] = it
        }
        // Returns a read-only copy in insertion order; with nothing set, the map is empty.
        return map.toMap()
    }

    companion object {
        /**
         * Example: build { top = "20"; skip = "40" } yields {$skip=40, $top=20}.
         */
        inline fun build(block: BLDefaultQueryMapBuilder.() -> Unit): Map<String, String> {
            val builder = BLDefaultQueryMapBuilder()
            builder.block()
            return builder.build()
        }
    }
}
