/*
 * Header row carrying a section title; DevDiffCallback matches headers by this title.
 */
package blk.valet.devsettings

class DevSectionItem(val title: String) : BaseDevItem()
