/*
 * Drives the developer-settings screen in Robolectric and checks that each choice updates both the
 * client and its stored setting. Rows appear after layout and after each change. So lookups wait
 * through waitUntil, and rowWith polls the bound rows for a branch or environment name.
 */
package blk.valet

import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import blk.valet.devsettings.DevBranchViewHolder
import blk.valet.devsettings.DevEnvironmentViewHolder
import blk.valet.devsettings.DeveloperSettings
import blk.valet.devsettings.DeveloperSettingsActivity
import blk.valet.network.Client
import blk.valet.network.CustomBranch
import blk.valet.network.Environment
import blk.valet.network.Main
import blk.valet.network.Prelive
import blk.valet.view.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall screen, so every row under test is laid out; a RecyclerView creates no views for rows off
 * screen.
 */
@Config(qualifiers = "h1200dp")
class DeveloperSettingsTest : AppTest() {

    private val activity = Robolectric.buildActivity(DeveloperSettingsActivity::class.java).setup().get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    private fun rowWith(text: String): View {
        var row: View? = null
        // Matches the first bound row showing the text, and times out at waitUntil's limit if none
        // appears.
        waitUntil {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { child ->
                val holder = list.getChildViewHolder(child)
                (holder as? DevBranchViewHolder)?.containerView?.findViewById<android.widget.TextView>(R.id.branchName)?.text == text ||
                    (holder as? DevEnvironmentViewHolder)?.containerView?.findViewById<android.widget.TextView>(R.id.environmentName)?.text == text
            }
            row != null
        }
        return row!!
    }

    @Test
    fun `the version's long press opens developer settings`() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.version).performLongClick()
        assertEquals(DeveloperSettingsActivity::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun `each choice is stored and re-initialises the client`() {
        // Index 0 holds the crash button and index 1 the production switch, as the later lookups
        // use.
        waitUntil { list.childCount == 2 }
        // Turning production off lets the environment rows be found below.
        list.getChildAt(1).findViewById<Switch>(R.id.productionSwitch).isChecked = false
        rowWith("dev").findViewById<View>(R.id.environmentCard).performClick()
        assertEquals(Environment.DEV, Client.environment)
        assertEquals(Environment.DEV, DeveloperSettings.environmentStorage.load())

        rowWith("main").findViewById<View>(R.id.branchCard).performClick()
        assertEquals("main", Client.branch?.name)
        // The API domain follows from branch and environment: branch main with DEV gives this
        // host.
        assertEquals("https://api-main-dev.qa-host.example/", Client.apiDomain?.domain)
        assertTrue(DeveloperSettings.branchStorage.load() is Main)

        // Once branches are listed, the last row holds the add-branch field.
        waitUntil { list.getChildAt(list.childCount - 1).findViewById<EditText>(R.id.customBranchEditText) != null }
        val addRow = list.getChildAt(list.childCount - 1)
        addRow.findViewById<EditText>(R.id.customBranchEditText).setText("feature-x")
        addRow.findViewById<View>(R.id.addBranchButton).performClick()
        assertEquals("feature-x", Client.branch?.name)
        assertTrue(DeveloperSettings.branchListStorage.load().any { it is CustomBranch && it.name == "feature-x" })

        // Deleting the selected custom branch selects the first remaining one.
        rowWith("feature-x").findViewById<View>(R.id.deleteBranchButton).performClick()
        // prelive is first in the remaining list, so it becomes the branch.
        assertTrue(Client.branch is Prelive)
        assertEquals(listOf("prelive", "main"), DeveloperSettings.branchListStorage.load().map { it.name })

        // Back to production: every developer setting is cleared.
        waitUntil { list.getChildAt(1).findViewById<Switch>(R.id.productionSwitch) != null }
        // These changes reach the client synchronously, so the asserts right after need no wait.
        list.getChildAt(1).findViewById<Switch>(R.id.productionSwitch).isChecked = true
        assertEquals(Environment.LIVE, Client.environment)
        assertNull(Client.branch)
        assertNull(DeveloperSettings.branchStorage.load())
    }

    /**
     * Passes only if the click throws a RuntimeException through performClick.
     */
    @Test(expected = RuntimeException::class)
    fun `the crash button crashes the app`() {
        waitUntil { list.childCount == 2 }
        list.getChildAt(0).findViewById<View>(R.id.crashButton).performClick()
    }
}
