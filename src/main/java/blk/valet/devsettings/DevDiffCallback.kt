/*
 * Tells DiffUtil how to match developer settings rows between two list versions. It first matches
 * rows by kind plus a key, then compares their contents by the selection or production flag.
 */
package blk.valet.devsettings

import androidx.recyclerview.widget.DiffUtil

class DevDiffCallback : DiffUtil.ItemCallback<BaseDevItem>() {

    /**
     * The key per kind is the section title, the environment or the branch name, and the singleton
     * kinds match any item of the same kind. The when must stay exhaustive over the sealed class,
     * so a new row type needs a case here.
     */
    override fun areItemsTheSame(oldItem: BaseDevItem, newItem: BaseDevItem): Boolean {
        return when (oldItem) {
            is DevSectionItem -> newItem is DevSectionItem && oldItem.title == newItem.title
            is DevEnvironmentItem -> newItem is DevEnvironmentItem && oldItem.environment == newItem.environment
            is ProdSwitchItem -> newItem is ProdSwitchItem
            is DevCustomBranchItem -> newItem is DevCustomBranchItem
            is CrashButtonItem -> newItem is CrashButtonItem
            is DevBranchItem -> newItem is DevBranchItem && oldItem.branch.name == newItem.branch.name
        }
    }

    /**
     * DiffUtil calls this only after areItemsTheSame returned true, so each cast matches the old
     * item's type. For example, a branch row whose isSelected flips from false to true counts as
     * changed and is rebound.
     */
    override fun areContentsTheSame(oldItem: BaseDevItem, newItem: BaseDevItem): Boolean {
        return when (oldItem) {
            is DevSectionItem -> true
            is DevEnvironmentItem -> oldItem.isSelected == (newItem as DevEnvironmentItem).isSelected
            is ProdSwitchItem -> oldItem.isProd == (newItem as ProdSwitchItem).isProd
            is DevCustomBranchItem -> true
            is CrashButtonItem -> true
            is DevBranchItem -> oldItem.isSelected == (newItem as DevBranchItem).isSelected
        }
    }
}
