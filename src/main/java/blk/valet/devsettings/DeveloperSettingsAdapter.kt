/*
 * Builds the developer settings screen as a list of items and renders each as a row. swapData
 * assembles the ordered item list and passes it to ListAdapter, which diffs it against the old
 * list with DevDiffCallback. getItemViewType maps each item kind to a layout resource id, and
 * onCreateViewHolder uses that id to pick the holder and attach click handlers once per holder.
 * Those handlers look up the current item by adapterPosition when they fire, and they report every
 * action to the listener. The fragment in this document responds to each action by calling
 * swapData again, so the list is rebuilt after every change.
 */
package blk.valet.devsettings

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter

import blk.valet.R
import blk.valet.core.utils.getString
import blk.valet.core.utils.inflate
import blk.valet.core.utils.notNullOrBlank
import blk.valet.core.view.BaseViewHolder
import blk.valet.network.Branch
import blk.valet.network.CustomBranch
import blk.valet.network.Environment

import android.widget.EditText

class DeveloperSettingsAdapter(val listener: DevSettingsListener) :
        ListAdapter<BaseDevItem, BaseViewHolder>(DevDiffCallback()) {

    /**
     * Rebuilds the whole list on every call, and in production mode only the crash button and the
     * switch appear. Example: isProd=false with two branches gives crash, switch, section, LIVE,
     * DEV, section, two branches and the custom entry, which is 9 items.
     */
    fun swapData(
            isProd: Boolean,
            selectedEnvironment: Environment,
            apiBranches: List<Branch>,
            selectedApiBranch: Branch?) {
        val data = mutableListOf<BaseDevItem>()
        data.add(CrashButtonItem)
        data.add(ProdSwitchItem(isProd))
        if (!isProd) {
            data.add(DevSectionItem(getString(R.string.choose_environment)))
            data.add(DevEnvironmentItem(Environment.LIVE, selectedEnvironment == Environment.LIVE))
            data.add(DevEnvironmentItem(Environment.DEV, selectedEnvironment == Environment.DEV))
            data.add(DevSectionItem(getString(R.string.select_api_branch)))
            // A branch is marked selected by name equality rather than identity, so a stored
            // branch matches the loaded list entry with the same name; with a null selection no
            // branch is marked.
            data.addAll(apiBranches.map { DevBranchItem(it, it.name == selectedApiBranch?.name) })
            data.add(DevCustomBranchItem)
        }
        submitList(data)
    }

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate viewType
     * directly. A new item kind needs a branch both here and in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            // CrashButtonItem is matched by equality as a single object, while the other kinds are
            // matched by type.
            CrashButtonItem -> R.layout.list_item_dev_crash_button
            is ProdSwitchItem -> R.layout.list_item_dev_prod_switch
            is DevSectionItem -> R.layout.list_item_section
            is DevEnvironmentItem -> R.layout.list_item_dev_environment
            is DevBranchItem -> R.layout.list_item_dev_branch
            is DevCustomBranchItem -> R.layout.list_item_dev_custom_branch
        }
    }

    /**
     * Listeners are attached once, when a holder is created, rather than on every bind. For that
     * reason each handler fetches the item at the holder's current adapter position when it fires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, @LayoutRes viewType: Int): BaseViewHolder {
        return when (viewType) {
            R.layout.list_item_dev_crash_button -> CrashButtonViewHolder(parent.inflate(viewType))
                    .apply {
                        containerView.findViewById<TextView>(R.id.crashButton).setOnClickListener {
                            listener.onCrashButtonClick()
                        }
                    }
            R.layout.list_item_dev_prod_switch -> ProdSwitchViewHolder(parent.inflate(viewType))
                    .apply {
                        containerView.findViewById<Switch>(R.id.productionSwitch)
                                .setOnCheckedChangeListener { _, isChecked ->
                                    val item = getItem(adapterPosition) as ProdSwitchItem
                                    // Writing isChecked back into the item makes the held item
                                    // match the switch before the listener rebuilds the list.
                                    item.isProd = isChecked
                                    listener.onProductionSwitched(isChecked)
                                }
                    }
            R.layout.list_item_section -> DevSectionViewHolder(parent.inflate(viewType))
            R.layout.list_item_dev_environment -> DevEnvironmentViewHolder(parent.inflate(viewType))
                    .apply {
                        containerView.findViewById<LinearLayout>(R.id.environmentCard)
                                .setOnClickListener {
                                    val item = getItem(adapterPosition) as DevEnvironmentItem
                                    listener.onEnvironmentSelected(item.environment)
                                }
                    }
            R.layout.list_item_dev_branch -> DevBranchViewHolder(parent.inflate(viewType)).apply {
                containerView.findViewById<ConstraintLayout>(R.id.branchCard).setOnClickListener {
                    val item = getItem(adapterPosition) as DevBranchItem
                    listener.onBranchSelected(item.branch)
                }
                containerView.findViewById<ImageView>(R.id.deleteBranchButton).setOnClickListener {
                    val item = getItem(adapterPosition) as DevBranchItem
                    listener.onBranchDeleted(item.branch)
                }
            }
            R.layout.list_item_dev_custom_branch -> DevCustomBranchViewHolder(
                    parent.inflate(viewType))
                    .apply {
                        // Blank input is ignored. For a non-blank name, the listener receives a
                        // new CustomBranch, and then the field is cleared.
                        containerView.findViewById<TextView>(R.id.addBranchButton).setOnClickListener {
                            containerView.findViewById<EditText>(R.id.customBranchEditText).text.toString()
                                    .notNullOrBlank { name ->
                                        listener.onBranchAdded(CustomBranch(name))
                                        containerView.findViewById<EditText>(R.id.customBranchEditText).setText(
                                                null)
                                    }
                        }
                    }
            else -> throw IllegalArgumentException("Unknown viewType: $viewType")
        }
    }

    /**
     * Only holders with per-item content are bound here. The crash button and custom branch rows
     * keep whatever state they had when they were inflated.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (holder) {
            is ProdSwitchViewHolder -> holder.bind(getItem(position) as ProdSwitchItem)
            is DevSectionViewHolder -> holder.bind(getItem(position) as DevSectionItem)
            is DevEnvironmentViewHolder -> holder.bind(getItem(position) as DevEnvironmentItem)
            is DevBranchViewHolder -> holder.bind(getItem(position) as DevBranchItem)
        }
    }
}
