/*
 * Row kinds in SoundsAdapter; each ordinal serves as a RecyclerView view type.
 */
package blk.valet.view.adapters

enum class ListItemType {
    SECTION,
    SOUND
}
